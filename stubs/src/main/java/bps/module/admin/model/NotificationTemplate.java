package bps.module.admin.model;

import bps.core.model.DBPermanentEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: when and with which texts the users of an activity are
 * notified. A null time switches that kind of notification off.
 */
@Entity
@Table(name = "bps_NotificationTemplates")
public class NotificationTemplate extends DBPermanentEntity {

    private String title;
    /**
     * Whether notifications of this template are also mailed.
     */
    private boolean sendEmail;
    private Integer notificationPeriodMinutes;
    private Integer firstNotificationTimeMinutes;
    private Integer beforeDeadlineTimeMinutes;
    private Integer leaderEscalationTimeMinutes;
    private Integer delayNotificationPeriodMinutes;

    @OneToMany(mappedBy = "template", cascade = CascadeType.ALL)
    private List<NotificationTemplateTranslation> translations;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    public Integer getNotificationPeriodMinutes() {
        return notificationPeriodMinutes;
    }

    public void setNotificationPeriodMinutes(Integer notificationPeriodMinutes) {
        this.notificationPeriodMinutes = notificationPeriodMinutes;
    }

    public Integer getFirstNotificationTimeMinutes() {
        return firstNotificationTimeMinutes;
    }

    public void setFirstNotificationTimeMinutes(Integer firstNotificationTimeMinutes) {
        this.firstNotificationTimeMinutes = firstNotificationTimeMinutes;
    }

    public Integer getBeforeDeadlineTimeMinutes() {
        return beforeDeadlineTimeMinutes;
    }

    public void setBeforeDeadlineTimeMinutes(Integer beforeDeadlineTimeMinutes) {
        this.beforeDeadlineTimeMinutes = beforeDeadlineTimeMinutes;
    }

    public Integer getLeaderEscalationTimeMinutes() {
        return leaderEscalationTimeMinutes;
    }

    public void setLeaderEscalationTimeMinutes(Integer leaderEscalationTimeMinutes) {
        this.leaderEscalationTimeMinutes = leaderEscalationTimeMinutes;
    }

    public Integer getDelayNotificationPeriodMinutes() {
        return delayNotificationPeriodMinutes;
    }

    public void setDelayNotificationPeriodMinutes(Integer delayNotificationPeriodMinutes) {
        this.delayNotificationPeriodMinutes = delayNotificationPeriodMinutes;
    }

    public List<NotificationTemplateTranslation> getTranslations() {
        return translations;
    }

    public void setTranslations(List<NotificationTemplateTranslation> translations) {
        this.translations = translations;
    }
}
