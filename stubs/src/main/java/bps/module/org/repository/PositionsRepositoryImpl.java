package bps.module.org.repository;

import bps.module.org.model.Position;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host platform: positions by code over JPA; deleted positions are not found.
 */
@Repository
@Transactional(readOnly = true)
public class PositionsRepositoryImpl implements PositionsRepository {

    @Autowired
    private EntityManager em;

    @Override
    public Position findByCode(String code) {
        return first(em.createQuery("select p from " + Position.class.getName()
                + " p where lower(p.code) = lower(:code) and p.deleted = false order by p.id", Position.class)
                .setParameter("code", code).getResultList());
    }

    @Override
    public Position findByCodeAndType(String code, int type) {
        return first(em.createQuery("select p from " + Position.class.getName()
                + " p where lower(p.code) = lower(:code) and p.level = :level and p.deleted = false order by p.id",
                Position.class).setParameter("code", code).setParameter("level", type).getResultList());
    }

    private static Position first(List<Position> positions) {
        return positions.isEmpty() ? null : positions.get(0);
    }
}
