/*
 * Works each interactive bp_hpm activity type through its HTTP entry URL, acting as the assigned
 * user. One template is imported once before all tests, and every test starts its own process from
 * it, so tests never share open activities. Helpers reload a process with its activities,
 * permissions and variables, pick the open activity of a block, and build the activity URL. After
 * each post the state is read back from the repository. A 302 means the action was accepted, while
 * a 200 carrying an error text means the form was shown again and the activity stayed open.
 */
package bps.module.bp_hpm.controller.activity;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.download;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static bps.module.TestPlatform.post;
import static bps.module.bp.controller.ProcessesControllerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp_hpm.model.HPMDocument;
import bps.module.org.service.PositionsService;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each interactive activity type worked over HTTP by its assignee, through the entry URL its form
 * posts to. The plan opens all of them at once: Form (anna), Read (mark), Files (anna), Create
 * (admin) and the accountants' Acc (carl, cecilia).
 */
class HPMActivityControllersTest {

    static CommonRepository commonRepository = bean(CommonRepository.class);
    static Template template;
    /**
     * Id of the uploaded rules document, matched later in the download link on the Read page.
     */
    static Long documentId;

    /**
     * Runs once for the class. The variables sheet gives Form one variable of each type; S is
     * marked mandatory with "*", and SET is limited to red;blue. Choosing red for SET presets S
     * and N. The instructions sheet gives Form one check item and Read two, names Read's
     * documents, and describes Create. The schedule makes Read due two days after Start. The
     * Parameters sheet assigns Acc to the ACCOUNTANTS position.
     */
    @BeforeAll
    static void plan() throws Exception {
        // Both documents are uploaded before the plan so the instructions sheet can refer to them
        // by name.
        multipart("admin", "/bp_hpm/documents/add.ajax", "save", "", "name", "I6A rules", "file", "The rules".getBytes());
        multipart("admin", "/bp_hpm/documents/add.ajax", "save", "", "name", "I6A form", "file", "The form".getBytes());
        documentId = commonRepository.find(HPMDocument.class, new Filter().where(Condition.equal("name", "I6A rules"))).getId();
        // The Start row's Done cell lists five blocks, so a started process opens all of them at
        // once. The columns after Done are the named actions, and End under a column gives a row
        // that action. Files offers ok and Cancel, and Acc offers only Approve and Reject. Acc has
        // no actors in this sheet and takes its users from the Parameters sheet.
        template = Plans.plan(
                new String[]{"Activity", "Type", "Actors", "Done", "ok", "Cancel", "Approve", "Reject"},
                new String[]{"Start", "start_001", "owner", "Form,Read,Files,Create,Acc"},
                new String[]{"Form", "universal_001", "owner", "", "End"},
                new String[]{"Read", "instructions_001", "up1", "", "End"},
                new String[]{"Files", "attachments_001", "owner", "", "End", "End"},
                new String[]{"Create", "create_bps_user", "u:admin", "", "End"},
                new String[]{"Acc", "accounting_approve", "", "", "", "", "End", "End"},
                new String[]{"End"})
                .sheet("variables", new String[]{"Activity", "Name", "Type", "Mandatory", "Default", "Title", "Restrictions"},
                        new String[]{"Form", "S", "string", "*", "", "Name"}, new String[]{"Form", "N", "long", "", "", "Count"},
                        new String[]{"Form", "D", "double", "", "", "Amount"}, new String[]{"Form", "DT", "date", "", "", "Day"},
                        new String[]{"Form", "DTT", "datetime", "", "", "Meeting"}, new String[]{"Form", "T", "time", "", "", "Hour"},
                        new String[]{"Form", "B", "boolean", "", "", "Urgent"}, new String[]{"Form", "SET", "set", "", "", "Colour", "red;blue"},
                        new String[]{"Form", "F", "file", "", "", "Scan"}, new String[]{"Form", "U", "user", "", "", "Deputy"},
                        new String[]{"Form", "PW", "password", "", "", "Secret"})
                .sheet("Variable Values Templates", new String[]{"Variable", "Value", "Presets"}, new String[]{"SET", "red", "S=Ruby;N=7"})
                .sheet("instructions", new String[]{"Activity", "Description", "Documents", "Check"},
                        new String[]{"Form", "Fill in the form", "", "Data checked"},
                        new String[]{"Read", "Read the rules", "I6A rules, I6A form", "Rules read", "Signed"},
                        new String[]{"Create", "Create the account"})
                .sheet("schedule", new String[]{"Activity", "Start", "End"}, new String[]{"Read", "", "ACT:Start+2d"})
                .sheet("Parameters", new String[]{"Activity", "Position"}, new String[]{"Acc", "ACCOUNTANTS"}).save("I6A forms", "I6A_FORMS");
    }

    /**
     * Eagerly loads activities with their attributes and permissions, plus the variables, so tests
     * can walk them after the call returns. Every call reloads the process, which is how tests see
     * what an HTTP post changed.
     */
    static Process process(Long id) {
        return commonRepository.getStateful(Process.class, id, "activities", "activities.attributes", "activities.permissions", "variables");
    }

    /** The open activity of the block, for the given user when several share it. */
    static Activity open(Process p, String block, String login) {
        // Status 0 counts as open. The login is compared only with the user of the first
        // permission, which tells apart the per-user copies of a block such as Acc. The result is
        // null when nothing is open, and tests use that to show an activity was closed.
        return process(p.getId()).getActivities().stream().filter(a -> a.getBlock().equals(block) && a.getStatus() == 0
                && (login == null || login.equals(a.getPermissions().get(0).getUser().getLogin()))).findFirst().orElse(null);
    }

    /**
     * The activity page is rendered by a GET and submitted by a POST to this same URL.
     */
    static String url(Activity a) {
        return "/bp/processes/activity/" + a.getId();
    }

    @Test
    void universalFormStoresTypedVariablesAFileAndACheckOptionAndExportsThem() throws Exception {
        Process p = start("anna", template, "I6A universal");
        Activity form = open(p, "Form", null);
        // The page must contain a datetime input, the user lookup used by the user variable, the
        // Excel export link and the Form instruction text.
        String page = get("anna", url(form)).body();
        assertTrue(page.contains("name=\"HPMVAR_DTT\"") && page.contains("universal_001/usernames.json?term=")
                && page.contains("universal_001/" + p.getId() + "?excel") && page.contains("Fill in the form"), page);
        // Preset markup built from the Variable Values Templates row: when SET is red, field
        // HPMVAR_N is filled with 7.
        assertTrue(page.contains("data-preset-of=\"HPMVAR_SET\" data-preset-when=\"red\" data-preset-name=\"HPMVAR_N\" value=\"7\""), page);
        User mark = bean(UsersRepository.class).findByLogin("mark");
        // Posts one value per variable, the file as bytes and the user by id, and ticks check item
        // 0, which is Form's only check item, with action ok.
        assertEquals(302, multipart("anna", url(form), "activityId", form.getId().toString(), "HPMVAR_S", "Fred", "HPMVAR_N", "42",
                "HPMVAR_D", "3.5", "HPMVAR_DT", "2026-03-15", "HPMVAR_DTT", "2026-03-16 14:30", "HPMVAR_T", "09:15", "HPMVAR_B", "1",
                "HPMVAR_SET", "blue", "HPMVAR_F", "scan".getBytes(), "HPMVAR_U", mark.getId().toString(), "HPMVAR_PW", "s3cret",
                "HPMCHKOPT_0", "on", "comment", "All set", "action", "ok").statusCode());
        Process done = process(p.getId());
        assertEquals(null, open(p, "Form", null));
        // A datetime is stored as its digits in yyyyMMddHHmmss order with the seconds at 00, and a
        // time as HHmm, for example 09:15 becomes 0915.
        assertEquals("20260316143000", done.getVariable("DTT").getValue());
        assertEquals("0915", done.getVariable("T").getValue());
        // The uploaded file is named after its field plus .bin.
        assertEquals("HPMVAR_F.bin", done.getVariable("F").getFileValue().getName());
        assertEquals(mark.getId(), done.getVariable("U").getUser().getId());
        // The password variable holds the posted text as its value.
        assertEquals("s3cret", done.getVariable("PW").getValue());

        StringBuilder xlsx = new StringBuilder();
        // The export is an xlsx workbook. Each row of its first sheet is read as cell 0 and cell
        // 1, joined as title=value; with the pairs separated by semicolons.
        for (Row row : new XSSFWorkbook(new ByteArrayInputStream(download("anna", "/bp/processes/bp_hpm/universal_001/" + p.getId() + "?excel").body())).getSheetAt(0)) {
            xlsx.append(new DataFormatter().formatCellValue(row.getCell(0))).append('=').append(new DataFormatter().formatCellValue(row.getCell(1))).append(';');
        }
        // Rows carry variable titles rather than names: the boolean posted as 1 reads true, the
        // file cell is empty, and the user is shown by display name.
        assertTrue(xlsx.toString().contains("Name=Fred;Count=42;Amount=3.5;Day=2026-03-15;") && xlsx.toString().contains(
                "Hour=09:15;Urgent=true;Colour=blue;Scan=;Deputy=Manager Mark;"), xlsx.toString());
    }

    @Test
    void universalFormRefusesAnEmptyMandatoryValueAWrongTypeUntickedOptionsAndOtherUsers() throws Exception {
        Activity form = open(start("anna", template, "I6A refused"), "Form", null);
        // The mandatory S is empty while the check item is ticked, so the only error is the
        // missing value, and the typed comment comes back in the textarea.
        String refused = multipart("anna", url(form), "HPMVAR_S", "", "HPMCHKOPT_0", "on", "comment", "Keep me", "action", "ok").body();
        assertTrue(refused.contains("<p class=\"error\">Fill in Name</p>") && refused.contains(">Keep me</textarea>"), refused);
        // "many" cannot be read as the long N; the error names the variable by its title, Count.
        assertTrue(multipart("anna", url(form), "HPMVAR_S", "Fred", "HPMVAR_N", "many", "HPMCHKOPT_0", "on", "action", "ok").body()
                .contains("<p class=\"error\">Invalid value many of Count</p>"));
        // All values are valid but HPMCHKOPT_0 is missing, so the check list error is the one
        // left.
        assertTrue(multipart("anna", url(form), "HPMVAR_S", "Fred", "action", "ok").body().contains("Tick every item of the check list"));
        // bob holds no permission on Form: the GET redirects, and the process list then shows an
        // error.
        assertEquals(302, get("bob", url(form)).statusCode());
        assertTrue(get("bob", "/bp/processes").body().contains("class=\"error\""));
        // bob's post is also answered with a redirect, yet the activity stays at status 0, so
        // nothing was applied.
        assertEquals(302, multipart("bob", url(form), "HPMVAR_S", "Bob", "HPMCHKOPT_0", "on", "action", "ok").statusCode());
        assertEquals(0, commonRepository.get(Activity.class, form.getId()).getStatus());
    }

    @Test
    void instructionsShowTheirDocumentsGetTheirDeadlineAndNeedEveryOptionTicked() throws Exception {
        Process p = start("anna", template, "I6A instructions");
        Activity read = open(p, "Read", null);
        // Taken as the first activity in the reloaded list, used here as Start.
        Activity start = process(p.getId()).getActivities().get(0);
        // ACT:Start+2d puts the deadline 2 * 24 * 3,600,000 = 172,800,000 ms after Start's process
        // date.
        assertEquals(start.getProcessDate().getTime() + 2 * 24 * 3600_000L, read.getDeadlineDate().getTime());
        String page = get("mark", url(read)).body();
        // Both documents named on the instructions sheet are shown as links, and the rules
        // document links to its download URL by id.
        assertTrue(page.contains("Read the rules") && page.contains("/bp_hpm/documents/" + documentId + "/download\">I6A rules</a>")
                && page.contains("\">I6A form</a>"), page);
        // Action save stores the comment and keeps the activity open; the next GET shows the
        // comment again.
        assertEquals(302, post("mark", url(read), "comment", "Half read", "action", "save").statusCode());
        assertTrue(get("mark", url(read)).body().contains("<textarea name=\"comment\">Half read</textarea>"));
        // Read has two check items, so ticking only item 0 is refused.
        assertTrue(post("mark", url(read), "activityId", read.getId().toString(), "HPMCHKOPT_0", "on", "action", "ok").body()
                .contains("Tick every item of the check list"));
        // Both items ticked with action ok closes Read.
        assertEquals(302, post("mark", url(read), "HPMCHKOPT_0", "on", "HPMCHKOPT_1", "on", "comment", "Read", "action", "ok").statusCode());
        assertEquals(null, open(p, "Read", null));
    }

    @Test
    void attachmentsKeepFilesAndCommentOrCancelTheProcessWithoutAnUpload() throws Exception {
        Process p = start("anna", template, "I6A attachments");
        Activity files = open(p, "Files", null);
        // The Files row offers the Cancel action, so its page has a Cancel button.
        assertTrue(get("anna", url(files)).body().contains("value=\"Cancel\""));
        assertEquals(302, multipart("anna", url(files), "files", "contract".getBytes(), "comment", "Signed", "action", "ok").statusCode());
        Activity done = commonRepository.getStateful(Activity.class, files.getId(), "attributes");
        assertEquals("Signed", done.getComment());
        // The upload is kept as the FILE attribute of the activity, named after its field,
        // "files", plus .bin.
        assertEquals("files.bin", done.getActivityAttribute("FILE").getFile().getName());

        Process cancelled = start("anna", template, "I6A cancelled");
        // Cancel is accepted with a comment and no upload, and the whole process is then marked
        // finished.
        assertEquals(302, multipart("anna", url(open(cancelled, "Files", null)), "comment", "Not needed", "action", "Cancel").statusCode());
        assertEquals(Boolean.TRUE, process(cancelled.getId()).getFinished());
    }

    @Test
    void accountantApprovesOrRejectsOnlyWithAComment() throws Exception {
        Process p = start("anna", template, "I6A accounting");
        // carl's own copy of Acc; each member of the ACCOUNTANTS position gets a separate open
        // activity.
        Activity carls = open(p, "Acc", "carl");
        assertTrue(get("carl", url(carls)).body().contains("value=\"Reject\""));
        // Reject with an empty comment is refused, and the activity stays at status 0.
        assertTrue(post("carl", url(carls), "comment", "", "action", "Reject").body().contains("A rejection needs a comment"));
        assertEquals(0, commonRepository.get(Activity.class, carls.getId()).getStatus());
        // Approve needs no comment and moves the activity to status 1.
        assertEquals(302, post("carl", url(carls), "comment", "", "action", "Approve").statusCode());
        assertEquals(1, commonRepository.get(Activity.class, carls.getId()).getStatus());
    }

    @Test
    void createBpsUserCreatesAPlatformUserWhoCanSignIn() throws Exception {
        Process p = start("anna", template, "I6A new user");
        Activity create = open(p, "Create", null);
        String page = get("admin", url(create)).body();
        // The position select lists positions by name; the value posted below is the id of the
        // position with code STAFF.
        assertTrue(page.contains("Create the account") && page.contains(">Sales clerk</option>"), page);
        Long clerk = commonRepository.find(bps.module.org.model.Position.class, new Filter().where(Condition.equal("code", "STAFF"))).getId();
        assertEquals(302, post("admin", url(create), "activityId", create.getId().toString(), "HPM_USER_FIRST_NAME", "Nina", "HPM_USER_LAST_NAME", "Newcomer",
                "HPM_USER_ACRONYM", "NNE", "HPM_USER_LOGIN", "i6a.nina", "HPM_USER_PASSWORD", "user", "HPM_USER_EMAIL", "nina@example.com",
                "HPM_USER_PHONE", "555", "HPM_USER_PRIMARY_POSITION", clerk.toString(), "action", "ok").statusCode());
        // The new user must exist under the posted login and hold the chosen position as a primary
        // position.
        User nina = bean(UsersRepository.class).findByLogin("i6a.nina");
        assertEquals("STAFF", bean(PositionsService.class).getUserPositions(nina.getId()).get(0).getPosition().getCode());
        // Signing in as the new login with the posted password must reach the home page, which
        // shows the full name.
        HttpResponse<String> home = get("i6a.nina", "/");
        assertEquals(200, home.statusCode());
        assertTrue(home.body().contains("Nina Newcomer"));
        // A second process tries the same login and gets the duplicate-login error instead of a
        // redirect.
        assertTrue(post("admin", url(open(start("anna", template, "I6A same login"), "Create", null)), "HPM_USER_LOGIN", "i6a.nina",
                "HPM_USER_PASSWORD", "user", "action", "ok").body().contains("A user with the login i6a.nina already exists"));
    }
}
