/*
 * Registers the business-process module with the core: its id, version, the three rights it
 * defines, the modules it depends on and a menu that grows with the user's rights. On start it
 * adds the notification timer listener to the core and recalculates pending notification statuses
 * once. On close it removes that same listener, so onStart and onClose belong together as a pair.
 */
package bps.module.bp;

import bps.core.component.BPS;
import bps.core.module.Dependency;
import bps.core.module.Module;
import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;
import bps.module.bp.component.ProcessNotificator;
import bps.module.bp.service.ProcessNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ProcessesModule implements Module {

    /**
     * The module id "bp". ActivityCenterTasksProvider returns it as well, and the root menu item
     * uses the same string as its id, which the sub-items name as their parent.
     */
    public static final String id = "bp";

    public static final String PROCESSES_ADMIN = "PROCESSES_ADMIN";
    public static final String PROCESSES_TEMPLATE_EDITOR = "PROCESSES_TEMPLATE_EDITOR";
    public static final String REPORTING = "REPORTING";

    @Autowired private BPS bps;
    @Autowired private ProcessNotificator notificator;
    @Autowired private ProcessNotificationService notificationService;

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
        List<Right> rights = new ArrayList<>();
        rights.add(new Right(PROCESSES_ADMIN));
        rights.add(new Right(PROCESSES_TEMPLATE_EDITOR));
        rights.add(new Right(REPORTING));
        return rights;
    }

    @Override
    public void onStart() {
        // The status calculation also runs here, so statuses are computed at start without waiting
        // for a timer call.
        bps.addTimerListener(notificator);
        notificationService.calculatePendingProcessesNotificationStatus();
    }

    @Override
    public void onClose() {
        bps.removeTimerListener(notificator);
    }

    @Override
    public List<MenuItem> getMenu(User user) {
        List<MenuItem> result = new ArrayList<>();
        result.add(new MenuItem("bp", "bp.menu.main", null, null, null, "fa fa-sitemap"));
        result.add(new MenuItem("bpArchive", "bp.menu.archive", "bp/archive", new String[]{"bp/archive"}, "bp", "fa fa-archive"));
        result.add(new MenuItem("bpProcesses", "bp.menu.processes", "bp/processes", new String[]{"bp/processes"}, "bp", "fa fa-cogs"));
        // Templates need either the admin or the template-editor right, while settings below need
        // admin alone.
        if (user.hasAtLeastRight(PROCESSES_ADMIN, PROCESSES_TEMPLATE_EDITOR)) {
            result.add(new MenuItem("bpTemplates", "bp.menu.templates", "bp/templates", new String[]{"bp/templates"}, "bp", "fa fa-file-archive-o"));
        }
        if (user.hasRight(PROCESSES_ADMIN)) {
            result.add(new MenuItem("bp.settings", "bp.menu.settings", "bp/settings", null, "bp", "fa fa-cogs"));
        }
        if (user.hasRight(REPORTING)) {
            result.add(new MenuItem("reporting", "bp.menu.reporting", null, null, null, "fa fa-file-text-o"));
            result.add(new MenuItem("reporting.kpis", "bp.menu.kpis", "bp/kpis", new String[]{"bp/kpis"}, "reporting", "fa fa-pie-chart"));
        }
        return result;
    }

    @Override
    public List<Dependency> getDependencies() {
        List<Dependency> dependencies = new ArrayList<>();
        // Each dependency pairs a module id with a version string in the same format getVersion
        // returns.
        dependencies.add(new Dependency("org", "001.000"));
        dependencies.add(new Dependency("sql", "001.000"));
        dependencies.add(new Dependency("sap", "001.000"));
        return dependencies;
    }
}
