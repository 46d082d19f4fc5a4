package bps.module.dgm.model.table;

import bps.module.dgm.model.table.cell.DocumentTableHeaderCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: the header row of a document table, its column captions in
 * order.
 */
public class DocumentTableHeaderRow {

    private final List<DocumentTableHeaderCell> cells = new ArrayList<>();

    public DocumentTableHeaderRow() {
    }

    public List<DocumentTableHeaderCell> getCells() {
        return cells;
    }

    public DocumentTableHeaderRow addCell(DocumentTableHeaderCell cell) {
        cells.add(cell);
        return this;
    }
}
