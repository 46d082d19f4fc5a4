package bps.module.sap.repository;

import bps.module.sap.model.SAPServer;

/**
 * Stand-in for the host platform: the configured SAP servers.
 */
public interface SAPServersRepository {

    /**
     * The server marked as default (the lowest id if several are), or null if none is.
     */
    SAPServer getDefaultServer();
}
