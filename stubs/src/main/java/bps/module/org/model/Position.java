package bps.module.org.model;

import bps.core.model.DBPermanentEntity;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: a position of the organisation. Its leader position is the
 * one above it; levels 10 and 20 hold tags and roles, which have none.
 */
@Entity
@Table(name = "org_Positions")
public class Position extends DBPermanentEntity {

    private String code;
    private String title;
    private int level;

    @ManyToOne
    private Position leader;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Position getLeader() {
        return leader;
    }

    public void setLeader(Position leader) {
        this.leader = leader;
    }
}
