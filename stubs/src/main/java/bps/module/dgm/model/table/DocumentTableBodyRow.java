package bps.module.dgm.model.table;

import bps.module.dgm.model.table.cell.DocumentTableCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: a row of a document table, its cells in column order.
 */
public class DocumentTableBodyRow {

    private final List<DocumentTableCell> cells = new ArrayList<>();

    public DocumentTableBodyRow() {
    }

    public List<DocumentTableCell> getCells() {
        return cells;
    }

    public DocumentTableBodyRow addCell(DocumentTableCell cell) {
        cells.add(cell);
        return this;
    }
}
