package bps.core.util;

/**
 * Stand-in for the host platform: an option of a select list or an autocomplete answer.
 */
public class IdLabel {

    private final String id;
    private final String label;

    public IdLabel(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
