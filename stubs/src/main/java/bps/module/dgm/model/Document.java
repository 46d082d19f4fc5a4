package bps.module.dgm.model;

import bps.module.dgm.model.table.DocumentTable;

/**
 * Stand-in for the host platform: a document to generate, made of a title, an optional header
 * text, one table and an optional footer text. The setters return the document, so calls chain.
 */
public class Document {

    private String title;

    private DocumentText header;

    private DocumentText footer;

    private DocumentTable table;

    public Document() {
    }

    public String getTitle() {
        return title;
    }

    public Document setTitle(String title) {
        this.title = title;
        return this;
    }

    public DocumentText getHeader() {
        return header;
    }

    public Document setHeader(DocumentText header) {
        this.header = header;
        return this;
    }

    public DocumentText getFooter() {
        return footer;
    }

    public Document setFooter(DocumentText footer) {
        this.footer = footer;
        return this;
    }

    public DocumentTable getTable() {
        return table;
    }

    public Document setTable(DocumentTable table) {
        this.table = table;
        return this;
    }
}
