/*
 * Starts a process from ProcessesControllerTest's imported plan and attaches a process file
 * through the add-information dialog. It then checks that the process file and the first
 * activity's file are both linked from the general view, download with their content, and can be
 * deleted. stored re-reads the process with its attributes and activity attributes after each
 * request, so every check sees the current rows.
 */
package bps.module.bp_hpm.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.download;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static bps.module.bp.controller.ProcessesControllerTest.importPlan;
import static bps.module.bp.controller.ProcessesControllerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;

import org.junit.jupiter.api.Test;

class HPMFilesControllerTest {

    static CommonRepository commonRepository = bean(CommonRepository.class);

    static Process stored(Process p) {
        // Reloads the process with attributes, activities and activity attributes all requested,
        // so the FILE attributes can be read from the result.
        return commonRepository.getStateful(Process.class, p.getId(), "attributes", "activities", "activities.attributes");
    }

    @Test
    void processAndActivityFilesDownloadAndDelete() throws Exception {
        Process p = start("anna", importPlan("Filed", "owner", "Review", false, null), "Filed 1");
        multipart("anna", "/bp/processes/bp_hpm/" + p.getId() + "/add_information_dialog.ajax", "files", "plan".getBytes(), "save", "");
        String files = "/bp_hpm/files/" + p.getId() + "/";
        // Both file guids are read from the stored attributes because the download and delete
        // addresses are built from them.
        String processFile = stored(p).getAttribute("FILE").getFile().getGuid();
        Activity startActivity = stored(p).getActivities().get(0);
        String activityFile = startActivity.getActivityAttribute("FILE").getFile().getGuid();
        String general = get("anna", "/bp_hpm/view/general/" + p.getId()).body();
        // The process file is linked with a delete address, and the activity file's link is
        // matched up to the closing quote of its href.
        assertTrue(general.contains(files + processFile + "/delete") && general.contains(files + activityFile + "\""), general);
        // mark downloads both files, so a user other than the one who attached them can read their
        // content.
        assertEquals("plan", new String(download("mark", files + processFile).body()));
        assertEquals("note", new String(download("mark", files + activityFile).body()));

        // Deleting the process file answers 200 rather than a redirect; afterwards its attribute
        // is gone and asking for that guid redirects with 302.
        assertEquals(200, get("anna", files + processFile + "/delete").statusCode());
        assertNull(stored(p).getAttribute("FILE"));
        assertEquals(302, get("anna", files + processFile).statusCode());
        // An activity file's delete address also carries the activity id; anna is refused with 403
        // while admin may delete it.
        String delete = files + startActivity.getId() + "/" + activityFile + "/delete";
        assertEquals(403, get("anna", delete).statusCode());
        assertEquals(200, get("admin", delete).statusCode());
        assertNull(stored(p).getActivities().get(0).getActivityAttribute("FILE"));
    }
}
