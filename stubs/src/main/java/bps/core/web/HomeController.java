package bps.core.web;

import bps.core.module.DefaultActiveTasksProvider;
import bps.core.module.Module;
import bps.core.module.ModuleRegistry;
import bps.core.util.MenuItem;
import bps.module.admin.model.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Stand-in for the host platform's home page: the signed-in user's menu from every module, each
 * entry under the group header its parent id names, and the activity-center blocks.
 */
@Controller
public class HomeController {

    @Autowired
    private ModuleRegistry moduleRegistry;
    @Autowired(required = false)
    private List<DefaultActiveTasksProvider> providers = new ArrayList<>();

    @RequestMapping("/")
    public String home(User user, Model model) {
        model.addAttribute("menu", menu(user));
        List<DefaultActiveTasksProvider> available = new ArrayList<>();
        for (DefaultActiveTasksProvider provider : providers) {
            if (provider.isModuleAvailableForUser(user)) {
                available.add(provider);
            }
        }
        model.addAttribute("providers", available);
        return "home";
    }

    /**
     * Each top entry with the entries under it, in the order the modules give them.
     */
    public Map<MenuItem, List<MenuItem>> menu(User user) {
        List<MenuItem> items = new ArrayList<>();
        for (Module module : moduleRegistry.getModules()) {
            items.addAll(module.getMenu(user));
        }
        Map<String, MenuItem> byId = new LinkedHashMap<>();
        for (MenuItem item : items) {
            byId.putIfAbsent(item.getId(), item);
        }
        Map<MenuItem, List<MenuItem>> menu = new LinkedHashMap<>();
        for (MenuItem item : items) {
            MenuItem parent = item.getParentId() == null ? null : byId.get(item.getParentId());
            if (parent == null) {
                menu.putIfAbsent(item, new ArrayList<>());
            } else {
                menu.computeIfAbsent(parent, p -> new ArrayList<>()).add(item);
            }
        }
        return menu;
    }
}
