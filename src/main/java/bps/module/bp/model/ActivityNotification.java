/*
 * Records one notification about an activity: who received it, when, of which type, the message
 * text and whether a mail went out. Activity.getLastNotification reads the type and date of these
 * rows to find the latest of a kind. The activityId column written from this side is what puts a
 * row into Activity's notifications list.
 */
package bps.module.bp.model;

import bps.core.model.DBEntity;
import bps.module.admin.model.User;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A notification sent to a user about an Activity, of one of the NotificationTypes, with the
 * process notification status at the time it was sent.
 */
@Entity
@Table(name = "bp_ActivityNotifications")
public class ActivityNotification extends DBEntity {

    @ManyToOne
    @JoinColumn(name = "activityId")
    private Activity activity;

    @ManyToOne
    private User user;

    /**
     * A null date makes the row invisible to Activity.getLastNotification.
     */
    private Date date;
    /**
     * Boxed, so it may be null, unlike type.
     */
    private Integer processStatus;

    /**
     * Several lines, possibly with HTML.
     */
    @Lob
    private String message;

    private int type;
    /**
     * Primitive, so it is false until set.
     */
    private boolean mailSent;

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

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(Integer processStatus) {
        this.processStatus = processStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isMailSent() {
        return mailSent;
    }

    public void setMailSent(boolean mailSent) {
        this.mailSent = mailSent;
    }
}
