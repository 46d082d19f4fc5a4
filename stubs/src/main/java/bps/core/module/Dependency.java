package bps.core.module;

/**
 * Stand-in for the host platform: a module another module needs, at least at this version.
 */
public class Dependency {

    private final String moduleId;
    private final String version;

    public Dependency(String moduleId, String version) {
        this.moduleId = moduleId;
        this.version = version;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getVersion() {
        return version;
    }
}
