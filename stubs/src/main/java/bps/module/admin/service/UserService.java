package bps.module.admin.service;

import bps.module.admin.model.User;
import bps.module.admin.repository.filter.UsersFilter;

import java.util.List;

/**
 * Stand-in for the host platform: lists of users.
 */
public interface UserService {

    /**
     * All users the filter matches; order "name" sorts by last and first name.
     */
    List<User> list(UsersFilter filter, String order, boolean asc);
}
