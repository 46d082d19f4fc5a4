package bps.module.admin.service;

import bps.core.util.IdLabel;
import bps.module.admin.model.NotificationTemplate;

import java.util.List;

/**
 * Stand-in for the host platform: notification templates.
 */
public interface NotificationTemplateService {

    NotificationTemplate getTemplate(Long id);

    /**
     * Whether notifications of the template are mailed.
     */
    boolean canSendEmailNotification(NotificationTemplate template);

    /**
     * Id and title of each template that is not deleted and whose title contains the hint; a null
     * hint gives all.
     */
    List<IdLabel> getNotificationTemplateTitleLabels(String titleHint);
}
