package bps.module.sap.repository;

import bps.module.sap.model.SAPServer;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host platform: reads SAP servers through the shared EntityManager.
 */
@Repository
public class SAPServersRepositoryImpl implements SAPServersRepository {

    @Autowired
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    public SAPServer getDefaultServer() {
        List<SAPServer> servers = entityManager
                .createQuery("select s from " + SAPServer.class.getName() + " s where s.defaultServer = true order by s.id", SAPServer.class)
                .setMaxResults(1)
                .getResultList();
        return servers.isEmpty() ? null : servers.get(0);
    }
}
