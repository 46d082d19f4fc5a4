package bps.core.repository;

import bps.core.repository.common.Filter;
import bps.module.admin.model.User;

import java.util.List;

/**
 * Stand-in for the host platform: generic access to any entity.
 */
public interface CommonRepository {

    <T> T get(Class<T> type, Long id);

    /**
     * The entity with each dotted path loaded, or null for an unknown id. Inside a transaction it
     * is the managed instance; outside it stays usable along those paths.
     */
    <T> T getStateful(Class<T> type, Long id, String... paths);

    /**
     * The first match, or null.
     */
    <T> T find(Class<T> type, Filter filter);

    <T> List<T> all(Class<T> type);

    <T> List<T> all(Class<T> type, Filter filter);

    <T> List<T> all(Class<T> type, Filter filter, String orderProperty, boolean asc);

    /**
     * Fills the table with its page of matches, the total count, and the paths loaded.
     */
    <T> void list(Class<T> type, Table<T> table, Filter filter, String... paths);

    /**
     * Runs "select ... from root alias joins where ... extra order by orderBy" and returns the raw
     * rows; first and max page the result when given.
     */
    @SuppressWarnings("rawtypes")
    List customizedQuery(String select, String extra, Class<?> root, Filter filter, String orderBy, boolean distinct,
            Integer first, Integer max);

    /**
     * Persists a new entity, leaves a stored one managed, and records the change log of a
     * ChangeLoggable.
     */
    <T> T save(T entity, User user);

    /**
     * Marks a DBPermanentEntity deleted; removes any other entity.
     */
    void delete(Class<?> type, Long id, User user);
}
