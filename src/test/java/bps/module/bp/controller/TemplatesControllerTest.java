/*
 * Imports a minimal Start-to-End plan through HPMTemplateService and finds the resulting Template
 * by its code. It then drives the templates list, view and delete pages as admin. Whether the
 * template's view link appears in the list body is the marker for whether a filter includes it.
 * The login anna must be refused with 403.
 */
package bps.module.bp.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Template;
import bps.module.bp_hpm.service.HPMTemplateService;

import org.junit.jupiter.api.Test;

class TemplatesControllerTest {

    @Test
    void templatesAreListedFilteredViewedAndDeleted() throws Exception {
        // The plan's Start block goes straight to End, and it is saved under code LISTED_TRIP so
        // that the next line can fetch the new template's id.
        bean(HPMTemplateService.class).saveHPMTemplateFromExcel2(null, "Listed trip", "LISTED_TRIP", "Business trip", null,
                bean(UsersRepository.class).findByLogin("admin"), "general", false, false, false, null, Plans.plan(
                        new String[]{"Activity", "Type", "Actors", "Done"},
                        new String[]{"Start", "start_001", "owner", "End"},
                        new String[]{"End"}).file(), null, null, null);
        Long id = bean(CommonRepository.class).find(Template.class, new Filter().where(Condition.equal("code", "LISTED_TRIP"))).getId();

        // The trailing quote ends the match at the close of the href, so for id 12 a link to
        // template 123's view cannot satisfy it.
        String row = "/bp/templates/" + id + "/view\"";
        assertTrue(get("admin", "/bp/templates?item.title=Listed+trip&item.processEngineId=bp_hpm").body().contains(row));
        // The same title filter combined with cannotBeStartedDirectly=true must leave this
        // template out.
        assertFalse(get("admin", "/bp/templates?item.title=Listed+trip&item.cannotBeStartedDirectly=true").body().contains(row));
        assertTrue(get("admin", "/bp/templates/" + id + "/view").body().contains("LISTED"));
        assertEquals(403, get("anna", "/bp/templates").statusCode());

        // Deleting answers with a 302 redirect, and afterwards even the plain title search no
        // longer lists the row.
        assertEquals(302, get("admin", "/bp/templates/" + id + "/delete").statusCode());
        assertFalse(get("admin", "/bp/templates?item.title=Listed+trip").body().contains(row));
    }
}
