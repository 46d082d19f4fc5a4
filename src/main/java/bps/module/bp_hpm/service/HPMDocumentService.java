/*
 * Declares saving a HPMDocument on behalf of a user, failing with BPException.
 */
package bps.module.bp_hpm.service;

import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.bp_hpm.model.HPMDocument;

public interface HPMDocumentService {

    void save(HPMDocument document, User user) throws BPException;

}
