package bps.module.dgm.model.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: the table of a generated document, one header row and a
 * mutable list of body rows.
 */
public class DocumentTable {

    private DocumentTableHeaderRow header;

    private List<DocumentTableBodyRow> body = new ArrayList<>();

    public DocumentTable() {
    }

    public DocumentTableHeaderRow getHeader() {
        return header;
    }

    public DocumentTable setHeader(DocumentTableHeaderRow header) {
        this.header = header;
        return this;
    }

    /**
     * The body rows; the list is the one given to setBody, so rows added to it belong to the table.
     */
    public List<DocumentTableBodyRow> getBody() {
        return body;
    }

    public DocumentTable setBody(List<DocumentTableBodyRow> body) {
        this.body = body;
        return this;
    }
}
