/*
 * Spring service that keeps the BP module settings in SettingsRepository under two keys from
 * Settings. getSettings and saveSettings copy both values between the repository and a
 * ModuleSettings object. getManualNotificationTemplate resolves the stored id through
 * NotificationTemplateService. getNotificationBecomesAlertAfterMinutes converts the stored text
 * time into minutes.
 */
package bps.module.bp.service;

import bps.core.util.StringUtils;
import bps.module.admin.model.NotificationTemplate;
import bps.module.admin.repository.SettingsRepository;
import bps.module.admin.service.NotificationTemplateService;
import bps.module.bp.constatnts.Settings;
import bps.module.bp.model.ModuleSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BPSettingsServiceImpl implements BPSettingsService {

    @Autowired
    private SettingsRepository settingsRepository;
    @Autowired
    private NotificationTemplateService notificationTemplateService;

    private static Logger LOG = LoggerFactory.getLogger(BPSettingsServiceImpl.class);

    @Override
    public ModuleSettings getSettings() {
        ModuleSettings settings = new ModuleSettings();
        settings.setManualNotificationTemplateId(settingsRepository.getLong(Settings.BP_MANUAL_NOTIFICATION_TEMPLATE_ID));
        settings.setNotificationBecomesAlertAfterMinutes(settingsRepository.getString(Settings.BP_NOTIFICATION_BECOMES_ALERT_AFTER_MINUTES));
        return settings;
    }

    @Override
    public void saveSettings(ModuleSettings settings) {
        settingsRepository.setLong(Settings.BP_MANUAL_NOTIFICATION_TEMPLATE_ID, settings.getManualNotificationTemplateId());
        settingsRepository.setString(Settings.BP_NOTIFICATION_BECOMES_ALERT_AFTER_MINUTES, settings.getNotificationBecomesAlertAfterMinutes());
    }


    @Override
    public NotificationTemplate getManualNotificationTemplate() {
        Long templateId = settingsRepository.getLong(Settings.BP_MANUAL_NOTIFICATION_TEMPLATE_ID);
        // With no stored id the template service is not called and null is returned.
        return templateId!=null ? notificationTemplateService.getTemplate(templateId) : null;
    }

    @Override
    public Integer getNotificationBecomesAlertAfterMinutes() {
        // The value is read as hours and minutes separated by a colon, so "1:30" gives 1*60+30 =
        // 90. Parts after the second are ignored, so "1:30:00" also gives 90.
        String time = settingsRepository.getString(Settings.BP_NOTIFICATION_BECOMES_ALERT_AFTER_MINUTES);
        if (!StringUtils.isEmpty(time)) {
            try {
                String[] hoursMinutes = time.split(":");
                int h = Integer.parseInt(hoursMinutes[0]);
                int m = Integer.parseInt(hoursMinutes[1]);

                return h*60+m;
            } catch (Exception ex) {
                LOG.error("Error occurred while parsing a string time value to int.", ex);
                return null;
            }
        }
        return null;
    }
}
