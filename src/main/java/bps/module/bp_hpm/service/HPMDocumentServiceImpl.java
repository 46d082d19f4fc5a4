/*
 * Saves an HPMDocument in one transaction that rolls back on any exception. The name is required
 * and must not match any other non-deleted document. With an id, the stored document is locked and
 * its name, description and, if given, file are updated. Without an id, a non-empty file is
 * required and both file and document are persisted.
 */
package bps.module.bp_hpm.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bp_hpm.model.HPMDocument;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HPMDocumentServiceImpl implements HPMDocumentService {
    @Autowired
    EntityManager entityManager;

    @Autowired
    CommonRepository commonRepository;

    @Override
    //TODO: Add security
    @Transactional(rollbackFor = Exception.class)
    public void save(HPMDocument document, User user) throws BPException {
        HPMDocument dbDocument = null;
        // The empty-name check runs before any query, so a bad request does no database work.
        if(StringUtils.isEmpty(document.getName())){
            throw new BPException("DOCUMENT_ID_NOT_SPECIFIED", "bp_hpm.pages.document.errors.document_id_is_not_specified");
        }

        // Finds non-deleted documents with the same name; both branches use this list to keep
        // names unique.
        List<HPMDocument> existingDocuments = commonRepository.all(HPMDocument.class,
                new Filter().where(new ConditionValue[]{Condition.equal("name", document.getName()), Condition.equal("deleted", false)}));

        if(document.getId() != null){//Edit mode
            // The pessimistic write lock is held until the transaction ends, so concurrent saves
            // of one document run one after another.
            dbDocument = entityManager.find(HPMDocument.class, document.getId(), LockModeType.PESSIMISTIC_WRITE);
            if(dbDocument == null){
                throw new BPException("NOT_FOUND", "errors.not_found");
            }

            // A match with a different id means another document holds the name. A match with the
            // same id is the document itself, so saving document 5 under its own name passes.
            for(HPMDocument exDoc: existingDocuments){
                if(!(exDoc.getId().equals(document.getId()))){
                    throw new BPException("ID_ALREADY_EXISTS", "bp.pages.document.errors.id_exists");
                }
            }

            // Only name, description and file are copied; other fields of the incoming object are
            // ignored.
            dbDocument.setName(document.getName());
            dbDocument.setDescription(document.getDescription());

            // With no new file, the stored file is kept.
            if(document.getFile() != null){
                BPSFile oldFile = dbDocument.getFile();
                // The new file is persisted and linked before the old one is removed, so the
                // document never points at a removed file.
                entityManager.persist(document.getFile());
                dbDocument.setFile(document.getFile());
                entityManager.remove(oldFile);
            }

        } else {//Add Mode
            // A file of size 0 counts as missing.
            if(document.getFile() == null || document.getFile().getSize() == 0) {
                throw new BPException("FILE_NOT_SPECIFIED", "bp_hpm.pages.document.errors.file_is_not_specified");
            }
            if(existingDocuments.size() > 0){
                throw new BPException("ID_ALREADY_EXISTS", "bp_hpm.pages.document.errors.id_exists");
            }
            // The file is persisted before the document so the document refers to a managed file.
            entityManager.persist(document.getFile());
            entityManager.persist(document);
        }
    }
}
