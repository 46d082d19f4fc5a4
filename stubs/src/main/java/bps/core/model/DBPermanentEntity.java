package bps.core.model;

import javax.persistence.MappedSuperclass;

/**
 * Stand-in for the host platform: an entity that is never removed, only marked deleted.
 */
@MappedSuperclass
public abstract class DBPermanentEntity extends DBEntity {

    protected Boolean deleted = false;

    public boolean isDeleted() {
        return deleted != null && deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
