package bps.module.org.service;

import bps.module.admin.model.User;
import bps.module.org.model.Position;
import bps.module.org.model.UserPosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host platform: the organisation over JPA. A position is held now when it has
 * no period or today lies in its period.
 */
@Service
@Transactional(readOnly = true)
public class PositionsServiceImpl implements PositionsService {

    private static final String CURRENT = "(per is null or (per.from <= CURRENT_DATE() and per.to >= CURRENT_DATE()))"
            + " and up.position.deleted = false";

    @Autowired
    private EntityManager em;

    @Override
    public List<UserPosition> getUserPositions(Long userId) {
        return em.createQuery("select up from " + UserPosition.class.getName()
                + " up left join up.period per where up.user.id = :user and " + CURRENT
                + " order by up.primaryPosition desc, up.id", UserPosition.class)
                .setParameter("user", userId).getResultList();
    }

    @Override
    public List<User> userIsPrimaryDeputyOf(Long userId) {
        return em.createQuery("select u from " + User.class.getName() + " u where u.primaryDeputy.id = :user",
                User.class).setParameter("user", userId).getResultList();
    }

    @Override
    public List<User> getUsersWithPosition(Long positionId) {
        return em.createQuery("select distinct up.user from " + UserPosition.class.getName()
                + " up left join up.period per where up.position.id = :position and " + CURRENT, User.class)
                .setParameter("position", positionId).getResultList();
    }

    @Override
    public Collection<User> getLeadersOfUser(Long userId, int level, boolean onlyActive) {
        List<User> leaders = new ArrayList<>();
        Position position = getLeaderPositionOfUser(userId, level);
        if (position != null) {
            for (User u : getUsersWithPosition(position.getId())) {
                if (!onlyActive || (!u.isDisabled() && !u.isDeleted())) {
                    leaders.add(u);
                }
            }
        }
        return leaders;
    }

    @Override
    public Position getLeaderPositionOfUser(Long userId, int level) {
        List<UserPosition> positions = getUserPositions(userId);
        Position position = positions.isEmpty() ? null : positions.get(0).getPosition();
        for (int i = 0; i < level && position != null; i++) {
            position = position.getLeader();
        }
        return position;
    }
}
