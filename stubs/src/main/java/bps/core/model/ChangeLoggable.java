package bps.core.model;

import bps.module.admin.model.ChangeLogRecord;

/**
 * Stand-in for the host platform: an entity whose saves and deletes are recorded in the change
 * log; old is the stored state before the change, or null for a new entity.
 */
public interface ChangeLoggable {

    ChangeLogRecord getChanges(DBEntity old);
}
