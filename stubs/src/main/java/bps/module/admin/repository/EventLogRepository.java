package bps.module.admin.repository;

import bps.module.admin.model.EventLogRecord;
import bps.module.admin.model.User;

/**
 * Stand-in for the host platform: the event log.
 */
public interface EventLogRepository {

    /**
     * Stores the record; a null user means the system.
     */
    void save(EventLogRecord record, User user);
}
