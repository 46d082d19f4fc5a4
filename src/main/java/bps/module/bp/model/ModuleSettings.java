package bps.module.bp.model;

import javax.validation.constraints.Pattern;

/**
 * Settings for bp module
 *
 */
public class ModuleSettings {

    /**
     * Id of the template used for manual notifications; null means none is configured.
     */
    private Long manualNotificationTemplateId;

    /**
     * time after which manual notification should become alert. Time is presented as hours:minutes
     * Values like 1:15 can be valid
     */
    @Pattern(regexp = "^|(\\d+?:\\d+?)$")
    private String notificationBecomesAlertAfterMinutes;

    public Long getManualNotificationTemplateId() {
        return manualNotificationTemplateId;
    }

    public void setManualNotificationTemplateId(Long manualNotificationTemplateId) {
        this.manualNotificationTemplateId = manualNotificationTemplateId;
    }

    public String getNotificationBecomesAlertAfterMinutes() {
        return notificationBecomesAlertAfterMinutes;
    }

    public void setNotificationBecomesAlertAfterMinutes(String notificationBecomesAlertAfterMinutes) {
        this.notificationBecomesAlertAfterMinutes = notificationBecomesAlertAfterMinutes;
    }
}
