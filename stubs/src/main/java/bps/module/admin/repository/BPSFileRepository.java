package bps.module.admin.repository;

import bps.module.admin.model.BPSFile;

/**
 * Stand-in for the host platform: stored files.
 */
public interface BPSFileRepository {

    /**
     * The file with this guid, its content loaded, or null.
     */
    BPSFile findByGuid(String guid);
}
