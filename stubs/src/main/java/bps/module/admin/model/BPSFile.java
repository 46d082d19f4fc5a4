package bps.module.admin.model;

import bps.core.model.DBEntity;

import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * Stand-in for the host platform: a stored file, downloaded by its guid from /files/{guid}. A
 * restricted file is served only through a module that has checked the user's access.
 */
@Entity
@Table(name = "bps_Files")
public class BPSFile extends DBEntity {

    @Column(unique = true)
    private String guid;
    private String name;
    private String mimeType;
    private int size;
    private boolean restricted;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private BPSFileContent content;

    @PrePersist
    void createGuid() {
        if (guid == null) {
            guid = UUID.randomUUID().toString();
        }
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public BPSFileContent getContent() {
        return content;
    }

    public void setContent(BPSFileContent content) {
        this.content = content;
    }
}
