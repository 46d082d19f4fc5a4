/*
 * Describes the module's tile in the activity center: its id, its localized title and the content
 * URL that ActivityCenterTasksController serves. The tile is offered to every user without a
 * rights check.
 */
package bps.module.bp.component;

import bps.core.module.DefaultActiveTasksProvider;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.bp.ProcessesModule;

import org.springframework.stereotype.Component;

@Component
public class ActivityCenterTasksProvider extends DefaultActiveTasksProvider {

    @Override
    public String getModuleId() {
        return ProcessesModule.id;
    }

    @Override
    public String getModuleTitle() {
        return MessageUtils.getMessage("bp.title");
    }

    @Override
    public String getModuleContentUrl() {
        return "/bp/myActivityCenterProcesses";
    }

    @Override
    public boolean isModuleAvailableForUser(User user) {
        return true;
    }

}
