package bps.core.util;

/**
 * Stand-in for the host platform: an entry of the main menu. A null url makes a group header;
 * parentId names the header an entry sits under.
 */
public class MenuItem {

    private final String id;
    private final String titleKey;
    private final String url;
    private final String[] activeUrls;
    private final String parentId;
    private final String iconCss;

    public MenuItem(String id, String titleKey, String url, String[] activeUrls) {
        this(id, titleKey, url, activeUrls, null, null);
    }

    public MenuItem(String id, String titleKey, String url, String[] activeUrls, String parentId, String iconCss) {
        this.id = id;
        this.titleKey = titleKey;
        this.url = url;
        this.activeUrls = activeUrls;
        this.parentId = parentId;
        this.iconCss = iconCss;
    }

    public String getId() {
        return id;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getUrl() {
        return url;
    }

    public String[] getActiveUrls() {
        return activeUrls;
    }

    public String getParentId() {
        return parentId;
    }

    public String getIconCss() {
        return iconCss;
    }
}
