/*
 * Reads and stores BP module settings, and derives the manual notification template and the alert
 * delay from them.
 */
package bps.module.bp.service;

import bps.module.admin.model.NotificationTemplate;
import bps.module.bp.model.ModuleSettings;

public interface BPSettingsService {

    ModuleSettings getSettings();
    void saveSettings(ModuleSettings settings);

    NotificationTemplate getManualNotificationTemplate();

    /** vrati cas jako int v minutach */
    Integer getNotificationBecomesAlertAfterMinutes();

}
