/*
 * Describes the "bp_hpm_sap_user" module at version "001.000": it declares its dependencies, has
 * no menu entries or rights, and does nothing on start or close.
 */
package bps.module.bp_hpm_sap_user;

import bps.core.module.Dependency;
import bps.core.module.Module;
import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Module that creates SAP users from HPM.
 * 
 */
public class HPMSAPUserModule implements Module {

    public static final String id = "bp_hpm_sap_user";

    public HPMSAPUserModule() {
    }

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
        // Returns null for the rights, whereas getMenu returns an empty list.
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
        return new ArrayList<>();

    }

    @Override
    public List<Dependency> getDependencies() {
        // Builds a new list on each call with three dependencies, each pinned to "001.000".
        List<Dependency> dependencies = new ArrayList<>();

        dependencies.add(new Dependency("bp", "001.000"));
        dependencies.add(new Dependency("bp_hpm", "001.000"));
        dependencies.add(new Dependency("sap", "001.000"));

        return dependencies;
    }
}
