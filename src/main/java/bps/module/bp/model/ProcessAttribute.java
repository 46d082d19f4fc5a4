/*
 * Persists one named, ordered value of a process, with nullable slots for short text, long,
 * double, boolean and large text, and links to a position, user or file. The processId join column
 * makes this class the owning side of Process.attributes, and Process orders that list by pos. The
 * fields are package-private, so classes in this package can read them without the getters.
 */
package bps.module.bp.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.org.model.Position;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "bp_ProcessAttributes")
public class ProcessAttribute extends DBEntity {

    String name;
    /**
     * A primitive, so an unset position is 0. Process.getAttribute returns the first match in pos
     * order.
     */
    int pos;

    /**
     * Capped at 8000 characters. Process.getStringAttribute reads this slot.
     */
    @Column(length = 8000)
    String sValue;
    Long lValue;
    Double dValue;
    Boolean bValue;

    @OneToOne
    Position position;

    @OneToOne
    User user;

    /**
     * Quoted so that the database receives longtext as a delimited column name.
     */
    @Lob
    @Column(name = "\"longtext\"")
    String text;

    /**
     * Process.addAttribute leaves this field unset, so whoever adds an attribute must set it here.
     */
    @ManyToOne
    @JoinColumn (name = "processId")
    Process process;

    @OneToOne
    BPSFile file;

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

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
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
