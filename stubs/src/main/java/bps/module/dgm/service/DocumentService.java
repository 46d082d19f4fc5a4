package bps.module.dgm.service;

import bps.core.util.BPException;
import bps.module.dgm.model.Document;

/**
 * Stand-in for the host platform: generates files from documents.
 */
public interface DocumentService {

    /**
     * The document as the bytes of an Excel (.xlsx) workbook.
     */
    byte[] getXlsx(Document document) throws BPException;
}
