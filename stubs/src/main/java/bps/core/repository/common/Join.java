package bps.core.repository.common;

/**
 * Stand-in for the host platform: a left join of an association under an alias.
 */
public class Join {

    private final String path;
    private final String alias;

    private Join(String path, String alias) {
        this.path = path;
        this.alias = alias;
    }

    public static Join joinLeft(String path, String alias) {
        return new Join(path, alias);
    }

    public String getPath() {
        return path;
    }

    public String getAlias() {
        return alias;
    }
}
