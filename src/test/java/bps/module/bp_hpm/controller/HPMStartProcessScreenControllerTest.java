/*
 * Checks that the bp_hpm start screen lists only the templates saved with showOnStartScreen set.
 * Each listed template must link to its logo and to its process start URL, and the logo must
 * download unchanged. Two templates are imported through the admin template form with the same
 * one-step plan, and then the page is fetched as an ordinary user.
 */
package bps.module.bp_hpm.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.download;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.bp.model.Template;

import org.junit.jupiter.api.Test;

class HPMStartProcessScreenControllerTest {

    @Test
    void startScreenShowsTheTemplatesMarkedForItWithTheirLogos() throws Exception {
        byte[] logo = {7, 8, 9};
        // Both templates get the same logo and plan and differ only in the flag, which is true
        // only for SCREEN, so any difference on the page comes from showOnStartScreen.
        for (String code : new String[]{"SCREEN", "OFFSCREEN"}) {
            multipart("admin", "/bp/templates/add", "processEngineId", "bp_hpm", "title", code + " trip", "code", code,
                    "view", "general", "showOnStartScreen", "SCREEN".equals(code), "logo", logo, "save", "",
                    "plan", Plans.plan(new String[]{"Activity", "Type", "Actors", "Done"},
                            new String[]{"Start", "start_001", "owner", "End"}, new String[]{"End"}).bytes());
        }
        // The id is read back from the repository because the logo and start URLs on the page
        // embed it.
        Long id = bean(CommonRepository.class).find(Template.class, new Filter().where(Condition.equal("code", "SCREEN"))).getId();

        String page = get("anna", "/bp/bp_hpm/start_screen").body();
        // The trailing quote makes the start link end right after the id, so a longer id that
        // merely begins with these digits cannot satisfy the check.
        assertTrue(page.contains("SCREEN trip") && page.contains("/bp/bp_hpm/start_screen/" + id + "/logo")
                && page.contains("/bp/processes/start/" + id + "\""), page);
        // The text "OFFSCREEN trip" contains "SCREEN trip", so the check above could be met by the
        // wrong template alone; this check rules that case out.
        assertFalse(page.contains("OFFSCREEN trip"));
        assertArrayEquals(logo, download("anna", "/bp/bp_hpm/start_screen/" + id + "/logo").body());
    }
}
