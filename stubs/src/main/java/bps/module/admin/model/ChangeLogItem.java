package bps.module.admin.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Stand-in for the host platform: one changed field of a change log record.
 */
@Embeddable
public class ChangeLogItem {

    private String field;
    @Column(length = 8000)
    private String oldValue;
    @Column(length = 8000)
    private String newValue;

    protected ChangeLogItem() {
    }

    public ChangeLogItem(String field, String newValue) {
        this(field, null, newValue);
    }

    public ChangeLogItem(String field, String oldValue, String newValue) {
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getField() {
        return field;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
