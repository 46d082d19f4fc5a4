package bps.module.admin.repository;

import bps.core.repository.Table;
import bps.module.admin.model.User;
import bps.module.admin.repository.filter.UsersFilter;

/**
 * Stand-in for the host platform: the platform's users.
 */
public interface UsersRepository {

    User get(Long id);

    /**
     * The user with this login, ignoring case, or null.
     */
    User findByLogin(String login);

    void disableUser(Long userId);

    /**
     * Fills and returns the given table; order "name" sorts by last and first name.
     */
    Table<User> list(UsersFilter filter, Table<User> table);
}
