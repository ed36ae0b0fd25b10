/*
 * Records in the shared, Hazelcast-based save-state directory whether a document is being saved.
 * updateSaveState builds the document key from the context and document id. It then changes the
 * flag on an existing entry or creates a new entry, and writes the entry back. A missing directory
 * or an OXException is only logged, so callers never see a failure.
 */
package com.calralia.office.realtime.doc;

import com.calralia.exception.OXException;
import com.calralia.log.Log;
import com.calralia.office.hazelcast.doc.DocSaveStateDirectory;
import com.calralia.office.tools.directory.DocResourceID;
import com.calralia.office.tools.directory.DocSaveState;

public class DocumentStateHelper {
    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(DocumentStateHelper.class);

    static public void updateSaveState(DocSaveStateDirectory globalSaveStateDir, String contextId, String docId, boolean saveState) {
        try {
            if (null != globalSaveStateDir) {
                DocResourceID docResId = DocResourceID.createDocResourceID(contextId, docId);
                DocSaveState docState = globalSaveStateDir.get(docResId);
                if (null != docState) {
                    docState.setSaveInProgress(saveState);
                } else {
                    docState = new DocSaveState(docResId, saveState);
                }
                // The entry is written back in both branches, so a changed flag on a fetched entry
                // reaches the directory just as a new entry does.
                globalSaveStateDir.set(docResId, docState);
            } else {
                LOG.warn("RT connection: Failed to find hazelcast based document save state directory");
            }
        } catch(OXException e) {
            LOG.error("RT connection: Failed to set global save state for document context " + docId, e);
        }
    }
}
