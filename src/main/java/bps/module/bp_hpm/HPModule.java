/*
 * Plugs the bp_hpm module into the host application. It reports its id and version, declares a
 * dependency on the "bp" module at "001.000", and defines no rights and no start or close work. It
 * builds each user's menu on request from that user's rights.
 */
package bps.module.bp_hpm;

import bps.core.module.Dependency;
import bps.core.module.Module;
import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;
import bps.module.bp.ProcessesModule;

import java.util.ArrayList;
import java.util.List;

public class HPModule implements Module {
  public static final String id = "bp_hpm";

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getVersion() {
    // The version string uses the same zero-padded format as the dependency declared below.
    return "001.000";
  }

  public List<Right> getRights() {
    // A new empty list is returned on each call, so the module adds no rights of its own.
    return new ArrayList<>();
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
    // The documents entry is shown only to users holding ADMIN_BPS or the processes admin right.
    // The user must not be null.
    if (user.hasRight("ADMIN_BPS") || user.hasRight(ProcessesModule.PROCESSES_ADMIN)) {
      // Menu ids are the module id plus a suffix, here giving "bp_hpmDocuments".
      result.add(new MenuItem(id + "Documents", "bp_hpm.menu.documents", "bp_hpm/documents",
          new String[]{"bp_hpm/documents/"}, "bp", "fa fa-files-o"));
    }
    // Every user gets the start screen entry, whatever rights they hold.
    result.add(new MenuItem(id + "StartScreen", "bp_hpm.menu.start_screen",
        "bp/bp_hpm/start_screen", new String[]{"bp/bp_hpm/start_screen"}, "bp", "fa fa-play-circle"));
    return result;
  }

  @Override
  public List<Dependency> getDependencies() {
    List<Dependency> dependencies = new ArrayList<>();
    dependencies.add(new Dependency("bp", "001.000"));
    return dependencies;
  }

}
