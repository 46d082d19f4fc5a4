package bps.module.dgm.model.table.cell;

/**
 * Stand-in for the host platform: a column caption in the header row of a document table.
 */
public class DocumentTableHeaderCell {

    private String value;

    public DocumentTableHeaderCell() {
    }

    public String getValue() {
        return value;
    }

    public DocumentTableHeaderCell setValue(String value) {
        this.value = value;
        return this;
    }
}
