/*
 * Holds one allow or deny entry of an activity, for a user or for a position. Each row reaches its
 * activity through the activityId column owned here. setActivity therefore has to be called before
 * the activity saves its cascading permissions list.
 */
package bps.module.bp.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;
import bps.module.org.model.Position;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Who may perform an Activity: a user or the holders of a position. allow is 1 to allow and 0 to
 * deny.
 */
@Entity
@Table(name = "bp_ActivityPermissions")
public class Permission extends DBEntity {

    @ManyToOne
    @JoinColumn(name = "activityId")
    private Activity activity;

    @ManyToOne
    private User user;

    @ManyToOne
    private Position position;

    /**
     * A primitive int, so an entry never given a value is stored as 0, which is a deny.
     */
    private int allow;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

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

    public int getAllow() {
        return allow;
    }

    public void setAllow(int allow) {
        this.allow = allow;
    }
}
