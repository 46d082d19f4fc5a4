package bps.module.admin.repository.filter;

/**
 * Stand-in for the host platform: users whose name or login contains the hint; deleted and
 * disabled users are left out.
 */
public class UsersFilter {

    private String nameHint;

    public String getNameHint() {
        return nameHint;
    }

    public void setNameHint(String nameHint) {
        this.nameHint = nameHint;
    }
}
