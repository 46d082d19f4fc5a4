package bps.core.module;

import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.List;

/**
 * Stand-in for the host platform: a plug-in module, found and started by the platform.
 */
public interface Module {

    String getId();

    String getVersion();

    /**
     * May be null when the module declares no rights.
     */
    List<Right> getRights();

    void onStart();

    void onClose();

    List<MenuItem> getMenu(User user);

    List<Dependency> getDependencies();
}
