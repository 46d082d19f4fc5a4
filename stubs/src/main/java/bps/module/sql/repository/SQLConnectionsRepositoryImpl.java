package bps.module.sql.repository;

import bps.module.sql.model.SQLConnection;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host platform: reads SQL connections through the shared EntityManager.
 */
@Repository
public class SQLConnectionsRepositoryImpl implements SQLConnectionsRepository {

    @Autowired
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    public SQLConnection get(Long id) {
        if (id == null) {
            return null;
        }
        return entityManager.find(SQLConnection.class, id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SQLConnection> all() {
        return entityManager.createQuery("select c from " + SQLConnection.class.getName() + " c order by c.name, c.id", SQLConnection.class)
                .getResultList();
    }
}
