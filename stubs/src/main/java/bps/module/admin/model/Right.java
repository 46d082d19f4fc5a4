package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: a right that modules declare and users are given.
 */
@Entity
@Table(name = "bps_Rights")
public class Right extends DBEntity {

    @Column(unique = true)
    private String name;

    public Right() {
    }

    public Right(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
