package bps.module.admin.service;

import bps.core.util.EMailNotificationRow;
import bps.module.admin.model.EMail;

import java.util.List;

/**
 * Stand-in for the host platform: outgoing mail.
 */
public interface EMailService {

    void sendMail(EMail mail) throws Exception;

    /**
     * A notification mail: its text, a table of the rows and a link into the platform, marked urgent
     * when highPriority.
     */
    void sendNotification(EMail mail, List<EMailNotificationRow> rows, String link, String lang, boolean highPriority)
            throws Exception;
}
