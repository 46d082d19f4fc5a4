/*
 * Persists one named, ordered value attached to an activity, with separate nullable slots for
 * short text, long, double, boolean, date and large text, and links to a position, user or stored
 * file. Nothing here fills or checks a slot, so callers decide which ones to set and read. Many
 * attributes point to one activity through the activityId join column, which makes this class the
 * owning side of that link. Apart from its mapping annotations, it holds only plain getters and
 * setters.
 */
package bps.module.bp.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.org.model.Position;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "bp_ActivityAttributes")
public class ActivityAttribute extends DBEntity {

    private String name;
    /**
     * Sort position among an activity's attributes. It is a primitive, so an unset value is 0
     * rather than null.
     */
    private int pos;

    /**
     * Short text slot, capped at 8000 characters by the column mapping. Longer strings belong in
     * text.
     */
    @Column(length = 8000)
    private String sValue;
    private Long lValue;
    private Double dValue;
    private Boolean bValue;

    private Date dateValue;

    @OneToOne
    private Position position;

    @OneToOne
    private User user;

    @ManyToOne
    @JoinColumn (name = "activityId")
    private Activity activity;

    @OneToOne
    private BPSFile file;

    /**
     * Large text slot. The escaped quotes make longtext a delimited column name, which is passed
     * to the database exactly as written.
     */
    @Lob
    @Column(name = "\"longtext\"")
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public BPSFile getFile() {
        return file;
    }

    public void setFile(BPSFile file) {
        this.file = file;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getsValue() {
        return sValue;
    }

    public void setsValue(String sValue) {
        this.sValue = sValue;
    }

    public Long getlValue() {
        return lValue;
    }

    public void setlValue(Long lValue) {
        this.lValue = lValue;
    }

    public Double getdValue() {
        return dValue;
    }

    public void setdValue(Double dValue) {
        this.dValue = dValue;
    }

    public Boolean getbValue() {
        return bValue;
    }

    public void setbValue(Boolean bValue) {
        this.bValue = bValue;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
