package bps.module.org.model;

import bps.core.model.DBEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Stand-in for the host platform: the days from and to which a user holds a position.
 */
@Entity
@Table(name = "org_Periods")
public class Period extends DBEntity {

    @Temporal(TemporalType.DATE)
    @Column(name = "\"from\"")
    private Date from;

    @Temporal(TemporalType.DATE)
    @Column(name = "\"to\"")
    private Date to;

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }
}
