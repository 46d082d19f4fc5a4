package bps.module.sap.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stand-in for an SAP system's user master: a user parameter (parameter id, value and text) of
 * a user of the SAP stand-in's store.
 */
@Entity
@Table(name = "sap_UserParameters")
public class SAPUserParameter extends DBEntity {

    @ManyToOne(optional = false)
    @JoinColumn(name = "sapUser_id", nullable = false)
    private SAPUser sapUser;

    private String parid;

    private String parva;

    private String partxt;

    public SAPUser getSapUser() {
        return sapUser;
    }

    public void setSapUser(SAPUser sapUser) {
        this.sapUser = sapUser;
    }

    public String getParid() {
        return parid;
    }

    public void setParid(String parid) {
        this.parid = parid;
    }

    public String getParva() {
        return parva;
    }

    public void setParva(String parva) {
        this.parva = parva;
    }

    public String getPartxt() {
        return partxt;
    }

    public void setPartxt(String partxt) {
        this.partxt = partxt;
    }
}
