package bps.module.sap.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for an SAP system's user master: an activity group (role) assigned to a user of the
 * SAP stand-in's store.
 */
@Entity
@Table(name = "sap_UserActivityGroups")
public class SAPUserActivityGroup extends DBEntity {

    @ManyToOne(optional = false)
    @JoinColumn(name = "sapUser_id", nullable = false)
    private SAPUser sapUser;

    private String activityGroup;

    private String text;

    public SAPUser getSapUser() {
        return sapUser;
    }

    public void setSapUser(SAPUser sapUser) {
        this.sapUser = sapUser;
    }

    public String getActivityGroup() {
        return activityGroup;
    }

    public void setActivityGroup(String activityGroup) {
        this.activityGroup = activityGroup;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
