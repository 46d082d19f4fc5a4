package bps.module.dgm.model.table.cell;

/**
 * Stand-in for the host platform: a cell of a document table. Its value is text or a number
 * (Double or Long), or null for an empty cell.
 */
public class DocumentTableCell {

    private Object value;

    public DocumentTableCell() {
    }

    public Object getValue() {
        return value;
    }

    public DocumentTableCell setValue(String value) {
        this.value = value;
        return this;
    }

    public DocumentTableCell setValue(Double value) {
        this.value = value;
        return this;
    }

    public DocumentTableCell setValue(Long value) {
        this.value = value;
        return this;
    }
}
