/*
 * Checks the home page menu for two seeded users. The administrator sees every module link. Anna
 * sees processes, archive and the start screen but no management link, and neither Reporting nor
 * Connections.
 */
package bps.module;

import static bps.module.TestPlatform.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ModulesMenuTest {

    @Test
    void homePageShowsTheMenuOfEveryModuleThatTheRightsGive() throws Exception {
        HttpResponse<String> admin = get("admin", "/");
        assertEquals(200, admin.statusCode());
        // The closing quote ties each match to the end of an href value, so a longer path that
        // only begins the same way does not count.
        for (String entry : new String[]{"/bp/processes\"", "/bp/archive\"", "/bp/templates\"", "/bp/settings\"",
                "/bp/kpis\"", "/bp_hpm/documents\"", "/bp/bp_hpm/start_screen\"", "/bp_hpm_cobra/settings\""}) {
            assertTrue(admin.body().contains(entry), entry);
        }

        // Anna signs in with the shared non-admin password that TestPlatform sends.
        String anna = get("anna", "/").body();
        assertTrue(anna.contains("/bp/processes\"") && anna.contains("/bp/archive\"")
                && anna.contains("/bp/bp_hpm/start_screen\""));
        for (String entry : new String[]{"/bp/templates\"", "/bp/settings\"", "/bp/kpis\"", "/bp_hpm/documents\"",
                "/bp_hpm_cobra/settings\"", "Reporting", "Connections"}) {
            assertFalse(anna.contains(entry), entry);
        }
    }
}
