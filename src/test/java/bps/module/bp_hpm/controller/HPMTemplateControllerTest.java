/*
 * Drives the template admin form over HTTP for the bp_hpm engine. A valid uploaded plan is
 * imported and redirected to the template list, its stored plan and logo show up as files on the
 * edit page, the logo downloads byte for byte, and a later save renames the template. A plan with
 * an unknown activity type keeps the user on the form with the error and stores nothing. Each step
 * finds the template by its code through the shared repository.
 */
package bps.module.bp_hpm.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.download;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.bp.model.Template;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HPMTemplateControllerTest {

    /**
     * Taken from the running test platform when the test instance is created.
     */
    CommonRepository commonRepository = bean(CommonRepository.class);

    @Test
    void uploadedPlanIsImportedWithItsFilesEditedAndABadPlanIsRefusedOnTheForm() throws Exception {
        // Header row of the plan's main sheet, reused by both uploaded plans.
        String[] head = {"Activity", "Type", "Actors", "Done"};
        byte[] logo = {1, 2, 3};
        HttpResponse<String> saved = multipart("admin", "/bp/templates/add", "processEngineId", "bp_hpm",
                "title", "Uploaded leave", "code", "UPLOADED", "view", "general", "logo", logo, "save", "",
                "plan", Plans.plan(head, new String[]{"Start", "start_001", "owner", "End"}, new String[]{"End"}).bytes());
        // A 302 whose Location ends in /bp/templates shows the save was accepted and the browser
        // sent back to the list.
        assertEquals(302, saved.statusCode());
        assertTrue(saved.headers().firstValue("Location").orElse("").endsWith("/bp/templates"));
        Long id = commonRepository.find(Template.class, new Filter().where(Condition.equal("code", "UPLOADED"))).getId();
        String edit = get("admin", "/bp/templates/" + id).body();
        // Uploads appear under their form field name plus .bin, as plan.bin and logo.bin here.
        assertTrue(edit.contains("plan.bin") && edit.contains("logo.bin"), edit);
        assertArrayEquals(logo, download("admin", "/bp/templates/bp_hpm/" + id + "/file/logo").body());

        // The edit post carries no code, plan or logo, so a title change alone must be accepted
        // without uploading the plan again.
        assertEquals(302, multipart("admin", "/bp/templates/" + id, "processEngineId", "bp_hpm", "id", id,
                "title", "Uploaded leave renamed", "view", "general", "save", "").statusCode());
        assertEquals("Uploaded leave renamed", commonRepository.get(Template.class, id).getTitle());

        HttpResponse<String> refused = multipart("admin", "/bp/templates/add", "processEngineId", "bp_hpm",
                "title", "Refused leave", "code", "REFUSED", "view", "general", "save", "",
                "plan", Plans.plan(head, new String[]{"Start", "start_002", "owner", "End"}, new String[]{"End"}).bytes());
        // A 200 instead of a 302 means the form was rendered again rather than redirected.
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("Unknown activity type start_002"), refused.body());
        // The refused import must leave no template with code REFUSED behind.
        assertNull(commonRepository.find(Template.class, new Filter().where(Condition.equal("code", "REFUSED"))));
    }
}
