package bps.module.admin.service;

import bps.module.admin.model.User;

/**
 * Stand-in for the host platform: in-app notifications.
 */
public interface NotificationService {

    void addNotification(User user, String text, String link);
}
