/*
 * Tests the administrator actions on a running process over HTTP: setting its status, deleting it,
 * taking over an activity, and choosing recipients for a manual notification. The last test checks
 * that another user is refused every one of these actions. stored reloads the process with its
 * activities on each call, so each assertion sees the committed state.
 */
package bps.module.bp.controller;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.multipart;
import static bps.module.TestPlatform.post;
import static bps.module.bp.component.ProcessNotificatorTest.RUN;
import static bps.module.bp.component.ProcessNotificatorTest.mails;
import static bps.module.bp.controller.ProcessesControllerTest.importPlan;
import static bps.module.bp.controller.ProcessesControllerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.repository.CommonRepository;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;

import org.junit.jupiter.api.Test;

class ProcessesAdminTest {

    CommonRepository commonRepository = bean(CommonRepository.class);

    Process stored(Process p) {
        // The process is read afresh with its activities fetched, rather than reusing the object
        // returned by start.
        return commonRepository.getStateful(Process.class, p.getId(), "activities");
    }

    @Test
    void setStatusChangesTheStatusAndWithCancelClosesTheActivities() throws Exception {
        Process p = start("anna", importPlan("Admin status", "owner", "Review", false, null), "Admin status 1");
        // The reply is JSON that tells the page to go back to the process list.
        assertTrue(post("admin", "/bp/processes/" + p.getId() + "/set_status", "status", "closed").body().contains("\"redirect\":\"/bp/processes\""));
        assertEquals("closed", stored(p).getStatus());
        // A plain status change leaves finished unset, and only the cancel variant below finishes
        // the process.
        assertNull(stored(p).getFinished());

        post("admin", "/bp/processes/" + p.getId() + "/set_status", "status", "cancelled", "cancelActions", "true");
        Process cancelled = stored(p);
        assertEquals("cancelled", cancelled.getStatus());
        assertTrue(cancelled.getFinished());
        // With cancelActions set, the open Review (index 1) gets status 2 and records admin as its
        // user.
        assertEquals(2, cancelled.getActivities().get(1).getStatus());
        assertEquals("admin", cancelled.getActivities().get(1).getUser().getLogin());
    }

    @Test
    void deleteHidesTheProcess() throws Exception {
        Process p = start("anna", importPlan("Admin delete", "owner", "Review", false, null), "Admin delete 1");
        assertEquals(302, get("admin", "/bp/processes/" + p.getId() + "/delete").statusCode());
        assertTrue(stored(p).isDeleted());
        assertFalse(ProcessesControllerTest.list("admin", "Admin delete 1").contains(">Admin delete 1<"));
    }

    @Test
    void takeOverOffersAnothersActivitiesAndActsOnTheChosenOne() throws Exception {
        // Passing "Review,Second" as next makes Start lead to two activities, Review at index 1
        // and Second at index 2.
        Process p = start("anna", importPlan("Admin takeover", "owner", "Review,Second", false, null), "Admin takeover 1");
        Activity review = stored(p).getActivities().get(1);
        String choose = get("admin", "/bp/processes/" + p.getId() + "/takeover").body();
        // The takeover page links to each open activity, with takeOver=true added to the URL.
        assertTrue(choose.contains("/bp/processes/" + p.getId() + "?activityId=" + review.getId() + "&takeOver=true"), choose);

        assertEquals(302, multipart("admin", "/bp/processes/" + p.getId() + "?activityId=" + review.getId() + "&takeOver=true",
                "action", "approve", "HPMCHKOPT_0", "on").statusCode());
        Activity done = commonRepository.get(Activity.class, review.getId());
        // Status 1 means that the action was performed. The activity records admin as its user and
        // marks the takeover.
        assertEquals(1, done.getStatus());
        assertEquals("admin", done.getUser().getLogin());
        assertTrue(done.getTookOver());
        // Approving Review leaves Second open, with status 0.
        assertEquals(0, stored(p).getActivities().get(2).getStatus());
    }

    @Test
    void notifiesTheUsersTheProcessWaitsFor() throws Exception {
        Process p = start("anna", importPlan("Admin notify", "owner", "Review", false, null), "Admin notify " + RUN);
        String mark = bean(UsersRepository.class).findByLogin("mark").getId().toString();
        String recipients = get("admin", "/bp/processes/" + p.getId() + "/recipients").body();
        // The user the process waits for, mark, is offered already checked.
        assertTrue(recipients.contains("value=\"" + mark + "\" checked> Mark Manager"), recipients);

        // A notify request with no recipients is rejected with result false.
        assertTrue(post("admin", "/bp/processes/" + p.getId() + "/notify", "message", "Call me").body().contains("\"result\":false"));
        assertTrue(post("admin", "/bp/processes/" + p.getId() + "/notify", "recipients", mark, "message", "Call me").body()
                .contains("\"result\":true"));
        // The mail is matched by recipient address, title cell and message text.
        assertEquals(1, mails("To: mark@example.com", "<td>Admin notify " + RUN + "</td>", "Call me"));
        assertTrue(get("admin", "/bp/processes/" + p.getId() + "/notifications").body().contains("Call me"));
    }

    @Test
    void othersAreRefusedEachAdminAction() throws Exception {
        Process p = start("anna", importPlan("Admin refused", "owner", "Review", false, null), "Admin refused 1");
        // Each action is requested as mark by GET, with set_status carrying its parameters in the
        // query, and each must be refused with 403.
        for (String action : new String[]{"set_status?status=cancelled&cancelActions=true", "delete", "takeover", "recipients", "notifications"})
            assertEquals(403, get("mark", "/bp/processes/" + p.getId() + "/" + action).statusCode(), action);
        assertEquals(403, post("mark", "/bp/processes/" + p.getId() + "/notify", "recipients", "1", "message", "x").statusCode());
        // The refused actions must have changed nothing.
        assertFalse(stored(p).isDeleted());
        assertNull(stored(p).getFinished());
    }
}
