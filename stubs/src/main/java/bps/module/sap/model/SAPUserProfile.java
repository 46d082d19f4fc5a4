package bps.module.sap.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for an SAP system's user master: an authorization profile assigned to a user of the
 * SAP stand-in's store.
 */
@Entity
@Table(name = "sap_UserProfiles")
public class SAPUserProfile extends DBEntity {

    @ManyToOne(optional = false)
    @JoinColumn(name = "sapUser_id", nullable = false)
    private SAPUser sapUser;

    private String profile;

    private String text;

    public SAPUser getSapUser() {
        return sapUser;
    }

    public void setSapUser(SAPUser sapUser) {
        this.sapUser = sapUser;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
