package bps.module.admin.model;

import bps.core.model.DBEntity;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: the bytes of a stored file, kept apart from its description.
 */
@Entity
@Table(name = "bps_FileContents")
public class BPSFileContent extends DBEntity {

    @Lob
    private byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
