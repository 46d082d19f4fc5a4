package bps.module.bp_hpm.service.graph;

/**
 * An arrow from a block to the block of the given code, labelled with the action that leads there.
 */
public class Link {

    /**
     * Both fields are fixed at construction.
     */
    private final String code;
    private final String action;

    public Link(String code, String action) {
        this.code = code;
        this.action = action;
    }

    public String getCode() {
        return code;
    }

    public String getAction() {
        return action;
    }
}
