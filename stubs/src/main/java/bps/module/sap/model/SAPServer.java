package bps.module.sap.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: an SAP system the platform calls, named by its system id and
 * client; the default server is the one the SAP service uses.
 */
@Entity
@Table(name = "sap_Servers")
public class SAPServer extends DBEntity {

    private String sid;

    private String client;

    private String host;

    private boolean defaultServer;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isDefaultServer() {
        return defaultServer;
    }

    public void setDefaultServer(boolean defaultServer) {
        this.defaultServer = defaultServer;
    }
}
