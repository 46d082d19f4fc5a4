/*
 * Exercises the bp_hpm_cobra settings page and the create_cobra_user activity over HTTP, then
 * reads the written contact straight from the external database over JDBC. The settings hold a SQL
 * connection id, a company id and a company name. The activity's Create action inserts an address
 * row built from them and the posted contact, while save only keeps the form. When the connection
 * cannot be reached, nothing is inserted and the activity stays open. The settings key points at a
 * bad connection only inside try/finally, so the working one is always restored.
 */
package bps.module.bp_hpm_cobra.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.post;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.admin.repository.SettingsRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.sql.model.SQLConnection;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;

/**
 * The Cobra settings page and the create_cobra_user activity worked over HTTP, the contact read
 * back from the Cobra database.
 */
class HPMCreateCobraUserControllerTest {

    ProcessService processService = bean(ProcessService.class);
    CommonRepository commonRepository = bean(CommonRepository.class);
    SettingsRepository settingsRepository = bean(SettingsRepository.class);
    /**
     * Field name and value pairs of the contact, posted with every activity request through
     * withAction.
     */
    String[] contact = {"salutation", "Ms", "firstName", "Carla", "lastName", "Cobra-I10", "acronym", "CCO",
            "mobilePhone", "+41 79 1", "email", "carla@example.com", "birthday", "1990-03-05", "city", "Bern"};

    @Test
    void settingsAreSavedAndTheContactIsAddedToCobraWhileSaveAndABadConnectionAddNothing() throws Exception {
        // Id of the working SQL connection, looked up by its name.
        Long cobra = commonRepository.find(SQLConnection.class, new Filter().where(Condition.equal("name", "Cobra"))).getId();
        HttpResponse<String> page = post("admin", "/bp_hpm_cobra/settings", "save", "", "sqlConnectionId", cobra.toString(),
                "companyId", "4210", "companyName", "Acme I10");
        assertTrue(page.body().contains("The Cobra settings were saved") && page.body().contains("value=\"Acme I10\""), page.body());
        assertTrue(get("admin", "/bp_hpm_cobra/settings").body().contains("value=\"4210\""));
        // "abc" is not a valid companyId. The error is shown, and the other posted values stay in
        // the form.
        page = post("admin", "/bp_hpm_cobra/settings", "save", "", "companyId", "abc", "companyName", "Acme Other");
        assertTrue(page.body().contains("The value of companyId is not valid") && page.body().contains("value=\"Acme Other\""), page.body());

        // Starts a fresh process and returns its open Contact activity.
        long activityId = start();
        String url = "/bp/processes/activity/" + activityId;
        assertTrue(get("anna", url).body().contains("Add the colleague to Cobra"));
        // The instruction text is also returned by the process service for the activity id.
        assertEquals("Add the colleague to Cobra", processService.getActivityDescription(activityId));

        // save answers 200 with the form and keeps the posted values, but inserts no address row.
        page = post("anna", url, withAction(activityId, "save"));
        assertEquals(200, page.statusCode());
        assertTrue(get("anna", url).body().contains("value=\"Bern\""));
        assertEquals(0, rows("Cobra-I10"));

        SQLConnection bad = new SQLConnection();
        bad.setName("Nowhere I10");
        // A TCP URL to port 1 of the local host, used as a connection that cannot be reached.
        bad.setConnectionString("jdbc:h2:tcp://localhost:1/nowhere");
        commonRepository.save(bad, null);
        // The settings now name the bad connection, by its saved id.
        settingsRepository.setLong("bp_hpm_cobra_SQL_CONNECTION_ID", bad.getId());
        try {
            page = post("anna", url, withAction(activityId, "Create"));
        } finally {
            // Restored even if the post throws, so the Create below and later tests use the
            // working connection.
            settingsRepository.setLong("bp_hpm_cobra_SQL_CONNECTION_ID", cobra);
        }
        assertTrue(page.body().contains("Cannot connect to the Cobra database"), page.body());
        // The failed Create leaves the activity at status 0.
        assertEquals(0, commonRepository.get(Activity.class, activityId).getStatus());

        page = post("anna", url, withAction(activityId, "Create"));
        // The body is given as the failure message so a refused Create shows why.
        assertEquals(302, page.statusCode(), page.body());
        assertEquals(1, commonRepository.get(Activity.class, activityId).getStatus());
        // Opens the external database directly, with the URL from property bps.cobra.url and user
        // sa with an empty password.
        try (Connection c = DriverManager.getConnection(bean(Environment.class).getProperty("bps.cobra.url"), "sa", "");
             PreparedStatement s = c.prepareStatement("select * from ADDRESSES where LASTNAME0 = ?")) {
            s.setString(1, "Cobra-I10");
            ResultSet rs = s.executeQuery();
            assertTrue(rs.next());
            // The expected row joins company id, company name, salutation, first name, phone,
            // email, the birthday rewritten day-month-year with dashes, city and creator BPS.
            assertEquals("4210 Acme I10 Ms Carla +41 79 1 carla@example.com 05-03-1990 Bern BPS",
                    rs.getInt("MAINID") + " " + rs.getString("COMPANY1") + " " + rs.getString("SALUTATION0") + " "
                            + rs.getString("FIRSTNAME0") + " " + rs.getString("MOBILEPHONE0") + " " + rs.getString("EMAIL0")
                            + " " + rs.getString("BIRTHDAY0") + " " + rs.getString("CITY0") + " " + rs.getString("CREATEDBY"));
            // Exactly one row was inserted for this last name.
            assertFalse(rs.next());
        }
    }

    private String[] withAction(long activityId, String action) {
        // copyOf pads the 16 contact entries to 20. activityId and its value go at indexes 16 and
        // 17, and action and its value at 18 and 19.
        String[] params = java.util.Arrays.copyOf(contact, contact.length + 4);
        params[contact.length] = "activityId";
        params[contact.length + 1] = Long.toString(activityId);
        params[contact.length + 2] = "action";
        params[contact.length + 3] = action;
        return params;
    }

    private int rows(String lastName) throws Exception {
        try (Connection c = DriverManager.getConnection(bean(Environment.class).getProperty("bps.cobra.url"), "sa", "");
             PreparedStatement s = c.prepareStatement("select count(*) from ADDRESSES where LASTNAME0 = ?")) {
            s.setString(1, lastName);
            ResultSet rs = s.executeQuery();
            // count(*) yields one row even when nothing matches, so the single next() is enough.
            rs.next();
            return rs.getInt(1);
        }
    }

    private long start() throws Exception {
        // One-step plan: Start hands over to Contact, whose only action, Create, leads to End,
        // with the instruction text checked on the page above.
        Template template = Plans.plan(
                new String[]{"Activity", "Type", "Actors", "Done", "Create"},
                new String[]{"Start", "start_001", "owner", "Contact"},
                new String[]{"Contact", "create_cobra_user", "owner", "", "End"},
                new String[]{"End"})
                .sheet("instructions", new String[]{"Activity", "Description"},
                        new String[]{"Contact", "Add the colleague to Cobra"}).save("Cobra contact I10", "I10_COBRA");
        Process process = Plans.start(template, "anna", "New colleague I10");
        // The Contact activity is found by process id and block, since it is the only one the plan
        // opens.
        return commonRepository.find(Activity.class, new Filter().where(
                Condition.equal("process.id", process.getId()), Condition.equal("block", "Contact"))).getId();
    }
}
