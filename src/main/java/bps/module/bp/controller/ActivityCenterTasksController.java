/*
 * Serves the content URL that ActivityCenterTasksProvider names. It lists the current user's
 * processes that need action, ten per page, ordered by id descending by default, and renders them
 * into the activity center view.
 */
package bps.module.bp.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.Table;
import bps.module.admin.model.User;
import bps.module.bp.model.Process;
import bps.module.bp.service.ProcessService;
import bps.module.bp.service.filter.ProcessFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/bp/myActivityCenterProcesses")
public class ActivityCenterTasksController {

    @Autowired
    private ProcessService processService;

    @RequestMapping("")
    public String list(User user, @DefaultOrder(order = "id", asc = false) Table<Process> table) {
        // The page size is set after binding, so it replaces any size the request supplied.
        table.setSize(10);
        ProcessFilter filter = new ProcessFilter();
        filter.setOnlyActionRequired(true);
        processService.list(filter, table, user.getId(), false);
        return "/bp/activity_center_processes";
    }

}
