/*
 * Registers the bp_hpm_cobra module with the platform. It declares its id and version, requires
 * the bp, bp_hpm and sql modules at version 001.000, and adds a settings menu entry for
 * administrators; its start and close hooks do nothing.
 */
package bps.module.bp_hpm_cobra;

import bps.core.module.Dependency;
import bps.core.module.Module;
import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;
import bps.module.bp.ProcessesModule;

import java.util.ArrayList;
import java.util.List;

public class HPMCobraModule implements Module {
    public static final String id = "bp_hpm_cobra";

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        return "001.000";
    }

    @Override
    public List<Right> getRights() {
        return null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public List<MenuItem> getMenu(User user) {
        List<MenuItem> result = new ArrayList<>();

        // Only users with the ADMIN_BPS or processes-admin right get entries, and everyone else
        // receives an empty list. The first item is a "connections" group without a link, and the
        // settings page hangs under it through that parent key.
        if (user.hasRight("ADMIN_BPS") || user.hasRight(ProcessesModule.PROCESSES_ADMIN)) {
            result.add(new MenuItem("connections", "bp_hpm_cobra.menu.connections", null, null));

            result.add(new MenuItem("bp_hpm_cobra_settings", "bp_hpm_cobra.menu.settings", "bp_hpm_cobra/settings",
                    new String[]{"bp_hpm_cobra/settings/"}, "connections", "fa fa-cubes"));
        }
        return result;
    }

    @Override
    public List<Dependency> getDependencies() {
        List<Dependency> dependencies = new ArrayList<>();

        dependencies.add(new Dependency("bp", "001.000"));
        dependencies.add(new Dependency("bp_hpm", "001.000"));
        dependencies.add(new Dependency("sql", "001.000"));

        return dependencies;
    }
}
