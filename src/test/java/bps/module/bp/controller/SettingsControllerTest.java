/*
 * Exercises the BP settings form over HTTP as admin. It looks up the id of the "Standard
 * notification" template, posts a malformed alert delay and expects a JSON refusal that names the
 * hours:minutes format, then posts a valid delay and reads both values back from the settings
 * page. It ends by checking that the login anna gets 403 both when reading and when saving.
 */
package bps.module.bp.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.NotificationTemplate;

import org.junit.jupiter.api.Test;

class SettingsControllerTest {

    @Test
    void settingsSaveAndComeBackAndAMalformedTimeIsRefused() throws Exception {
        // The template id is looked up by its title so that the form can be posted with a real
        // option value and that option can be recognised as selected afterwards.
        String id = bean(CommonRepository.class).find(NotificationTemplate.class,
                new Filter().where(Condition.equal("title", "Standard notification"))).getId().toString();
        // "1:x" has a non-numeric minutes part, so the save has to fail with result false and an
        // error mentioning hours:minutes rather than redirecting.
        String refused = post("admin", "/bp/settings", "manualNotificationTemplateId", id, "notificationBecomesAlertAfterMinutes", "1:x").body();
        assertTrue(refused.contains("\"result\":false") && refused.contains("hours:minutes"), refused);
        // "25:15" is accepted even though the hours exceed 23, and success comes back as a JSON
        // redirect to the form instead of an HTML page.
        assertTrue(post("admin", "/bp/settings", "manualNotificationTemplateId", id, "notificationBecomesAlertAfterMinutes", "25:15").body()
                .contains("\"redirect\":\"/bp/settings\""));

        // Reloading the page shows that both fields were stored: the chosen template comes back
        // selected and the delay keeps its 25:15 text.
        String page = get("admin", "/bp/settings").body();
        assertTrue(page.contains("<option value=\"" + id + "\" selected=\"selected\">Standard notification</option>"), page);
        assertTrue(page.contains("value=\"25:15\""), page);
        assertEquals(403, get("anna", "/bp/settings").statusCode());
        assertEquals(403, post("anna", "/bp/settings", "notificationBecomesAlertAfterMinutes", "1:00").statusCode());
    }
}
