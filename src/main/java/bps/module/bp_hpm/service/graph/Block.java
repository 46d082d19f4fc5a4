package bps.module.bp_hpm.service.graph;

import bps.module.bp_hpm.model.HPMActivityTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An activity template drawn in the graph, in the lanes of those who may perform it. Its status
 * is that of the latest activity of the block, null when the process has not reached it.
 */
public class Block {

    private String code;
    private int row;
    private int col;
    /**
     * This is null until set. The setter takes an int, so once set it cannot go back to null.
     */
    private Integer status;
    private HPMActivityTemplate activityTemplate;
    /**
     * Lane has no equals, so a set keeps each lane object once. The set keeps lanes in the order
     * they were added.
     */
    private final Collection<Lane> lanes = new LinkedHashSet<>();
    /**
     * Links keep the order they were added, and duplicates are kept.
     */
    private final List<Link> links = new ArrayList<>();

    /**
     * code names the target block and action is the label of the arrow.
     */
    public void addLink(String code, String action) {
        links.add(new Link(code, action));
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public HPMActivityTemplate getActivityTemplate() {
        return activityTemplate;
    }

    public void setActivityTemplate(HPMActivityTemplate activityTemplate) {
        this.activityTemplate = activityTemplate;
    }

    public Collection<Lane> getLanes() {
        return lanes;
    }

    public List<Link> getLinks() {
        return links;
    }
}
