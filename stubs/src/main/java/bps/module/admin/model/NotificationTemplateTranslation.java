package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: the text of one kind of notification in one language.
 */
@Entity
@Table(name = "bps_NotificationTemplateTexts")
public class NotificationTemplateTranslation extends DBEntity {

    @ManyToOne
    private NotificationTemplate template;
    private String locale;
    private Integer notificationType;
    @Column(length = 8000)
    private String text;

    public NotificationTemplate getTemplate() {
        return template;
    }

    public void setTemplate(NotificationTemplate template) {
        this.template = template;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Integer getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(Integer notificationType) {
        this.notificationType = notificationType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
