package bps.module.sql.model;

import bps.core.model.DBEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: a named connection to an external SQL database, given as a JDBC
 * URL. Login and password are not part of it; the modules keep their own.
 */
@Entity
@Table(name = "sql_Connections")
public class SQLConnection extends DBEntity {

    @Column(nullable = false)
    private String name;

    @Column(nullable = false, length = 1000)
    private String connectionString;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }
}
