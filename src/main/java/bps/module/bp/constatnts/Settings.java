/*
 * Keys for the module's settings: the manual notification template id and the minutes after which
 * a notification becomes an alert.
 */
package bps.module.bp.constatnts;

public final class Settings {

    private Settings() {
    }

    public static final String BP_MANUAL_NOTIFICATION_TEMPLATE_ID = "BP_MANUAL_NOTIFICATION_TEMPLATE_ID";
    public static final String BP_NOTIFICATION_BECOMES_ALERT_AFTER_MINUTES = "BP_NOTIFICATION_BECOMES_ALERT_AFTER_MINUTES";



}
