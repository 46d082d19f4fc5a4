package bps.module.admin.model;

import bps.core.model.DBEntity;

import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: what a user changed on an entity, recorded when it is saved or
 * deleted.
 */
@Entity
@Table(name = "bps_ChangeLog")
public class ChangeLogRecord extends DBEntity {

    private String keyPrefix;
    private String entityName;
    private Long entityId;
    private Date date;
    @ManyToOne
    private User user;

    @ElementCollection
    @CollectionTable(name = "bps_ChangeLogItems")
    private List<ChangeLogItem> items;

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<ChangeLogItem> getItems() {
        return items;
    }

    public void setItems(List<ChangeLogItem> items) {
        this.items = items;
    }
}
