package bps.module.dgm.model;

/**
 * Stand-in for the host platform: a paragraph of plain text in a generated document.
 */
public class DocumentText {

    private String text;

    public DocumentText() {
    }

    public String getText() {
        return text;
    }

    public DocumentText setText(String text) {
        this.text = text;
        return this;
    }
}
