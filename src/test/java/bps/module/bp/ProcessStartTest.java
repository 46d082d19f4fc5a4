/*
 * Tests that a process started from an imported plan opens its first activity for the manager, and
 * that two approvals of one activity are serialised. request builds a template from plan rows, and
 * each test starts a process from it. The test then reads the process back through getStateful
 * with the named associations fetched. The race test approves inside a transaction that is still
 * open, and starts the second approval on another thread. It checks that the second call is still
 * blocked, and once the transaction commits, that the second call is refused with
 * ACTION_ALREADY_PERFORMED.
 */
package bps.module.bp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static bps.module.TestPlatform.bean;

import bps.core.repository.CommonRepository;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.admin.repository.UsersRepository;
import bps.module.Plans;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.ProcessService;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.support.TransactionTemplate;

class ProcessStartTest {

    /**
     * TestPlatform.bean resolves this field again for each test instance, because the field is not
     * static.
     */
    CommonRepository commonRepository = bean(CommonRepository.class);

    /** Imports a plan: Start, then Review for the initiator's manager, then End. */
    static Template request(String title, String code) throws Exception {
        // The header row names the columns. In the later rows, the cell under Done names the
        // activity that follows Start, and the cell under approve names where that action leads.
        return Plans.plan(
                new String[]{"Activity", "Type", "Actors", "Done", "approve"},
                new String[]{"Start", "start_001", "owner", "Review"},
                new String[]{"Review", "universal_001", "up1", "", "End"},
                new String[]{"End"}).save(title, code);
    }

    @Test
    void importedPlanStartsWithItsFirstActivityForTheManager() throws Exception {
        Template template = request("Leave request", "LEAVE");

        Process process = Plans.start(template, "anna", "Holiday in May");

        // The extra arguments name the associations to load, so that the activities and their
        // permissions can be read from the returned object.
        Process stored = commonRepository.getStateful(Process.class, process.getId(), "activities",
                "activities.permissions");
        assertEquals("Holiday in May", stored.getTitle());
        // End has not been reached yet, so only Start and the open Review exist, in that order.
        assertEquals(2, stored.getActivities().size());
        Activity review = stored.getActivities().get(1);
        assertEquals("Review", review.getBlock());
        // Status 0 marks an activity that is still open.
        assertEquals(0, review.getStatus());
        assertEquals(1, review.getPermissions().size());
        // The actor up1 resolves to the position MGR, not to a named user, so the permission
        // carries a position and no user.
        assertEquals("MGR", review.getPermissions().get(0).getPosition().getCode());
        assertNull(review.getPermissions().get(0).getUser());
    }

    @Test
    void aSecondActionOnAnActivityPerformedMeanwhileIsRefused() throws Exception {
        Template template = request("Raced request", "RACED");
        // The id of the Review activity is taken from the second entry of the activity list.
        long review = commonRepository.getStateful(Process.class, Plans.start(template, "anna", "Raced").getId(), "activities")
                .getActivities().get(1).getId();
        ProcessService processService = bean(ProcessService.class);
        User mark = bean(UsersRepository.class).findByLogin("mark");
        // The future is held in an AtomicReference because the lambda cannot assign a local
        // variable, and the assertion after the transaction needs the future.
        AtomicReference<CompletableFuture<String>> second = new AtomicReference<>();
        // The transaction stays open until the lambda returns, so the first approval is not
        // committed while the second call runs.
        bean(TransactionTemplate.class).executeWithoutResult(s -> {
            try {
                processService.performAction(review, "approve", new HashMap<>(), mark);
                // The second call reads the still open activity, then waits for the process lock.
                second.set(CompletableFuture.supplyAsync(() -> {
                    try {
                        processService.performAction(review, "approve", new HashMap<>(), mark);
                        return "performed";
                    } catch (BPException e) {
                        // The refusal is returned as its code rather than thrown, so the future
                        // completes normally and get() yields the code.
                        return e.getCode();
                    }
                }));
                // The 300 ms pause gives the other thread time to block. If the future were
                // already done here, it would not have waited for the first call.
                Thread.sleep(300);
                assertFalse(second.get().isDone());
            } catch (BPException | InterruptedException e) {
                // Checked exceptions are wrapped because the callback cannot throw them, and the
                // resulting runtime exception makes the TransactionTemplate roll back.
                throw new IllegalStateException(e);
            }
        });
        // get() blocks until the second call finishes, which can only happen after the outer
        // transaction has committed.
        assertEquals("ACTION_ALREADY_PERFORMED", second.get().get());
    }
}
