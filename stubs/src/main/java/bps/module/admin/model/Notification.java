package bps.module.admin.model;

import bps.core.model.DBEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: an in-app notification shown to a user on the home page.
 */
@Entity
@Table(name = "bps_Notifications")
public class Notification extends DBEntity {

    @ManyToOne
    private User user;
    @Column(length = 8000)
    private String text;
    private String link;
    private Date date;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
