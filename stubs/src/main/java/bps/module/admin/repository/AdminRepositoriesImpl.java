package bps.module.admin.repository;

import bps.core.repository.Table;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.EventLogRecord;
import bps.module.admin.model.Setting;
import bps.module.admin.model.User;
import bps.module.admin.repository.filter.UsersFilter;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host platform: the admin module's repositories over JPA.
 */
@Repository
@Transactional
public class AdminRepositoriesImpl implements BPSFileRepository, EventLogRepository, SettingsRepository, UsersRepository {

    @Autowired
    private EntityManager em;

    @Override
    public BPSFile findByGuid(String guid) {
        List<BPSFile> files = em.createQuery("select f from " + BPSFile.class.getName() + " f where f.guid = :guid",
                BPSFile.class).setParameter("guid", guid).getResultList();
        if (files.isEmpty()) {
            return null;
        }
        Hibernate.initialize(files.get(0).getContent());
        return files.get(0);
    }

    @Override
    public void save(EventLogRecord record, User user) {
        record.setUser(user);
        em.persist(record);
    }

    @Override
    public Long getLong(String key) {
        String value = getString(key);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    @Override
    public String getString(String key) {
        Setting setting = setting(key);
        return setting == null ? null : setting.getValue();
    }

    @Override
    public void setLong(String key, Long value) {
        setString(key, value == null ? null : value.toString());
    }

    @Override
    public void setString(String key, String value) {
        Setting setting = setting(key);
        if (setting == null) {
            setting = new Setting();
            setting.setKey(key);
            em.persist(setting);
        }
        setting.setValue(value);
    }

    private Setting setting(String key) {
        List<Setting> settings = em.createQuery("select s from " + Setting.class.getName() + " s where s.key = :key",
                Setting.class).setParameter("key", key).getResultList();
        return settings.isEmpty() ? null : settings.get(0);
    }

    @Override
    public User get(Long id) {
        return em.find(User.class, id);
    }

    @Override
    public User findByLogin(String login) {
        List<User> users = em.createQuery("select u from " + User.class.getName()
                + " u where lower(u.login) = lower(:login) and u.deleted = false", User.class)
                .setParameter("login", login).getResultList();
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public void disableUser(Long userId) {
        em.find(User.class, userId).setDisabled(true);
    }

    @Override
    public Table<User> list(UsersFilter filter, Table<User> table) {
        boolean hint = filter.getNameHint() != null && !filter.getNameHint().isEmpty();
        String where = " from " + User.class.getName() + " u where u.deleted = false and u.disabled = false"
                + (hint ? " and lower(concat(u.firstName, ' ', u.lastName, ' ', u.login)) like :hint" : "");
        String direction = table.isAsc() ? " asc" : " desc";
        String order = "name".equals(table.getOrder()) || table.getOrder() == null
                ? "u.lastName" + direction + ", u.firstName" + direction : "u." + table.getOrder() + direction;
        TypedQuery<Long> count = em.createQuery("select count(u)" + where, Long.class);
        TypedQuery<User> q = em.createQuery("select u" + where + " order by " + order, User.class);
        if (hint) {
            count.setParameter("hint", "%" + filter.getNameHint().toLowerCase() + "%");
            q.setParameter("hint", "%" + filter.getNameHint().toLowerCase() + "%");
        }
        if (table.getSize() > 0) {
            q.setFirstResult((Math.max(1, table.getPage()) - 1) * table.getSize()).setMaxResults(table.getSize());
        }
        table.setTotal(count.getSingleResult());
        table.setItems(q.getResultList());
        return table;
    }
}
