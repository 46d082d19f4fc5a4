package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: one stored setting, a key and its text.
 */
@Entity
@Table(name = "bps_Settings")
public class Setting extends DBEntity {

    @Column(name = "settingKey", unique = true)
    private String key;
    @Column(name = "settingValue", length = 8000)
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
