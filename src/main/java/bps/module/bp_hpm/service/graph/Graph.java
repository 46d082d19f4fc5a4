package bps.module.bp_hpm.service.graph;

import java.util.List;

/**
 * The process graph: its lanes as columns, its rows with one slot per lane (null for an empty
 * cell) and all its blocks.
 */
public class Graph {

    private List<Lane> lanes;
    /**
     * Each inner list has one slot per lane and null for an empty cell. blocks lists every block
     * without the gaps.
     */
    private List<List<Block>> rows;
    private List<Block> blocks;

    public List<Lane> getLanes() {
        return lanes;
    }

    public void setLanes(List<Lane> lanes) {
        this.lanes = lanes;
    }

    public List<List<Block>> getRows() {
        return rows;
    }

    public void setRows(List<List<Block>> rows) {
        this.rows = rows;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }
}
