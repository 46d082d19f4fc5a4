package bps.module.sql.repository;

import bps.module.sql.model.SQLConnection;

import java.util.List;

/**
 * Stand-in for the host platform: the stored SQL connections.
 */
public interface SQLConnectionsRepository {

    /**
     * The connection with this id, or null if there is none.
     */
    SQLConnection get(Long id);

    /**
     * Every connection, ordered by name.
     */
    List<SQLConnection> all();
}
