package bps.module.bp_hpm.service.graph;

/**
 * A column of the graph: a position, a user, a variable, a leader level or the owner. Lanes are
 * told apart by identity.
 */
public class Lane {

    private String title;
    private String code;
    /**
     * The index of this lane's column. Two lanes with equal codes are still different keys in sets
     * and maps.
     */
    private int column;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
