/*
 * Loads a document's operations either in parts or in a single pass, depending on whether the
 * importer passed in also implements IPartImporter. The partial path needs calls in order:
 * prepareLoad, then getGlobalOperations (which fills metaData), then getActiveOperations (which
 * writes the part count into that map), then getRemainingOperations. With a plain importer, all
 * operations come from getActiveOperations, the global operations are an empty array, and the
 * remaining operations hold only the rescue operations. The shared docProperties map carries the
 * MemoryObserver to the importer, and this class reads ActiveSheetIndex and SheetCount back from
 * it.
 */
package com.calralia.office.document;

import com.calralia.log.LogFactory;
import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.filter.api.IPartImporter;
import com.calralia.office.tools.doc.DocumentMetaData;
import com.calralia.office.tools.json.JSONHelper;
import com.calralia.office.tools.user.UserData;
import com.calralia.realtime.packet.ID;
import com.calralia.session.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChunkableDocLoader {
    private final static String PROP_PART_COUNT = "partCount";
    private final static String PROP_ACTIVE_PART_INDEX = "activePartIndex";

    private static final Log LOG = LogFactory.getLog(ChunkableDocLoader.class);

    private final OXDocument docLoader;
    private final IImporter importer;
    private final IPartImporter partImporter;
    private final DocumentProperties docProperties;
    /**
     * Stays null until getGlobalOperations runs with a part importer. While it is null,
     * getActivePartIndex and getPartsCount both return 1.
     */
    private Map<String, Object> metaData = null;
    private JSONObject importerProps = null;

    public ChunkableDocLoader(OXDocument docLoader, IImporter importer, JSONObject importerProps) {
        Validate.notNull(docLoader);
        Validate.notNull(importer);
        this.docLoader = docLoader;
        this.importer  = importer;
        this.docProperties = new DocumentProperties();
        // A non-null partImporter selects the partial path in every loading method below.
        if (importer instanceof IPartImporter)
            partImporter   = (IPartImporter)importer;
        else
            partImporter = null;
        this.importerProps = importerProps;
        // Copies the MemoryObserver from importerProps into docProperties.
        impl_initDocumentProperties();
    }

    public boolean prepareLoad() throws Exception {
        // Puts the same MemoryObserver again. Repeating the put only overwrites the key with the
        // same value.
        impl_initDocumentProperties();
        if (null != partImporter) {
            final Session session = docLoader.getSession();
            // Wraps the buffer in a new stream on each call, so the importer reads from the first
            // byte.
            final InputStream inStream = new ByteArrayInputStream(docLoader.getDocumentBuffer());
            partImporter.initPartitioning(session, inStream, docProperties);
        }
        return true;
    }

    public DocumentMetaData getFileMetaData() throws Exception {
        return docLoader.getDocumentMetaData();
    }

    public OXDocument getDocumentLoader() throws Exception {
        return docLoader;
    }

    public JSONObject getGlobalOperations() throws Exception {
        final JSONObject globalOps = new JSONObject();
        if (null != partImporter) {
            // Kept in the field so that the count and index getters and getActiveOperations can
            // use it later.
            metaData = partImporter.getMetaData(docProperties);
            final Object value = metaData.get("operations");
            if (value instanceof JSONArray) {
                globalOps.put("operations", value);
            }
            // Reads ActiveSheetIndex after getMetaData has run. If the key is absent, null is
            // stored, and getActivePartIndex then falls back to 1.
            metaData.put(PROP_ACTIVE_PART_INDEX, docProperties.get("ActiveSheetIndex"));
        } else {
            globalOps.put("operations", new JSONArray());
        }
        return globalOps;
    }

    public int getActivePartIndex() throws Exception {
        int index = 1;
        if (metaData != null) {
            final Object value = metaData.get(PROP_ACTIVE_PART_INDEX);
            if (value instanceof Integer)
                index = (Integer)value;
        }
        return index;
    }

    public int getPartsCount() throws Exception {
        int count = 1;
        if (metaData != null) {
            final Object value = metaData.get(PROP_PART_COUNT);
            // Only an Integer replaces the default. A null, Long or String value leaves the count
            // at 1.
            if (value instanceof Integer)
                count = (Integer)value;
        }
        return count;
    }

    public JSONObject getActiveOperations() throws Exception {
        JSONObject opsObject = new JSONObject();
        if (null != partImporter) {
            // A null active part yields an object with no "operations" key at all.
            final Map<String, Object> activePartProps = partImporter.getActivePart(docProperties);
            if (null != activePartProps) {
                final Object value = activePartProps.get("operations");
                if (value instanceof JSONArray) {
                    opsObject.put("operations", value);
                }
            }
            // Dereferences metaData, so getGlobalOperations must have run first, or this throws a
            // NullPointerException.
            metaData.put(PROP_PART_COUNT, docProperties.get("SheetCount"));
        } else {
            final Session session = docLoader.getSession();
            final InputStream inStream = new ByteArrayInputStream(docLoader.getDocumentBuffer());
            // Converts the whole document in one call on a fresh stream over the buffer.
            opsObject = importer.createOperations(session, inStream, docProperties);
            if (null == opsObject) {
                throw new FilterException("No operations received from filter!", FilterException.ErrorCode.CRITICAL_ERROR);
            }
        }
        return opsObject;
    }

    public JSONObject getRemainingOperations() throws Exception {
        final JSONObject remOpsObject = new JSONObject();
        final JSONArray remOps = new JSONArray();
        if (null != partImporter) {
            // Pulls parts until getNextPart returns null and concatenates their operations in
            // delivery order. A part without a JSONArray under "operations" adds nothing.
            for (Map<String, Object> nextPartProps = partImporter.getNextPart(docProperties);
                     nextPartProps != null;
                      nextPartProps = partImporter.getNextPart(docProperties)) {
                final Object value = nextPartProps.get("operations");
                if (value instanceof JSONArray) {
                    JSONHelper.appendArray(remOps, (JSONArray)value);
                }
            }
        }
        // Rescue operations go after all part operations, on both paths.
        JSONHelper.appendArray(remOps, docLoader.getRescueOperations());
        remOpsObject.put("operations", remOps);
        return remOpsObject;
    }

    /**
     * Builds a log context string. An empty folder or file id becomes "???". Any Throwable, such
     * as a null userData or docLoader, is logged, and the empty string is returned.
     */
    public static String getContextStringWithDoc(boolean debugInfo, ID id, UserData userData, ChunkableDocLoader docLoader) {
        String aDocContextString = "";
        try {
            String idString = null != id ? id.toString() : null;
            String folderId = StringUtils.isEmpty(userData.getFolderId()) ? "???" :  userData.getFolderId();
            String fileId   = StringUtils.isEmpty(userData.getFileId())   ? "???" :  userData.getFileId();
            String fileName = docLoader.getFileMetaData().getFileName();
            aDocContextString = DocContextLogger.getContextStringWithDoc(debugInfo, idString, folderId, fileId, fileName);
        } catch (Throwable e) {
            LOG.error("RT connection: Couldn't create document context string", e);
        }

        return aDocContextString;
    }

    private void impl_initDocumentProperties() {
        if (importerProps != null) {
            // opt returns null for a missing key, so no MemoryObserver entry is added in that
            // case.
            final Object aMemObserver = importerProps.opt("MemoryObserver");
            if (aMemObserver != null)
                docProperties.put("MemoryObserver", aMemObserver);
        }
    }

}
