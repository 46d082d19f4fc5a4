package bps.module.org.service;

import bps.module.admin.model.User;
import bps.module.org.model.Position;
import bps.module.org.model.UserPosition;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform: who holds which position now, and who leads whom.
 */
public interface PositionsService {

    List<UserPosition> getUserPositions(Long userId);

    /**
     * The users whose primary deputy this user is.
     */
    List<User> userIsPrimaryDeputyOf(Long userId);

    List<User> getUsersWithPosition(Long positionId);

    /**
     * The users holding the leader position level steps above the user's primary position; with
     * onlyActive, disabled and deleted users are left out.
     */
    Collection<User> getLeadersOfUser(Long userId, int level, boolean onlyActive);

    /**
     * The position level steps above the user's primary position, or null.
     */
    Position getLeaderPositionOfUser(Long userId, int level);
}
