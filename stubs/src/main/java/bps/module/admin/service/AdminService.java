package bps.module.admin.service;

import bps.core.util.BPException;
import bps.module.admin.model.User;

import java.util.Map;

/**
 * Stand-in for the host platform: user administration.
 */
public interface AdminService {

    /**
     * Creates the user; params may name his primary position as "defaultPosition", a one-element
     * array holding the position id.
     */
    void saveUser(User newUser, User currentUser, Map<String, Object> params) throws BPException;
}
