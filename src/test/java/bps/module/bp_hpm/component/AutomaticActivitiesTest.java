/*
 * Builds small plans with Plans, saves each one as a template under its own code, starts it as
 * anna and advances activities with ProcessService.performAction as the controllers do. It then
 * reloads the Process to check how automatic blocks behave: AND and OR gates, a value switch with
 * mail written to the outbox, a subprocess, disabling a user, accountants' approvals, and a
 * process that ends without reaching End. The helpers share the bean fields and find activities by
 * block name, treating status 0 as open.
 */
package bps.module.bp_hpm.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static bps.module.TestPlatform.bean;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.component.activity.HPMProcessorSubprocess001;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

/**
 * The automatic activity types inside running processes, started from plans of their own and
 * driven through ProcessService as the controllers do.
 */
class AutomaticActivitiesTest {

    /**
     * Beans are fetched once per test instance through TestPlatform; anna is the performer for
     * most actions, while the accounting test acts as other logins.
     */
    ProcessService processService = bean(ProcessService.class);
    CommonRepository commonRepository = bean(CommonRepository.class);
    UsersRepository usersRepository = bean(UsersRepository.class);
    User anna = usersRepository.findByLogin("anna");

    @Test
    void andWaitsForEveryBranchOrGoesOnWithTheFirstAndTheProcessClosesAtItsEnd() throws Exception {
        // Start opens A and B together, and each leads to both the AND gate Join and the OR gate
        // Either, so one arrival can be compared with two.
        plan("I7_ANDOR", Plans.plan(new String[]{"Activity", "Type", "Actors", "Done", "ok", "Next"},
                new String[]{"Start", "start_001", "owner", "A,B"},
                new String[]{"A", "universal_001", "owner", "", "Join,Either"},
                new String[]{"B", "universal_001", "owner", "", "Join,Either"},
                new String[]{"Join", "AND", "", "", "", "End"},
                new String[]{"Either", "OR", "", "", "", "Note"},
                new String[]{"Note", "universal_001", "owner", "", "End"},
                new String[]{"End"}));
        long id = start("I7_ANDOR", "And or");
        // Completing A alone is enough for Either to be created and reach status 1, while Join has
        // not been created at all.
        act(open(id, "A"), "ok", anna, null);
        assertEquals(1, all(id, "Either").get(0).getStatus());
        assertTrue(all(id, "Join").isEmpty());
        // Once B completes, Join is created and takes Next, and Either still exists once, so the
        // second arrival does not create it again.
        act(open(id, "B"), "ok", anna, null);
        Activity join = all(id, "Join").get(0);
        assertEquals("Next", join.getAction());
        assertEquals("Logic AND", processService.getActivityDescription(join.getId()));
        assertEquals(1, all(id, "Either").size());
        // The process stays unfinished while Note is open, even though Join has already led to
        // End; it closes when Note reaches End, and because it reached End no HPM warning is
        // logged.
        assertNotEquals(Boolean.TRUE, process(id).getFinished());
        act(open(id, "Note"), "ok", anna, null);
        Process p = process(id);
        assertTrue(p.getFinished());
        assertEquals("closed", p.getStatus());
        assertNotNull(p.getTotalTime());
        assertEquals(0, warnings(id));
    }

    @Test
    void switchFollowsTheValueOrOtherwiseAndTheMailGoesToTheOutbox() throws Exception {
        // Check reads the decision variable named in its Parameters row, goes to Notify and End
        // under the column "yes", and to Other under Otherwise for any other value; the EMail row
        // gives Notify its recipients and its text, whose $CRNUM is replaced by the process id.
        plan("I7_SWITCH", Plans.plan(new String[]{"Activity", "Type", "Actors", "Done", "Submit", "yes", "Otherwise"},
                new String[]{"Start", "start_001", "owner", "Request"},
                new String[]{"Request", "universal_001", "owner", "", "Check"},
                new String[]{"Check", "variable_value_switch", "", "", "", "Notify,End", "Other"},
                new String[]{"Notify", "send_email_001"},
                new String[]{"Other", "universal_001", "owner"},
                new String[]{"End"})
                .sheet("variables", new String[]{"Activity", "Variable", "Type", "Mandatory", "Default", "Title", "Restrictions"},
                        new String[]{"Request", "decision", "set", "*", "", "Decision", "yes;no"})
                .sheet("Parameters", new String[]{"Activity", "Variable"}, new String[]{"Check", "decision"})
                .sheet("EMail", new String[]{"Activity", "Recipients", "Text"},
                        new String[]{"Notify", "anna@example.com, all", "Decision $CRNUM is yes"}));
        long yes = start("I7_SWITCH", "Switch yes");
        // With decision=yes the switch records the action "yes", Other is never created, and the
        // process closes through End.
        act(open(yes, "Request"), "Submit", anna, Map.of("decision", "yes"));
        assertEquals("yes", all(yes, "Check").get(0).getAction());
        assertTrue(all(yes, "Other").isEmpty());
        assertEquals("closed", process(yes).getStatus());
        String mail = null;
        // Every file in the outbox under the bps.data.dir system property is scanned, and the last
        // one whose text names this process id is kept; that mail must begin with a To header for
        // the first listed recipient.
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("bps.data.dir"), "outbox"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                mail = Files.readString(file).contains("Decision " + yes + " is yes") ? Files.readString(file) : mail;
            }
        }
        assertTrue(mail.startsWith("To: anna@example.com"));

        // "no" matches no column, so Check takes Otherwise, Other opens and Notify is never
        // created.
        long no = start("I7_SWITCH", "Switch no");
        act(open(no, "Request"), "Submit", anna, Map.of("decision", "no"));
        assertEquals("Otherwise", all(no, "Check").get(0).getAction());
        assertNotNull(open(no, "Other"));
        assertTrue(all(no, "Notify").isEmpty());
    }

    @Test
    void subprocessStartsTheOtherTemplate() throws Exception {
        // I7_CHILD is a one-task plan; the parent's Sub block names it by code in its Parameters
        // row, together with the title Child.
        plan("I7_CHILD", Plans.plan(new String[]{"Activity", "Type", "Actors", "Done"},
                new String[]{"Start", "start_001", "owner", "Task"},
                new String[]{"Task", "universal_001", "owner"}));
        plan("I7_PARENT", Plans.plan(new String[]{"Activity", "Type", "Actors", "Done", "Next"},
                new String[]{"Start", "start_001", "owner", "Sub"},
                new String[]{"Sub", "subprocess_001", "", "", "End"},
                new String[]{"End"})
                .sheet("Parameters", new String[]{"Activity", "Template", "Title"}, new String[]{"Sub", "I7_CHILD", "Child"}));
        long id = start("I7_PARENT", "Parent");
        Activity sub = all(id, "Sub").get(0);
        // The description shows that the child started, and the parent is already marked
        // FINISHED_CORRECTLY while the child's Task is still open, so Sub does not wait for the
        // child.
        assertEquals("Subprocess I7_CHILD: started ", bean(HPMProcessorSubprocess001.class).getActivityDescription(sub));
        assertNotNull(process(id).getAttribute("FINISHED_CORRECTLY"));
        // The child's title combines the Parameters title with the parent's title, and the child
        // inherits anna as its initiator.
        Process child = commonRepository.find(Process.class, new Filter().where(
                Condition.equal("title", "Child (of subprocess \"Parent\")")));
        assertEquals("I7_CHILD", child.getTemplate().getCode());
        assertEquals(anna.getId(), child.getInitiator().getId());
        assertNotNull(open(child.getId(), "Task"));
    }

    @Test
    void disableBpsUserDisablesTheUserItsVariableNames() throws Exception {
        // Disable reads leaver, a long variable that Form makes mandatory, as the id of the user
        // to disable.
        plan("I7_DISABLE", Plans.plan(new String[]{"Activity", "Type", "Actors", "Done", "ok"},
                new String[]{"Start", "start_001", "owner", "Form"},
                new String[]{"Form", "universal_001", "owner", "", "Disable,End"},
                new String[]{"Disable", "disable_bps_user"},
                new String[]{"End"})
                .sheet("variables", new String[]{"Activity", "Variable", "Type", "Mandatory"},
                        new String[]{"Form", "leaver", "long", "*"}, new String[]{"Disable", "leaver", "long"}));
        // A new user is created just for this test, reusing anna's stored password value; its id
        // exists only after the save and is then handed to Form.
        User leaver = new User();
        leaver.setLogin("i7leaver");
        leaver.setPassword(anna.getPassword());
        leaver.setFirstName("Lee");
        leaver.setLastName("Leaver");
        commonRepository.save(leaver, null);
        long id = start("I7_DISABLE", "Leaving");
        // HPM_VARIABLES values are sent as text here, so the id is turned into a string with + "".
        act(open(id, "Form"), "ok", anna, Map.of("leaver", leaver.getId() + ""));
        assertTrue(usersRepository.findByLogin("i7leaver").isDisabled());
        assertEquals("closed", process(id).getStatus());
    }

    @Test
    void accountantsApproveOrOneRejectionCancelsTheOthersAndTakesReject() throws Exception {
        // Acc is an accounting_approve block for the ACCOUNTANTS position and creates one
        // accounting_approve_view activity per user, found here for carl and cecilia; Approve
        // leads to Paid and Reject to Refused.
        plan("I7_ACC", Plans.plan(new String[]{"Activity", "Type", "Actors", "Done", "ok", "Next", "Approve", "Reject"},
                new String[]{"Start", "start_001", "owner", "Req"},
                new String[]{"Req", "universal_001", "owner", "", "Gate"},
                new String[]{"Gate", "OR", "", "", "", "Acc"},
                new String[]{"Acc", "accounting_approve", "", "", "", "", "Paid", "Refused"},
                new String[]{"Paid", "universal_001", "owner", "", "End"},
                new String[]{"Refused", "universal_001", "owner", "", "End"},
                new String[]{"End"})
                .sheet("Parameters", new String[]{"Activity", "Position"}, new String[]{"Acc", "ACCOUNTANTS"}));
        // Paid opens only after both views approve, because after carl's approval alone it has not
        // been created.
        long approved = accounting();
        assertNotEquals(Boolean.TRUE, process(approved).getFinished());
        act(view(approved, "carl"), "Approve", usersRepository.findByLogin("carl"), null);
        assertTrue(all(approved, "Paid").isEmpty());
        act(view(approved, "cecilia"), "Approve", usersRepository.findByLogin("cecilia"), null);
        assertNotNull(open(approved, "Paid"));
        assertTrue(all(approved, "Refused").isEmpty());

        long rejected = accounting();
        // One rejection is enough: cecilia's still-pending view moves to status 2, carl's view
        // keeps the "Checked" comment that act sends, and Refused opens.
        act(view(rejected, "carl"), "Reject", usersRepository.findByLogin("carl"), null);
        assertEquals(2, view(rejected, "cecilia").getStatus());
        assertEquals("Checked", view(rejected, "carl").getComment());
        assertNotNull(open(rejected, "Refused"));
        assertTrue(all(rejected, "Paid").isEmpty());

        // A rejection that arrives after an approval still sends the process to Refused and never
        // to Paid.
        long lastRejects = accounting();
        act(view(lastRejects, "carl"), "Approve", usersRepository.findByLogin("carl"), null);
        act(view(lastRejects, "cecilia"), "Reject", usersRepository.findByLogin("cecilia"), null);
        assertNotNull(open(lastRejects, "Refused"));
        assertTrue(all(lastRejects, "Paid").isEmpty());
    }

    @Test
    void processEndingWithoutTheEndMarkLogsTheWarning() throws Exception {
        // Mail is the last block and has no path to End, so the process closes without
        // FINISHED_CORRECTLY and exactly one HPM_WARNING_001 record is logged for it.
        plan("I7_NOEND", Plans.plan(new String[]{"Activity", "Type", "Actors", "Done", "ok"},
                new String[]{"Start", "start_001", "owner", "Task"},
                new String[]{"Task", "universal_001", "owner", "", "Mail"},
                new String[]{"Mail", "send_email_001"}));
        long id = start("I7_NOEND", "No end");
        act(open(id, "Task"), "ok", anna, null);
        Process p = process(id);
        assertEquals("closed", p.getStatus());
        assertNull(p.getAttribute("FINISHED_CORRECTLY"));
        assertEquals(1, warnings(id));
    }

    void plan(String code, Plans plans) throws Exception {
        // The plan is saved as a template whose code and title are both the given code.
        plans.save(code, code);
    }

    long start(String code, String title) throws Exception {
        // The template is looked up by code, and the new process's id is returned with anna as its
        // initiator.
        Template template = commonRepository.find(Template.class, new Filter().where(Condition.equal("code", code)));
        return Plans.start(template, "anna", title).getId();
    }

    long accounting() throws Exception {
        // Completing Req runs Gate and Acc, so the per-user view activities exist before the
        // caller acts on them.
        long id = start("I7_ACC", "Invoice");
        act(open(id, "Req"), "ok", anna, null);
        return id;
    }

    void act(Activity activity, String action, User user, Map<String, Object> variables) throws Exception {
        // This is the parameter map performAction receives: a fixed comment "Checked", an empty
        // checklist and the variables, which may be null when the action needs none.
        Map<String, Object> params = new HashMap<>();
        params.put("comment", "Checked");
        params.put("HPM_CHECK_LIST", new HashSet<Long>());
        params.put("HPM_VARIABLES", variables);
        processService.performAction(activity.getId(), action, params, user);
    }

    Process process(long id) {
        // The process is read again by id on each call, so later assertions see it after the
        // latest action.
        return commonRepository.getStateful(Process.class, id);
    }

    List<Activity> all(long processId, String block) {
        // Keeps every activity of the process whose block equals the name, in the order
        // getActivities returns them.
        return process(processId).getActivities().stream().filter(a -> block.equals(a.getBlock()))
                .collect(Collectors.toList());
    }

    Activity open(long processId, String block) {
        // Returns the first activity of the block with status 0, or null; the tests use null to
        // mean that no open activity of that block exists.
        return all(processId, block).stream().filter(a -> a.getStatus() == 0).findFirst().orElse(null);
    }

    Activity view(long processId, String login) {
        // The Acc activity is picked by type accounting_approve_view and by the login of its first
        // permission, or null when none matches.
        return all(processId, "Acc").stream().filter(a -> "accounting_approve_view".equals(a.getType())
                && login.equals(a.getPermissions().get(0).getUser().getLogin())).findFirst().orElse(null);
    }

    long warnings(long processId) {
        // Counts HPM_WARNING_001 records whose description starts with "Process <id> "; the space
        // before % keeps process 12 from also counting records of process 123.
        return bean(EntityManager.class).createQuery("select count(e) from EventLogRecord e where e.code = :code"
                + " and e.description like :process", Long.class).setParameter("code", "HPM_WARNING_001")
                .setParameter("process", "Process " + processId + " %").getSingleResult();
    }
}
