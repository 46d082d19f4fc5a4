package bps.core.module;

import bps.module.admin.model.User;

/**
 * Stand-in for the host platform: a block of the activity center on the home page, whose
 * content the platform loads from getModuleContentUrl.
 */
public abstract class DefaultActiveTasksProvider {

    public abstract String getModuleId();

    public abstract String getModuleTitle();

    public abstract String getModuleContentUrl();

    public abstract boolean isModuleAvailableForUser(User user);
}
