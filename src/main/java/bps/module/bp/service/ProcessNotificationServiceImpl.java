/*
 * Computes the notification state of pending business processes and sends timed and manual
 * notifications about them to users. calculatePendingProcessesNotificationStatus walks the pending
 * process ids and recalculates each one through the self proxy. Each recalculation locks the
 * process, records who it waits for as process attributes and sets its notification status.
 * sendActivityNotifications takes pending activities with their templates and runs five time
 * checks per activity against activity.getLastNotification for each type, so one-shot kinds are
 * not repeated. It then sends at most one of four notification kinds, plus an optional leader
 * escalation. sendManualNotifications sends a free-text, HTML-escaped message to chosen users of
 * one process with the configured manual template.
 */
package bps.module.bp.service;

import bps.core.util.BPException;
import bps.core.util.EMailNotificationRow;
import bps.core.util.MessageUtils;
import bps.core.util.StringUtils;
import bps.module.admin.constants.NotificationTypes;
import bps.module.admin.model.EMail;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.model.NotificationTemplateTranslation;
import bps.module.admin.model.User;
import bps.module.admin.service.EMailService;
import bps.module.admin.service.NotificationService;
import bps.module.admin.service.NotificationTemplateService;
import bps.module.bp.model.Activity;
import bps.module.bp.model.ActivityNotification;
import bps.module.bp.model.Permission;
import bps.module.bp.model.Process;
import bps.module.bp.model.ProcessAttribute;
import bps.module.org.model.Position;
import bps.module.org.service.PositionsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessNotificationServiceImpl implements ProcessNotificationService
{
    /**
     * Named after the interface rather than this class, so entries appear under
     * ProcessNotificationService.
     */
    private Logger logger = LoggerFactory.getLogger(ProcessNotificationService.class);

    @Autowired
    private ProcessService processService;

    @Autowired
    private EntityManager entityManager;

    @Autowired
    private PositionsService positionsService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private EMailService mailService;

    @Autowired
    private ProcessNotificationService self;

    @Autowired
    private BPSettingsService settingsService;

    @Autowired
    private NotificationTemplateService notificationTemplateService;

    /**
     * Has no transaction of its own and no try/catch, so an exception from one process's
     * recalculation propagates and ends the loop for the remaining ids.
     */
    @Override
    public void calculatePendingProcessesNotificationStatus()
    {
        for (Long id : processService.getPendingProcessesIds())
        {
            //call through the proxy so each process is calculated in its own transaction
            self.calculateProcessNotificationStatus(id);
        }
    }

    /**
     * Reads the pending activities to work out the process notification status (0, 2 or 3) and the
     * users and positions it waits for. It then rewrites the waitingForUsers/waitingForPositions
     * attributes and the waitingFor text under a write lock.
     */
    @Override
    @Transactional
    public void calculateProcessNotificationStatus(long processId)
    {
        // The shared PESSIMISTIC_READ lock is held while activities and permissions are read. An
        // unknown id is a silent no-op.
        Process p = entityManager.find(Process.class, processId, LockModeType.PESSIMISTIC_READ);
        if (p == null)
        {
            return;
        }
        if (p.getTemplate() == null)
        {
            //processes without a template are skipped
            return;
        }
        // When nt is null or deleted the time checks below are skipped for every activity, so
        // status stays 0 and only the waiting-for lists are rebuilt.
        NotificationTemplate nt = p.getTemplate().getNotificationTemplate();
        //check process status now
        int notificationStatus = 0;
        boolean hasSuspendedActivity = false;
        boolean hasNotSuspendedActivity = false;
        Set<User> waitingForUsers = new HashSet<User>();
        Set<Position> waitingForPositions = new HashSet<Position>();
        for (Activity a : p.getActivities())
        {
            // Only activities with status 0 count here; any other activity adds nothing to the
            // status or to the waiting-for sets.
            if (a.getStatus() == 0)
            {
                //check if activity becomes alert after some time
                if (nt != null && !nt.isDeleted())
                {
                    // Falls back to the creation date when no start date is set, the same rule
                    // sendActivityNotifications uses.
                    long startDateMillis = a.getStartDate() != null ? a.getStartDate().getTime() : a.getCreateDate().getTime();
                    // Integer division truncates to whole minutes, e.g. 119 999 ms elapsed gives
                    // 1.
                    long minutesFromStart = (System.currentTimeMillis() - startDateMillis) / (60 * 1000);
                    // A start date in the future marks the activity as suspended; it then cannot
                    // raise the after-start alert, though the deadline check below still applies.
                    if (startDateMillis > System.currentTimeMillis())
                    {
                        hasSuspendedActivity = true;
                    }
                    else
                    {
                        hasNotSuspendedActivity = true;
                        Integer becomesAlertMinutes = settingsService.getNotificationBecomesAlertAfterMinutes();
                        // The minus one makes the alert fire one minute early: with a setting of
                        // 30, an activity started 29 minutes and 10 seconds ago (truncated to 29)
                        // already sets status 2. A null setting disables this check.
                        if (becomesAlertMinutes != null && minutesFromStart >= (becomesAlertMinutes - 1))
                        {
                            notificationStatus = 2;
                        }
                    }
                    //check if deadline warning time is reached
                    if (a.getDeadlineDate() != null && nt.getBeforeDeadlineTimeMinutes() != null)
                    {
                        // Negative once the deadline has passed, so an overdue activity always
                        // satisfies the test below.
                        long minutesTillEnd = (a.getDeadlineDate().getTime() - System.currentTimeMillis()) / (60 * 1000);
                        // Example: with a warning time of 60 and a deadline 59 minutes away, 59 <=
                        // 59 holds and status becomes 2; at 60 minutes away it does not.
                        if (minutesTillEnd <= nt.getBeforeDeadlineTimeMinutes() - 1)
                        {
                            notificationStatus = 2;
                        }
                    }
                }

                //process is waiting for assignees from allowed permissions
                for (Permission permission : a.getPermissions())
                {
                    // Only permissions with allow == 1 count. A non-deleted user on the permission
                    // takes precedence over its position, and deleted users or positions add
                    // nothing.
                    if (permission.getAllow() == 1)
                    {
                        if (permission.getUser() != null && !permission.getUser().isDeleted())
                        {
                            User u = null;
                            if (permission.getUser().getId() != null)
                            {
                                // Reloads the user by id through the EntityManager so the set
                                // holds the managed instance; de-duplication in the set depends on
                                // User equality.
                                u = entityManager.find(User.class, permission.getUser().getId(), LockModeType.NONE);
                            }
                            waitingForUsers.add(u);
                        }
                        else if (permission.getPosition() != null && !permission.getPosition().isDeleted())
                        {
                            waitingForPositions.add(permission.getPosition());
                        }
                    }
                }
            }
        }

        // Built as ", name, name..." and trimmed after both loops; it stays empty when nothing is
        // awaited.
        String waitingFor = "";
        //now, take and acquire lock on process
        entityManager.lock(p, LockModeType.PESSIMISTIC_WRITE);
        //first, get all existing "waiting for" attributes
        List<ProcessAttribute> oldpa = p.getAttributes("waitingForPositions");
        oldpa.addAll(p.getAttributes("waitingForUsers"));
        //then convert waitingFor users & positions to process attributes
        for (User u : waitingForUsers)
        {
            waitingFor += ", " + u.getFullName();
            //reuse an old attribute if one is left, otherwise create a new one
            ProcessAttribute pa;
            // Example: two old attributes and three users reuse both old rows and create one new
            // attribute, attached to the process so it is saved with it.
            if (oldpa.size() > 0)
            {
                pa = oldpa.get(0);
                oldpa.remove(0);
            }
            else
            {
                pa = new ProcessAttribute();
                pa.setProcess(p);
                p.addAttribute(pa);
            }
            pa.setName("waitingForUsers");
            pa.setUser(u);
            pa.setPosition(null);
        }
        // Positions run after users, so they only get pool entries the users left over. The
        // position code, not a name, goes into the text.
        for (Position position : waitingForPositions)
        {
            waitingFor += ", " + position.getCode();
            //reuse an old attribute if one is left, otherwise create a new one
            ProcessAttribute pa;
            if (oldpa.size() > 0)
            {
                pa = oldpa.get(0);
                oldpa.remove(0);
            }
            else
            {
                pa = new ProcessAttribute();
                pa.setProcess(p);
                p.addAttribute(pa);
            }
            pa.setName("waitingForPositions");
            pa.setUser(null);
            pa.setPosition(position);
        }
        // Drops the leading separator, e.g. ", Ann Lee, HR01" becomes "Ann Lee, HR01".
        if (waitingFor.startsWith(","))
        {
            waitingFor = waitingFor.substring(1).trim();
        }
        p.setWaitingFor(waitingFor);
        //remove/delete any old process attributes that have not been reused
        p.getAttributes().removeAll(oldpa);
        for (ProcessAttribute pa : oldpa)
        {
            entityManager.remove(pa);
        }
        //change the notification status of the whole process, unless a deadline raised the alert
        if (hasSuspendedActivity && !hasNotSuspendedActivity && notificationStatus != 2)
        {
            notificationStatus = 3;
        }
        p.setNotificationStatus(notificationStatus);
        //and release the lock
        entityManager.lock(p, LockModeType.NONE);
    }

    /**
     * The recipient check comes before the process lookup, so an empty or null list fails with
     * EMPTY_RECIPIENT_LIST even for an unknown process id.
     */
    @Override
    @Transactional
    public void sendManualNotifications(Long processId, List<User> recipients, String message) throws BPException
    {
        if (CollectionUtils.isEmpty(recipients))
        {
            throw new BPException("EMPTY_RECIPIENT_LIST", MessageUtils.getMessage("bp.pages.templates.errors.empty_user_list"));
        }
        Process process = entityManager.find(Process.class, processId, LockModeType.NONE);
        // A missing process and a deleted one produce the same PROCESS_DOES_NOT_EXIST error.
        if (process != null && !process.isDeleted())
        {
            NotificationTemplate template = settingsService.getManualNotificationTemplate();
            // A null template is accepted downstream: the UI text then omits the template part and
            // the mail body holds only the escaped message.
            sendNotifications(process, template, recipients, message);
        }
        else
        {
            throw new BPException("PROCESS_DOES_NOT_EXIST", MessageUtils.getMessage("bp.pages.processes.errors.process_not_found"));
        }
    }

    /**
     * Parses "HH:MM-HH:MM" into minutes of the day and tests the current local time inclusively.
     * Example: "08:00-17:30" gives 480 to 1050, so 17:30 (1050) matches and 17:31 does not. Any
     * malformed or null input is caught and yields false.
     */
    private boolean currentTimeInPeriod(String period)
    {
        try
        {
            String[] fromTo = period.split("-");
            String[] hourMinuteFrom = fromTo[0].split(":");
            String[] hourMinuteTo = fromTo[1].split(":");
            long from = Long.parseLong(hourMinuteFrom[0]) * 60 + Long.parseLong(hourMinuteFrom[1]);
            long to = Long.parseLong(hourMinuteTo[0]) * 60 + Long.parseLong(hourMinuteTo[1]);
            Calendar cal = Calendar.getInstance();
            long cur = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            return from <= cur && cur <= to;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * One pass over all pending activities in a single transaction. Each activity's checks and
     * sends sit in a try/catch, so an exception is logged and the loop continues with the next
     * activity.
     */
    @Override
    @Transactional
    public void sendActivityNotifications()
    {
        // The map supplies each activity's template; the template may be null, in which case
        // nothing is sent for that activity.
        Map<Activity, NotificationTemplate> activityNotificationTemplateMap = processService.getPendingActivitiesMap();
        StringBuilder sb = new StringBuilder();
        sb.append("found " + activityNotificationTemplateMap.size() + " activities for notification\n");
        for (Activity activity : activityNotificationTemplateMap.keySet())
        {
            NotificationTemplate template = activityNotificationTemplateMap.get(activity);
            sb.append("\nActivity " + activity.getId() + " notification template = " + (template == null ? "null" : (template.getId() + " " + template.getTitle())) + "\n");
            try
            {
                //only activities with an active notification template are handled
                if (template != null && !template.isDeleted())
                {
                    // Same start-date fallback as the status calculation, so time offsets count
                    // from creation when the activity has no start date.
                    Date startDate = activity.getStartDate() == null ? activity.getCreateDate() : activity.getStartDate();
                    Date deadlineDate = activity.getDeadlineDate();
                    Date now = new Date();
                    sb.append("start date = " + startDate + "\ndeadline = " + deadlineDate);

                    //check notification
                    Integer notificationPeriodMinutes = template.getNotificationPeriodMinutes();
                    Integer firstNotificationAfterMinutes = template.getFirstNotificationTimeMinutes();
                    // Regular reminders repeat every period until the deadline; see
                    // canSendRegularNotification for the first-send rule.
                    boolean sendNotification = canSendRegularNotification(now, deadlineDate, startDate,
                            firstNotificationAfterMinutes, notificationPeriodMinutes, activity);
                    sb.append("\nnotificationPeriodMinutes = " + notificationPeriodMinutes + "\nfirstNotificationAfterMinutes = " + firstNotificationAfterMinutes);
                    sb.append("\nsendNotification = " + sendNotification);
                    //check if warning should be sent
                    Integer beforeDeadlineTimeMinutes = template.getBeforeDeadlineTimeMinutes();
                    // One-shot per activity: true only inside the window before the deadline and
                    // only if no warning was recorded before.
                    boolean sendBeforeDeadlineWarning = canSendBeforeDeadlineWarning(now, deadlineDate, beforeDeadlineTimeMinutes, activity);
                    sb.append("\nbeforeDeadlineTimeMinutes = " + beforeDeadlineTimeMinutes);
                    sb.append("\nsendBeforeDeadlineWarning = " + sendBeforeDeadlineWarning);
                    // One-shot per activity once the deadline has passed.
                    boolean sendDeadLineAlert = canSendDeadLineAlert(now, deadlineDate, activity);
                    sb.append("\nsendDeadLineAlert = " + sendDeadLineAlert);
                    Integer leaderEscalationTimeMinutes = template.getLeaderEscalationTimeMinutes();
                    // One-shot per activity once the deadline plus the escalation minutes has
                    // passed.
                    boolean sendLeaderEscalation = canSendLeaderEscalation(now, deadlineDate, leaderEscalationTimeMinutes, activity);
                    sb.append("\nleaderEscalationTimeMinutes = " + leaderEscalationTimeMinutes);
                    sb.append("\nsendLeaderEscalation = " + sendLeaderEscalation);
                    Integer delayNotificationPeriodMinutes = template.getDelayNotificationPeriodMinutes();
                    // Repeats after the deadline at the configured frequency.
                    boolean sendDelayNotification = canSendDelayNotification(now, deadlineDate, delayNotificationPeriodMinutes, activity);
                    sb.append("\ndelayNotificationPeriodMinutes = " + delayNotificationPeriodMinutes);
                    sb.append("\nsendDelayNotification = " + sendDelayNotification);

                    if (sendNotification || sendBeforeDeadlineWarning || sendDeadLineAlert || sendLeaderEscalation || sendDelayNotification)
                    {
                        // Recipients are loaded only when at least one check passed, so quiet
                        // activities cost no user lookup.
                        List<User> users = processService.getUsersForActivity(activity.getId());
                        sb.append("\nusers = " + users.size());
                        for (User u : users)
                        {
                            sb.append("\n user " + u.getNameLF() + " " + u.getEmail());
                        }
                        //only one notification should be sent: alert or warning or notification or delay alert
                        if (sendDeadLineAlert)
                        {
                            // The branch order sets the priority: deadline alert, then
                            // before-deadline warning, regular notification, delay notification.
                            // Example: an overdue activity with no alert yet gets only
                            // DEADLINE_ALERT in this run, even if the warning and delay checks
                            // also pass.
                            sendNotifications(activity, users, template, NotificationTypes.DEADLINE_ALERT);
                        }
                        else if (sendBeforeDeadlineWarning)
                        {
                            sendNotifications(activity, users, template, NotificationTypes.BEFORE_DEADLINE_WARNING);
                        }
                        else if (sendNotification)
                        {
                            sendNotifications(activity, users, template, NotificationTypes.NOTIFICATION);
                        }
                        else if (sendDelayNotification)
                        {
                            sendNotifications(activity, users, template, NotificationTypes.DELAY_NOTIFICATION);
                        }
                        //then send the escalation notification to leaders
                        if (sendLeaderEscalation)
                        {
                            // Leaders are collected in a set so a leader shared by several users
                            // is notified once. Escalation is sent alongside whichever kind was
                            // chosen above, not instead of it.
                            Set<User> leaders = new HashSet<>();
                            for (User user : users)
                            {
                                leaders.addAll(positionsService.getLeadersOfUser(user.getId(), 1, true));
                            }
                            sendNotifications(activity, new ArrayList<>(leaders), template, NotificationTypes.ESCALATION_NOTIFICATION);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Logging here keeps one failing activity from stopping the rest of the batch.
                logger.error("Error occurred while sending BP notifications", e);
            }
            sb.append("=================================================\n");
        }
    }

    /**
     * Does nothing, not even storing a record or an in-app notification, when
     * canSendEmailNotification rejects the template. Otherwise each user gets a stored
     * ActivityNotification and an in-app notification, and each distinct e-mail address gets one
     * mail.
     */
    @Transactional
    private void sendNotifications(Activity activity, List<User> users, NotificationTemplate template, int notificationType)
    {
        boolean sendNotification = notificationTemplateService.canSendEmailNotification(template);
        if (sendNotification)
        {
            Set<String> mailSet = new HashSet<>();
            // Looked up once and shared by every recipient's text and mail rows.
            String activityDescription = processService.getActivityDescription(activity.getId());
            List<NotificationTemplateTranslation> translations = template.getTranslations();
            //compute names of all users that are sending the "general" notification to
            StringBuilder userNames = new StringBuilder();
            // Every recipient sees the full comma-separated list of all users notified in this
            // call.
            for (User user : users)
            {
                if (userNames.length() > 0)
                {
                    userNames.append(", ");
                }
                userNames.append(user.getFullName());
            }
            for (User user : users)
            {
                Locale locale;
                try
                {
                    // Locale's constructor throws on a null language, which falls back to English
                    // here.
                    locale = new Locale(user.getLang());
                }
                catch (Exception e)
                {
                    locale = Locale.ENGLISH;
                }
                // Returns an empty string when no translation matches the locale and type, so the
                // text then ends after the users line.
                String text = getNotificationText(locale, notificationType, translations);
                // The in-app text repeats process, activity, type and users as plain lines. The
                // activity line is left out when the description is empty.
                String notificationText = MessageUtils.getMessage(locale, "bp.notification.process") + ": " + activity.getProcess().getTitle() + "\n";
                if (!StringUtils.isEmpty(activityDescription))
                {
                    notificationText += MessageUtils.getMessage(locale, "bp.notification.activity") + ": " + activityDescription + "\n";
                }
                notificationText += MessageUtils.getMessage(locale, "bp.notification.type") + ": "
                        + MessageUtils.getMessage(locale, "admin.pages.notification_template.notification_type." + notificationType) + "\n";
                notificationText += MessageUtils.getMessage(locale, "bp.notification.users") + ": " + userNames.toString() + "\n";
                notificationText += text;
                //store activity notification in DB
                ActivityNotification an = new ActivityNotification();
                an.setActivity(activity);
                an.setDate(new Date());
                an.setUser(user);
                // Stores the process notification status as it is at send time, i.e. the value
                // last computed by calculateProcessNotificationStatus.
                an.setProcessStatus(activity.getProcess().getNotificationStatus());
                an.setMessage(notificationText);
                an.setType(notificationType);
                entityManager.persist(an);
                //add in-app notification
                notificationService.addNotification(user, notificationText, "bp/processes/" + activity.getProcess().getId());

                //add e-mail notification
                String recipient = (user.getEmail() == null ? null : user.getEmail().trim());
                // Addresses are trimmed and de-duplicated case-sensitively, so two users sharing
                // one address get one mail. The in-app notification and the record are still made
                // for both.
                if (!StringUtils.isEmpty(recipient) && !mailSet.contains(recipient))
                {
                    mailSet.add(recipient);
                    List<EMailNotificationRow> rows = new ArrayList<>();
                    rows.add(new EMailNotificationRow(MessageUtils.getMessage(locale, "bp.notification.process"), activity.getProcess().getTitle()));
                    rows.add(new EMailNotificationRow(MessageUtils.getMessage(locale, "bp.notification.activity"), activityDescription));
                    rows.add(new EMailNotificationRow(MessageUtils.getMessage(locale, "bp.notification.type"),
                            MessageUtils.getMessage(locale, "admin.pages.notification_template.notification_type." + notificationType)));
                    rows.add(new EMailNotificationRow(MessageUtils.getMessage(locale, "bp.notification.users"), userNames.toString()));
                    try
                    {
                        // The mail body is only the translated template text; process, activity,
                        // type and users travel as the separate rows.
                        EMail mail = new EMail(recipient, MessageUtils.getMessage(locale, "bp.notification.title"), text);
                        mailService.sendNotification(mail, rows, "/bp/processes/" + activity.getProcess().getId(), user.getLang(), false);
                        // The record was already persisted and is managed, so this flag change is
                        // saved with the transaction.
                        an.setMailSent(true);
                    }
                    catch (Exception e)
                    {
                        // A failed send leaves mailSent unset but keeps the stored record and the
                        // in-app notification.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The first reminder comes after the start offset, or after one period when no offset is set.
     * Later ones come each time more than a full period has passed since the last NOTIFICATION.
     * Nothing is sent once the deadline has passed.
     */
    private boolean canSendRegularNotification(Date now, Date deadline, Date activityStart, Integer startOffsetMinutes, Integer notificationPeriodMinutes, Activity activity)
    {
        //check only if the first notification time has been defined or the period switched on
        if (startOffsetMinutes == null && (notificationPeriodMinutes == null || notificationPeriodMinutes <= 0))
        {
            return false;
        }
        //check if not too late
        if (deadline != null && now.compareTo(deadline) > 0)
        {
            return false;
        }
        //check last notification time
        Date lastNotificationTime = activity.getLastNotification(NotificationTypes.NOTIFICATION);
        if (lastNotificationTime == null)
        {
            // Example: offset 15 and start at 09:00 gives true after 09:15. With a null offset and
            // period 60 it is true after 10:00. The comparison is strict, so exactly 09:15:00.000
            // is still false.
            return now.getTime() > activityStart.getTime() + 60_000L * (startOffsetMinutes == null ? notificationPeriodMinutes : startOffsetMinutes);
        }
        if (notificationPeriodMinutes == null || notificationPeriodMinutes <= 0)
        {
            // With only an offset configured and no positive period, a single reminder is sent and
            // never repeated.
            return false;
        }
        else
        {
            // Example: period 30 and last reminder at 10:00 gives true from just after 10:30.
            return (now.getTime() - lastNotificationTime.getTime()) > (notificationPeriodMinutes * 60_000L);
        }
    }

    /**
     * Example: deadline 12:00 and 30 minutes gives true after 11:30 if no warning exists. This
     * stays true after the deadline, but the caller prefers the deadline alert when both hold.
     */
    private boolean canSendBeforeDeadlineWarning(Date now, Date deadline, Integer beforeDeadlineTimeMinutes, Activity activity)
    {
        if (beforeDeadlineTimeMinutes == null || deadline == null)
        {
            return false;
        }
        if (now.getTime() > deadline.getTime() - 60_000L * beforeDeadlineTimeMinutes)
        {
            Date lastDeadlineWarningTime = activity.getLastNotification(NotificationTypes.BEFORE_DEADLINE_WARNING);
            return lastDeadlineWarningTime == null;
        }
        else
        {
            return false;
        }
    }

    /**
     * A null deadline disables the alert; it is true only strictly after the deadline and only
     * while no DEADLINE_ALERT has been recorded.
     */
    private boolean canSendDeadLineAlert(Date now, Date deadLine, Activity activity)
    {
        if (deadLine == null)
        {
            return false;
        }
        if (now.compareTo(deadLine) > 0)
        {
            Date lastDeadLineAlertTime = activity.getLastNotification(NotificationTypes.DEADLINE_ALERT);
            return lastDeadLineAlertTime == null;
        }
        else
        {
            return false;
        }
    }

    /**
     * Example: deadline 12:00 and 120 minutes gives true after 14:00, once per activity. A
     * negative value would move the trigger before the deadline.
     */
    private boolean canSendLeaderEscalation(Date now, Date deadline, Integer leaderEscalationTimeMinutes, Activity activity)
    {
        if (leaderEscalationTimeMinutes == null || deadline == null)
        {
            return false;
        }
        if (now.getTime() > deadline.getTime() + 60_000L * leaderEscalationTimeMinutes)
        {
            Date lastLeaderEscalationTime = activity.getLastNotification(NotificationTypes.ESCALATION_NOTIFICATION);
            return lastLeaderEscalationTime == null;
        }
        else
        {
            return false;
        }
    }

    /**
     * Delay reminders only exist with a positive frequency and a deadline.
     */
    private boolean canSendDelayNotification(Date now, Date deadline, Integer delayNotificationFrequencyMinutes, Activity activity)
    {
        if (delayNotificationFrequencyMinutes == null || delayNotificationFrequencyMinutes <= 0 || deadline == null)
        {
            return false;
        }
        Date lastDelayNotificationTime = activity.getLastNotification(NotificationTypes.DELAY_NOTIFICATION);
        if (lastDelayNotificationTime == null)
        {
            // With no earlier delay reminder the deadline is the reference point. Example:
            // deadline 12:00 and frequency 60 gives the first one after 13:00, and the next more
            // than 60 minutes after that.
            lastDelayNotificationTime = deadline;
        }
        return (now.getTime() - lastDelayNotificationTime.getTime()) > (delayNotificationFrequencyMinutes * 60_000L);
    }

    /**
     * Manual-send path: for each recipient, the first activity returned for that user in the
     * process anchors a NOTIFICATION record. A recipient with no such activity is skipped without
     * an error.
     */
    private void sendNotifications(Process process, NotificationTemplate template, List<User> recipients, String message)
    {
        List<String> userNames = new ArrayList<>();
        for (User user : recipients)
        {
            userNames.add(user.getNameLF());
        }
        // Uses the last-name-first form, unlike the activity path, which lists full names.
        String involvedUsers = org.apache.commons.lang3.StringUtils.join(userNames, ", ");
        //now, send the notifications
        for (User user : recipients)
        {
            try
            {
                // The false argument is passed through as given; only the first returned activity
                // is used.
                List<Activity> activities = processService.getActivitiesForUser(process.getId(), user.getId(), false);
                if (activities.size() > 0)
                {
                    //create and save process UI notification
                    ActivityNotification notification = createAndSaveProcessUINotification(process, activities.get(0), user,
                            template, NotificationTypes.NOTIFICATION, message);
                    //send e-mail notification
                    createAndSendProcessEmailNotification(process, user, template, NotificationTypes.NOTIFICATION,
                            involvedUsers, notification, message);
                }
            }
            catch (Exception e)
            {
                // A failure for one recipient is logged and the rest are still notified.
                logger.error("cannot send notification", e);
            }
        }
    }

    /**
     * Builds the localized in-app text, persists it as an ActivityNotification for the given
     * activity and pushes it to the user's in-app notifications. The record is returned so the
     * mail step can flag it.
     */
    private ActivityNotification createAndSaveProcessUINotification(Process process, Activity activity, User user, NotificationTemplate template, int notificationType, String message)
    {
        Locale locale;
        try
        {
            locale = new Locale(user.getLang());
        }
        catch (Exception e)
        {
            locale = Locale.ENGLISH;
        }
        String notificationText = MessageUtils.getMessage(locale, "bp.notification.process") + ": " + process.getTitle() + "\n";
        notificationText += MessageUtils.getMessage(locale, "bp.notification.type") + ": "
                + MessageUtils.getMessage(locale, "bp.notification.type." + notificationType) + "\n";
        if (template != null)
        {
            notificationText += MessageUtils.getMessage(locale, "bp.notification.text") + ": "
                    + getNotificationText(locale, notificationType, template.getTranslations());
        }
        if (!StringUtils.isEmpty(message))
        {
            // The free-text message is HTML-escaped before being appended after two line breaks,
            // so markup in it shows as text.
            notificationText += "<br><br>" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(message);
        }
        //store activity notification in DB
        ActivityNotification notification = new ActivityNotification();
        notification.setDate(new Date());
        notification.setUser(user);
        notification.setProcessStatus(process.getNotificationStatus());
        notification.setActivity(activity);
        notification.setMessage(notificationText);
        notification.setType(notificationType);
        entityManager.persist(notification);
        //add in-app notification
        notificationService.addNotification(user, notificationText, "bp/processes/" + process.getId());
        return notification;
    }

    /**
     * Sends nothing when the recipient has no non-blank address; the record then keeps mailSent
     * unset.
     */
    private void createAndSendProcessEmailNotification(Process process, User recipient, NotificationTemplate template, int notificationType, String involvedUsers, ActivityNotification notification, String message)
    {
        String mailTo = recipient.getEmail() == null ? null : recipient.getEmail().trim();
        if (!StringUtils.isEmpty(mailTo))
        {
            Locale locale;
            try
            {
                locale = new Locale(recipient.getLang());
            }
            catch (Exception e)
            {
                locale = Locale.ENGLISH;
            }
            List<EMailNotificationRow> rows = new ArrayList<EMailNotificationRow>();
            rows.add(new EMailNotificationRow(MessageUtils.getMessage(locale, "bp.notification.process"), process.getTitle()));
            rows.add(new EMailNotificationRow(MessageUtils.getMessage(locale, "bp.notification.type"),
                    MessageUtils.getMessage(locale, "bp.notification.type." + notificationType)));
            rows.add(new EMailNotificationRow(MessageUtils.getMessage(locale, "bp.notification.users"), involvedUsers));
            // The subject carries the process title, unlike the activity path, which uses the
            // fixed bp.notification.title message.
            String mailSubject = MessageUtils.getMessage(locale, "bp.notification.process") + " " + process.getTitle();
            String hotlink = "bp/processes/" + process.getId();
            try
            {
                // Body is the translated template text, if any, followed by the escaped message;
                // it can be empty when neither exists.
                String text = template == null ? "" : getNotificationText(locale, notificationType, template.getTranslations());
                if (!StringUtils.isEmpty(message))
                {
                    text += "<br><br>" + org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(message);
                }
                EMail mail = new EMail(mailTo, mailSubject, text);
                // Passes locale.toString(), so a user without a usable language is mailed in the
                // English fallback ("en").
                mailService.sendNotification(mail, rows, hotlink, locale.toString(), false);
                notification.setMailSent(true);
            }
            catch (Exception ex)
            {
                logger.error("Cannot send E-Mail to " + mailTo + " subject: " + mailSubject, ex);
            }
        }
    }

    /**
     * Returns the text of the first translation whose locale and notification type both match, or
     * an empty string when the list is null or nothing matches.
     */
    private String getNotificationText(Locale locale, int notificationType, List<NotificationTemplateTranslation> translations)
    {
        String text = "";
        if (translations != null)
        {
            for (NotificationTemplateTranslation translation : translations)
            {
                // Compared case-insensitively against locale.toString(). Example: a user language
                // "DE" becomes "de" and matches a translation stored as "de", but not one stored
                // as "de_DE".
                boolean foundLocale = locale.toString().toLowerCase().equals(translation.getLocale().toLowerCase());
                boolean foundType = translation.getNotificationType() != null && (notificationType == translation.getNotificationType());
                if (foundLocale && foundType)
                {
                    text = translation.getText();
                    break;
                }
            }
        }
        return text;
    }

}
