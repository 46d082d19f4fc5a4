/*
 * Tests the timed notifications that BPS.tick sends, together with their history pages and the
 * alert status of processes. Templates are imported with a chosen notification template. shift
 * then pushes the dates of open activities into the past, so the next tick treats them as due or
 * late. mails counts the mail files in the configured outbox that contain given texts. Each test
 * puts RUN into its titles, so files from earlier runs are not counted. Calling tick twice checks
 * that each period yields only one mail.
 */
package bps.module.bp.component;

import static bps.module.TestPlatform.bean;
import static bps.module.TestPlatform.get;
import static bps.module.TestPlatform.post;
import static bps.module.bp.controller.ProcessesControllerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bps.core.component.BPS;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.Plans;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.repository.UsersRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ModuleSettings;
import bps.module.bp.model.Process;
import bps.module.bp.model.Template;
import bps.module.bp.service.BPSettingsService;
import bps.module.bp_hpm.service.HPMTemplateService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;
import org.springframework.transaction.support.TransactionTemplate;

public class ProcessNotificatorTest {

    /**
     * These static fields are resolved once, when the class is initialised, and the static helpers
     * share them.
     */
    static CommonRepository commonRepository = bean(CommonRepository.class);
    static EntityManager em = bean(EntityManager.class);

    static Template importPlan(String title, NotificationTemplate nt) throws Exception {
        // The template code is the title upper-cased, with each space turned into an underscore,
        // so "Timer notified" becomes "TIMER_NOTIFIED". nt becomes the template's notification
        // template.
        bean(HPMTemplateService.class).saveHPMTemplateFromExcel2(null, title, title.toUpperCase().replace(' ', '_'), "", nt,
                bean(UsersRepository.class).findByLogin("admin"), "general", false, false, false, null,
                Plans.plan(new String[]{"Activity", "Type", "Actors", "Done", "approve"}, new String[]{"Start", "start_001", "owner", "Review"},
                        new String[]{"Review", "universal_001", "up1", "", "End"}, new String[]{"End"}).file(), null, null, null);
        // The template is found afterwards by its title, so each test imports a plan under a title
        // of its own.
        return commonRepository.find(Template.class, new Filter().where(Condition.equal("title", title)));
    }

    static NotificationTemplate standard() {
        // This looks up a notification template titled "Standard notification", which is expected
        // to be present in the test database.
        return commonRepository.find(NotificationTemplate.class, new Filter().where(Condition.equal("title", "Standard notification")));
    }

    /** Moves a date of the process's open activities to now plus the given minutes. */
    static void shift(Process p, String date, int minutes) {
        // The bulk JPQL update runs in its own transaction, so it is committed before the next
        // tick reads it. The date argument is spliced into the query and must be an Activity
        // property, such as createDate or deadlineDate. For example, minutes = -2 sets the date to
        // now minus 120,000 ms. Only activities with status 0 are changed.
        bean(TransactionTemplate.class).executeWithoutResult(s -> em.createQuery("update " + Activity.class.getName() + " a set a." + date
                        + " = :d where a.process.id = :p and a.status = 0").setParameter("d", new Date(System.currentTimeMillis() + minutes * 60_000L))
                .setParameter("p", p.getId()).executeUpdate());
    }

    /** Marks this run's process titles: the outbox outlives the in-memory database. */
    public static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    /** The number of mails in the outbox that contain all the texts. */
    public static long mails(String... texts) throws IOException {
        // The outbox directory comes from the property bps.mail.outbox.
        Path outbox = Path.of(bean(Environment.class).getProperty("bps.mail.outbox"));
        // A missing directory means that no mail has been written yet, so the count is 0.
        if (!Files.isDirectory(outbox))
            return 0;
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(outbox)) {
            return files.filter(f -> {
                try {
                    // Each file is read as one mail and is counted only if every text occurs in
                    // it. With no texts at all, allMatch is true and every file counts.
                    String mail = Files.readString(f);
                    return Stream.of(texts).allMatch(mail::contains);
                } catch (IOException e) {
                    // The IOException is wrapped because the filter lambda cannot throw a checked
                    // exception.
                    throw new UncheckedIOException(e);
                }
            }).count();
        }
    }

    @Test
    void tickMailsDueNotificationsAndAlertsOncePerPeriod() throws Exception {
        Template t = importPlan("Timer notified", standard());
        Process due = start("anna", t, "Timer due " + RUN);
        Process late = start("anna", t, "Timer late " + RUN);
        // With createDate two minutes back, the first process is due a notification. With
        // deadlineDate one minute back, the second is past its deadline and draws the alert.
        shift(due, "createDate", -2);
        shift(late, "deadlineDate", -1);
        bean(BPS.class).tick();

        // Both the title cell and the kind cell must match, so a Notification and a Deadline alert
        // for one process are counted apart.
        assertEquals(1, mails("<td>Timer due " + RUN, "<td>Notification</td>"));
        assertEquals(1, mails("<td>Timer late " + RUN, "<td>Deadline alert</td>"));
        String history = get("admin", "/bp/processes/" + due.getId() + "/notifications").body();
        assertTrue(history.contains("<td>Notification</td><td>Mark Manager</td>"), history);
        assertTrue(get("admin", "/bp/archive/" + late.getId() + "/notifications").body().contains("<td>Deadline alert</td><td>Mark Manager</td>"));
        // A notificationStatus of 2 follows the deadline alert. The next test shows that the
        // status is 0 before any alert time has passed.
        assertEquals(2, (int) commonRepository.get(Process.class, late.getId()).getNotificationStatus());

        // A second tick within the same period must add no mail, so both counts stay at 1.
        bean(BPS.class).tick();
        assertEquals(1, mails("<td>Timer due " + RUN, "<td>Notification</td>"));
        assertEquals(1, mails("<td>Timer late " + RUN, "<td>Deadline alert</td>"));
    }

    @Test
    void activityPastTheAlertTimeRaisesTheAlertStatus() throws Exception {
        BPSettingsService settingsService = bean(BPSettingsService.class);
        ModuleSettings settings = settingsService.getSettings();
        String before = settings.getNotificationBecomesAlertAfterMinutes();
        // The module setting is changed for this test only, and the finally block restores the
        // earlier value for the other tests.
        settings.setNotificationBecomesAlertAfterMinutes("0:30");
        settingsService.saveSettings(settings);
        try {
            Process p = start("anna", importPlan("Timer alert", standard()), "Timer alert " + RUN);
            bean(BPS.class).tick();
            // A fresh activity has not reached the alert time, so the status stays 0.
            assertEquals(0, (int) commonRepository.get(Process.class, p.getId()).getNotificationStatus());
            // Moving createDate 40 minutes back takes the activity past the configured alert time.
            shift(p, "createDate", -40);
            bean(BPS.class).tick();
            Process stored = commonRepository.get(Process.class, p.getId());
            assertEquals(2, (int) stored.getNotificationStatus());
            // waitingFor holds the code of the position whose holder must act, here MGR.
            assertEquals("MGR", stored.getWaitingFor());
        } finally {
            settings.setNotificationBecomesAlertAfterMinutes(before);
            settingsService.saveSettings(settings);
        }
    }

    @Test
    void longPeriodWithoutFirstTimeWaitsAPeriodBetweenNotifications() throws Exception {
        NotificationTemplate rare = new NotificationTemplate();
        rare.setTitle("Rare notification");
        rare.setSendEmail(true);
        // The period is 50000 minutes, and no first time is set, so a notification needs a whole
        // period to pass.
        rare.setNotificationPeriodMinutes(50000);
        // The template is persisted and committed in its own transaction, so the import can refer
        // to it.
        bean(TransactionTemplate.class).executeWithoutResult(s -> em.persist(rare));
        Process p = start("anna", importPlan("Timer rare", rare), "Timer rare " + RUN);
        shift(p, "createDate", -2);
        bean(BPS.class).tick();
        // Two minutes is far short of the period, so the tick sends nothing.
        assertEquals(0, mails("<td>Timer rare " + RUN));

        // An administrator's manual notification to mark is sent at once, whatever the timer says.
        post("admin", "/bp/processes/" + p.getId() + "/notify", "recipients",
                bean(UsersRepository.class).findByLogin("mark").getId().toString(), "message", "Rare call");
        assertEquals(1, mails("<td>Timer rare " + RUN));
        bean(BPS.class).tick();
        // The tick after the manual mail adds none, so the count stays at 1.
        assertEquals(1, mails("<td>Timer rare " + RUN));
    }
}
