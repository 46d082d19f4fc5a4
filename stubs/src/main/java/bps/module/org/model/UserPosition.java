package bps.module.org.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: a user holding a position, always or for a period. The primary
 * position is the one the user's leaders are found from.
 */
@Entity
@Table(name = "org_UserPositions")
public class UserPosition extends DBEntity {

    @ManyToOne
    private User user;
    @ManyToOne
    private Position position;
    @ManyToOne
    private Period period;
    private boolean primaryPosition;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public boolean isPrimaryPosition() {
        return primaryPosition;
    }

    public void setPrimaryPosition(boolean primaryPosition) {
        this.primaryPosition = primaryPosition;
    }
}
