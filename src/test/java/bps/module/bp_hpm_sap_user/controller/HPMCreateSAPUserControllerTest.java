/*
 * Drives one create_sap_user activity end to end over HTTP: a three-step plan is saved as a
 * template, a process is started from it, the activity page is fetched and its form is posted. The
 * created user is then read back twice, once from the repository and once through SAPService
 * calling BAPI_USER_GET_DETAIL, whose returned tables are flattened column by column. A second
 * process from the same template posts the same form and must be refused. start and form serve
 * both runs, so both posts carry the same login, and that is what makes the second one a
 * duplicate.
 */
package bps.module.bp_hpm_sap_user.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.post;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.sap.model.SAPUser;
import bps.module.sap.service.SAPService;

import com.sap.mw.jco.JCO;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The create_sap_user activity worked over HTTP, the user read back from the SAP stand-in.
 */
class HPMCreateSAPUserControllerTest {

    ProcessService processService = bean(ProcessService.class);
    CommonRepository commonRepository = bean(CommonRepository.class);

    @Test
    void theUserGetsTheReferenceUsersGroupsProfilesAndParametersAndASecondOneWithTheSameLoginIsRefused() throws Exception {
        // Each plan row gives activity, type, actors and the next activity; the extra sheets key
        // on the Account activity, giving it the description and the reference user that the page
        // checks below expect.
        Template template = Plans.plan(
                new String[]{"Activity", "Type", "Actors", "Done", "Create"},
                new String[]{"Start", "start_001", "owner", "Account"},
                new String[]{"Account", "create_sap_user", "owner", "", "End"},
                new String[]{"End"})
                .sheet("instructions", new String[]{"Activity", "Description"}, new String[]{"Account", "Open the SAP account"})
                .sheet("Parameters", new String[]{"Activity", "Reference user"}, new String[]{"Account", "REFUSER"})
                .save("SAP account I10", "I10_SAP");
        long first = start(template);
        String url = "/bp/processes/activity/" + first;
        String page = get("anna", url).body();
        // The page text is passed as the failure message, so a failed check prints the whole
        // rendered page.
        assertTrue(page.contains("SAP DEV/100") && page.contains("Open the SAP account") && page.contains("value=\"REFUSER\""), page);
        assertEquals("Open the SAP account", processService.getActivityDescription(first));

        HttpResponse<String> created = post("anna", url, form(first, "Create"));
        // A 302 means the activity was accepted and redirected; on failure the body is printed for
        // diagnosis.
        assertEquals(302, created.statusCode(), created.body());
        // The login from form is the key under which the user is expected to be stored.
        SAPUser user = commonRepository.find(SAPUser.class, new Filter().where(Condition.equal("username", "I10SAPUSER")));
        // Four fields are joined into one string so that a single assertion shows every mismatch
        // at once.
        assertEquals("Sam Sapper sam@example.com REFUSER", user.getFirstName() + " " + user.getLastName() + " " + user.getEmail() + " " + user.getRefUser());
        SAPService sap = bean(SAPService.class);
        JCO.Function detail = sap.getFunction("BAPI_USER_GET_DETAIL");
        // USERNAME must be set before execute, because the detail tables are filled only by the
        // call.
        detail.getImportParameterList().setValue("I10SAPUSER", "USERNAME");
        sap.execute(detail);
        assertEquals("[Z_SALES_CLERK, Z_REPORTING]", column(detail, "ACTIVITYGROUPS", "AGR_NAME"));
        assertEquals("[Z_SALES]", column(detail, "PROFILES", "BAPIPROF"));
        // PARID and PARVA are read as separate columns, so each parameter id lines up with the
        // value at the same row position.
        assertEquals("[BUK] [1000]", column(detail, "PARAMETER", "PARID") + " " + column(detail, "PARAMETER", "PARVA"));

        long second = start(template);
        HttpResponse<String> refused = post("anna", "/bp/processes/activity/" + second, form(second, "Create"));
        // A 200 rather than a 302 means the form was shown again with the error instead of the
        // activity completing.
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("SAP refused the user: User I10SAPUSER already exists"), refused.body());
        // Status 0 shows that the refused post did not move the second activity on.
        assertEquals(0, commonRepository.get(Activity.class, second).getStatus());
    }

    private static String[] form(long activityId, String action) {
        // Name and value alternate in this array; the login is fixed, so every call posts the same
        // user.
        return new String[]{"activityId", Long.toString(activityId), "action", action, "firstName", "Sam", "lastName", "Sapper",
                "login", "I10SAPUSER", "password", "Init-1234", "email", "sam@example.com", "phone", "+41 1", "refUser", "REFUSER"};
    }

    /**
     * Rows are read through setRow, because a JCO.Table reads fields from its current row. For
     * example, two rows holding Z_SALES_CLERK and Z_REPORTING give "[Z_SALES_CLERK, Z_REPORTING]",
     * and an empty table gives "[]".
     */
    private static String column(JCO.Function function, String table, String field) {
        JCO.Table rows = function.getTableParameterList().getTable(table);
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < rows.getNumRows(); i++) {
            rows.setRow(i);
            values.append(i == 0 ? "" : ", ").append(rows.getString(field));
        }
        return "[" + values + "]";
    }

    private long start(Template template) throws Exception {
        Process process = Plans.start(template, "anna", "SAP account I10");
        // Each process gets its own Account activity, so the lookup filters on the new process id
        // as well as on the block name.
        return commonRepository.find(Activity.class, new Filter().where(
                Condition.equal("process.id", process.getId()), Condition.equal("block", "Account"))).getId();
    }
}
