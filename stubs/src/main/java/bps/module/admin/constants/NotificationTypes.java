package bps.module.admin.constants;

/**
 * Stand-in for the host platform: the kinds of notification a notification template has texts
 * for.
 */
public final class NotificationTypes {

    private NotificationTypes() {
    }

    public static final int NOTIFICATION = 1;
    public static final int BEFORE_DEADLINE_WARNING = 2;
    public static final int DEADLINE_ALERT = 3;
    public static final int DELAY_NOTIFICATION = 4;
    public static final int ESCALATION_NOTIFICATION = 5;
}
