package bps.core.repository;

import bps.core.model.ChangeLoggable;
import bps.core.model.DBEntity;
import bps.core.model.DBPermanentEntity;
import bps.core.repository.common.Filter;
import bps.core.repository.common.QueryBuilder;
import bps.module.admin.model.ChangeLogRecord;
import bps.module.admin.model.User;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.Hibernate;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host platform: the generic repository over JPA. Each call runs in the
 * caller's transaction, or in one of its own, so the paths it loads stay readable afterwards.
 */
@Repository
@Transactional(readOnly = true)
public class CommonRepositoryImpl implements CommonRepository {

    @Autowired
    private EntityManager em;

    @Override
    public <T> T get(Class<T> type, Long id) {
        return id == null ? null : em.find(type, id);
    }

    @Override
    public <T> T getStateful(Class<T> type, Long id, String... paths) {
        T entity = get(type, id);
        initialize(entity, paths);
        return entity;
    }

    @Override
    public <T> T find(Class<T> type, Filter filter) {
        List<T> result = query(type, filter, null, true, 0, 1);
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public <T> List<T> all(Class<T> type) {
        return all(type, new Filter());
    }

    @Override
    public <T> List<T> all(Class<T> type, Filter filter) {
        return query(type, filter, null, true, 0, 0);
    }

    @Override
    public <T> List<T> all(Class<T> type, Filter filter, String orderProperty, boolean asc) {
        return query(type, filter, orderProperty, asc, 0, 0);
    }

    @Override
    public <T> void list(Class<T> type, Table<T> table, Filter filter, String... paths) {
        QueryBuilder qb = new QueryBuilder(em.getMetamodel(), type, filter);
        Query count = em.createQuery("select count(distinct " + qb.getAlias() + ")" + qb.fromWhere());
        qb.apply(count);
        table.setTotal((Long) count.getSingleResult());
        int page = Math.max(1, table.getPage());
        List<T> items = query(type, filter, table.getOrder(), table.isAsc(), (page - 1) * Math.max(table.getSize(), 0),
                table.getSize());
        for (T item : items) {
            initialize(item, paths);
        }
        table.setItems(items);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List customizedQuery(String select, String extra, Class<?> root, Filter filter, String orderBy,
            boolean distinct, Integer first, Integer max) {
        QueryBuilder qb = new QueryBuilder(em.getMetamodel(), root, filter);
        String s = select.trim();
        if (distinct && !s.toLowerCase().startsWith("select distinct")) {
            s = "select distinct " + s.substring("select".length());
        }
        Query q = em.createQuery(s + qb.fromWhere() + " " + (extra == null ? "" : extra)
                + (orderBy == null ? "" : " order by " + orderBy));
        qb.apply(q);
        if (first != null) {
            q.setFirstResult(first);
        }
        if (max != null) {
            q.setMaxResults(max);
        }
        return q.getResultList();
    }

    @Override
    @Transactional
    public <T> T save(T entity, User user) {
        DBEntity e = (DBEntity) entity;
        DBEntity old = null;
        if (e.getId() == null) {
            em.persist(entity);
        } else if (!em.contains(entity)) {
            old = storedState(e);
            entity = em.merge(entity);
        } else {
            old = storedState(e);
        }
        if (entity instanceof ChangeLoggable) {
            log(((ChangeLoggable) entity).getChanges(old), (DBEntity) entity, user);
        }
        return entity;
    }

    @Override
    @Transactional
    public void delete(Class<?> type, Long id, User user) {
        Object entity = get(type, id);
        if (entity == null) {
            return;
        }
        if (entity instanceof ChangeLoggable) {
            log(((ChangeLoggable) entity).getChanges(storedState((DBEntity) entity)), (DBEntity) entity, user);
        }
        if (entity instanceof DBPermanentEntity) {
            ((DBPermanentEntity) entity).setDeleted(true);
        } else {
            em.remove(entity);
        }
    }

    private <T> List<T> query(Class<T> type, Filter filter, String order, boolean asc, int first, int max) {
        QueryBuilder qb = new QueryBuilder(em.getMetamodel(), type, filter);
        String alias = qb.getAlias();
        String jpql = "select distinct " + alias + qb.fromWhere();
        if (order != null && !order.isEmpty()) {
            jpql += " order by " + qb.path(order) + (asc ? " asc" : " desc");
        }
        TypedQuery<T> q = em.createQuery(jpql, type);
        qb.apply(q);
        if (first > 0) {
            q.setFirstResult(first);
        }
        if (max > 0) {
            q.setMaxResults(max);
        }
        return q.getResultList();
    }

    /**
     * The state of the row as stored, read apart from the current persistence context.
     */
    private DBEntity storedState(DBEntity entity) {
        EntityManager fresh = em.getEntityManagerFactory().createEntityManager();
        try {
            return (DBEntity) fresh.find(Hibernate.getClass(entity), entity.getId());
        } finally {
            fresh.close();
        }
    }

    private void log(ChangeLogRecord record, DBEntity entity, User user) {
        record.setEntityId(entity.getId());
        record.setUser(user);
        record.setDate(new Date());
        em.persist(record);
    }

    /**
     * Loads each dotted path, walking into every element of a collection on the way.
     */
    static void initialize(Object entity, String... paths) {
        if (entity == null || paths == null) {
            return;
        }
        for (String path : paths) {
            initializePath(entity, path);
        }
    }

    private static void initializePath(Object o, String path) {
        if (o == null) {
            return;
        }
        Hibernate.initialize(o);
        if (o instanceof Collection) {
            for (Object element : (Collection<?>) o) {
                initializePath(element, path);
            }
            return;
        }
        int dot = path.indexOf('.');
        Object value = new BeanWrapperImpl(o).getPropertyValue(dot < 0 ? path : path.substring(0, dot));
        Hibernate.initialize(value);
        if (dot >= 0) {
            initializePath(value, path.substring(dot + 1));
        }
    }
}
