package bps.module.sap.service;

import com.sap.mw.jco.JCO;

/**
 * Stand-in for the host platform: calls BAPIs on the default SAP server.
 */
public interface SAPService {

    /**
     * A new, empty instance of the named function, or null if the server does not know it.
     * Throws when no SAP server is configured.
     */
    JCO.Function getFunction(String bapiName) throws Exception;

    /**
     * Runs the function on the default server; its outcome is reported in its RETURN table.
     */
    void execute(JCO.Function function) throws Exception;
}
