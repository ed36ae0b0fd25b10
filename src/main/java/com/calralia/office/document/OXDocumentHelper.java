/*
 * Loads an office document from a stream, unpacks an optional rescue archive around it, and turns
 * the document into JSON operations through a format-specific importer. The constructor does all
 * the reading: it buffers the whole stream, scans it as a zip for entries under "oxoffice/", and
 * stores the inner document, the pending operations, the extended data and any resources in
 * instance fields. getOperations later imports from that buffer and appends the pending
 * operations. The static helpers map a document type name to its default OOXML properties and look
 * up the importer or exporter service for a type.
 */
package com.calralia.office.document;

import com.calralia.groupware.ldap.User;
import com.calralia.log.Log;
import com.calralia.office.filter.api.DocumentProperties;
import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.IExporter;
import com.calralia.office.filter.api.IImporter;
import com.calralia.office.filter.ooxml.docx.Exporter;
import com.calralia.office.filter.ooxml.docx.Importer;
import com.calralia.office.imagemgr.Resource;
import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.office.message.OperationHelper;
import com.calralia.office.tools.doc.DocumentFormatHelper;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.office.tools.session.SessionUtils;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OXDocumentHelper {
    private final static org.apache.commons.logging.Log LOG = Log.loggerFor(OXDocumentHelper.class);

    /**
     * Final and set to NO_ERROR, so getLastError returns NO_ERROR on every call.
     */
    private final ErrorCode m_lastErrorCode = ErrorCode.NO_ERROR;

    /**
     * Holds the whole input stream first; replaced by the "oxoffice/documentStream" entry when the
     * input is an archive that contains one.
     */
    private byte[] m_documentBuffer = null;
    private JSONObject m_documentOperations = null;
    private ResourceManager m_resourceManager = null;
    /**
     * Parsed from "oxoffice/extendedData.json", or created lazily by setUniqueDocumentId; holds
     * "uniqueDocumentIdentifier".
     */
    private JSONObject m_extendedData = null;
    private final Session m_session;

    /**
     * The first parameter is not read here; a null resMan is replaced with a new ResourceManager
     * once an input buffer exists. The caller's stream is always closed before the constructor
     * returns.
     */
    public OXDocumentHelper(ServiceLookup servicesDEPRECATED, Session session, InputStream documentStream, ResourceManager resMan) {
        m_resourceManager = resMan;
        m_session = session;

        ZipInputStream zipInputStm = null;
        // With a null stream, or when reading fails, the buffer stays null and all archive parsing
        // below is skipped.
        if( null != documentStream ) try {
            // retrieve the binary representation of the new document
            m_documentBuffer = IOUtils.toByteArray(documentStream);
        } catch (IOException e) {
            LOG.error("RT connection: unable to retrieve document stream, exception caught", e);
        } finally {
            IOUtils.closeQuietly( documentStream );
        }

        if (null != m_documentBuffer) {
            // The buffer is read as a zip; only entries named under "oxoffice/" are used and every
            // other entry is skipped, so a document without those entries keeps the whole input as
            // its document buffer.
            zipInputStm = new ZipInputStream(new ByteArrayInputStream(m_documentBuffer));

            ZipEntry entry = null;

            byte[] documentBuffer = null;
            byte[] operationsBuffer = null;
            byte[] extendedDataBuffer = null;

            try {
                try {
                    if (null == m_resourceManager) {
                        m_resourceManager = new ResourceManager();
                    }

                    // Each recognised entry is read into a local buffer first; the fields are set
                    // only in the finally block, so entries read before an IOException are still
                    // applied.
                    while ((entry = zipInputStm.getNextEntry()) != null) {
                        final String entryName = entry.getName();

                        if( entryName.equals("oxoffice/extendedData.json") ) {

                            // load extended data stream
                            try {
                                extendedDataBuffer = IOUtils.toByteArray(zipInputStm);
                            } catch (IOException e) {
                                LOG.error("RT connection: unable to retrieve extended data stream, exception caught", e);
                            }
                        } else if (entryName.equals("oxoffice/documentStream")) {
                            // load the original document stream
                            try {
                                documentBuffer = IOUtils.toByteArray(zipInputStm);
                            } catch (IOException e) {
                                LOG.error("RT connection: unable to retrieve original document stream, exception caught", e);
                            }
                        } else if (entryName.equals("oxoffice/operationUpdates")) {
                            // load the document operations
                            try {
                                final String op = IOUtils.toString(zipInputStm);
                                // remove the operation serial numbers (osn) from the operations
                                operationsBuffer = op.replaceAll("\\\"osn\\\":[0-9]+,?", "").getBytes();
                            } catch (IOException e) {
                                LOG.error("RT connection: unable to retrieve operations stream, exception caught", e);
                            }
                        } else if (entryName.startsWith("oxoffice/resource/")) {
                            // Add resource to resource manager
                            final String resourceName = entryName.substring("oxoffice/resource/".length());
                            // The resource's UID is derived from the name after the
                            // "oxoffice/resource/" prefix; a resource already held by a passed-in
                            // manager is not read or added again.
                            if (!m_resourceManager.containsResource(Resource.getUIDFromResourceName(resourceName))) {
                                byte[] resourceBuffer = null;
                                try {
                                    resourceBuffer = IOUtils.toByteArray(zipInputStm);

                                } catch (IOException e) {
                                    LOG.error("RT connection: unable to retrieve resource document stream, exception caught", e);
                                }
                                m_resourceManager.addResource(resourceBuffer);
                            }
                        }
                        // Closing the entry moves the stream to the next one whether or not the
                        // entry's data was read.
                        zipInputStm.closeEntry();
                    }
                } catch (IOException e) {
                    LOG.error("RT connection: Exception caught while reading the document stream", e);
                }
            } finally {
                IOUtils.closeQuietly(zipInputStm);

                // Only a found inner document replaces the buffered input; otherwise the raw input
                // stays the document.
                if (null != documentBuffer) {
                    m_documentBuffer = documentBuffer;
                }

                if (null != extendedDataBuffer) {
                    try {
                        // Invalid JSON is logged and leaves m_extendedData null, so
                        // getUniqueDocumentId returns -1.
                        m_extendedData = new JSONObject(new String(extendedDataBuffer));
                    } catch (JSONException e) {
                        LOG.error("RT connection: unable to setup json object for unique document identifier", e);
                    }
                }

                if (null != operationsBuffer) {
                    try {
                        m_documentOperations = new JSONObject(new String(operationsBuffer));
                    } catch (JSONException e) {
                        LOG.error("RT connection: unable to setup json object for document operations", e);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the session, the document buffer or the importer is null; in that case
     * pending operations are not returned either.
     */
    public JSONObject getOperations(Session session, IImporter importer) throws FilterException {
        JSONObject jsonResult = null;
        if( (null != session) && (null != m_documentBuffer) && (null != importer) ) {
            final InputStream documentStm = new ByteArrayInputStream(m_documentBuffer);
            try {
                String userLangCode = null;
                // Any failure while looking up the user's language is ignored, and the importer
                // then receives a null "UserLanguage".
                try {
                    User user = SessionUtils.getUserInfo(session, null);
                    if (null != user)
                        userLangCode = DocFileHelper.mapUserLanguageToLangCode(user.getPreferredLanguage());
                } catch (Exception e) {}

                long startTime = System.currentTimeMillis();

                final DocumentProperties docProps = new DocumentProperties();
                docProps.put("UserLanguage", userLangCode);

                // The importer can write properties back into docProps, which is why it is read
                // after the call.
                jsonResult = importer.createOperations(session, documentStm, docProps);

                // A non-numeric identifier is dropped without a log entry; a numeric one
                // overwrites any id loaded from the archive's extended data.
                final String uniqueDocumentId = docProps.optString("UniqueDocumentIdentifier", null);
                if (null != uniqueDocumentId) {
                    try {
                        setUniqueDocumentId(Integer.parseInt(uniqueDocumentId));
                    } catch (NumberFormatException e) {}
                }

                LOG.debug("TIME getOperations: " + (System.currentTimeMillis() - startTime));
            } finally {
                IOUtils.closeQuietly(documentStm);
            }
        }

        // Pending operations from a rescue archive are appended after the imported ones, so
        // replaying the result restores the unsaved edits.
        if ((null != jsonResult) && (null != m_documentOperations)) {
            OperationHelper.appendJSON(jsonResult, m_documentOperations);
        }

        return jsonResult;
    }

    public InputStream getInputStream() {
        // Each call returns a new stream over the same buffer; null when no stream was given or
        // reading it failed.
        return (null != m_documentBuffer) ? new ByteArrayInputStream(m_documentBuffer) : null;
    }

    /**
     * Returns the internal array itself, so changes by the caller affect later getInputStream and
     * getOperations calls.
     */
    public final byte[] getDocumentBuffer() {
        return m_documentBuffer;
    }

    public ErrorCode getLastError() {
        return m_lastErrorCode;
    }

    /**
     * The pending operations of a rescue document ("oxoffice/operationUpdates"), or null when it has none.
     */
    JSONObject getPendingOperations() {
        return m_documentOperations;
    }

    ResourceManager getResourceManager() {
        return m_resourceManager;
    }

    /**
     * Returns -1 when there is no extended data or it has no "uniqueDocumentIdentifier" key.
     */
    public int getUniqueDocumentId() {
        int id = -1;
        if(null != m_extendedData) {
            id = m_extendedData.optInt("uniqueDocumentIdentifier", -1);
        }
        return id;
    }

    /**
     * Creates the extended data object on first use so the id can be stored even when the archive
     * had none.
     */
    public void setUniqueDocumentId(int uniqueId) {
        if( null == m_extendedData )
            m_extendedData = new JSONObject();
        try {
            m_extendedData.put("uniqueDocumentIdentifier", uniqueId);
        } catch (JSONException e) {
            LOG.error("RT connection: Couldn't set unique document id to JSONObject", e);
        }
    }

    /**
     * Plain holder returned by determineDefaultOfficeProperties, pairing a MIME type, an editor
     * module name, a file extension and a document type.
     */
    static public class OfficeDocumentTypeProperties {
        public String mimeType;
        public String module;
        public String extension;
        public DocumentFormatHelper.OfficeDocumentType docType;

        public OfficeDocumentTypeProperties(String mimeType, String module, String extension, DocumentFormatHelper.OfficeDocumentType docType) {
            this.mimeType = mimeType;
            this.module = module;
            this.extension = extension;
            this.docType = docType;
        }
    }

    /**
     * Any name other than "spreadsheet" or "presentation", including unknown ones, falls back to
     * text with docx; a null name throws a NullPointerException from equals.
     */
    static public OfficeDocumentTypeProperties determineDefaultOfficeProperties(String docTypeName) {
        String module;
        DocumentFormatHelper.OfficeDocumentType officeDocumentType;
        String extensionType;
        String mimeType;

        if( docTypeName.equals("spreadsheet") ) {
            module = "spreadsheet";
            officeDocumentType = DocumentFormatHelper.OfficeDocumentType.MS_DOCUMENT_SPREADSHEET;
            extensionType = "xlsx";
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if( docTypeName.equals("presentation") ) {
            module = "presentation";
            officeDocumentType = DocumentFormatHelper.OfficeDocumentType.MS_DOCUMENT_PRESENTATION;
            extensionType = "pptx";
            mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else {
            module = "text";
            officeDocumentType = DocumentFormatHelper.OfficeDocumentType.MS_DOCUMENT_WORD;
            extensionType = "docx";
            mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        return new OfficeDocumentTypeProperties(mimeType, module, extensionType, officeDocumentType);
    }

    @SuppressWarnings("deprecation")
    static public IImporter getImporter(ServiceLookup servicesDEPRECATED, DocumentFormatHelper.OfficeDocumentType docType) {
        IImporter importer = null;

        final ServiceLookupRegistry services = ServiceLookupRegistry.get();
        // Returns null for a type not listed below or when the registry has no matching service; a
        // null docType throws a NullPointerException from the switch.
        switch (docType) {
            case MS_DOCUMENT_WORD:
                // The unqualified Importer is the docx importer taken from the imports; the other
                // two types name their packages in full.
                importer = services.getService(Importer.class);
                break;
            case MS_DOCUMENT_SPREADSHEET:
                importer = services.getService(com.calralia.office.filter.ooxml.xlsx.Importer.class);
                break;
            case MS_DOCUMENT_PRESENTATION:
                importer = services.getService(com.calralia.office.filter.ooxml.pptx.Importer.class);
                break;
            default:
                break;
        }
        return importer;
    }

    @SuppressWarnings("deprecation")
    static public IExporter getExporter(ServiceLookup servicesDERECATED, DocumentFormatHelper.OfficeDocumentType docType) {
        IExporter exporter = null;

        final ServiceLookupRegistry services = ServiceLookupRegistry.get();
        // Unlisted types or missing services give null, and a null docType throws from the switch,
        // as in getImporter.
        switch (docType) {
            case MS_DOCUMENT_WORD:
                // The unqualified Exporter resolves to the docx exporter from the imports.
                exporter = services.getService(Exporter.class);
                break;
            case MS_DOCUMENT_SPREADSHEET:
                exporter = services.getService(com.calralia.office.filter.ooxml.xlsx.Exporter.class);
                break;
            case MS_DOCUMENT_PRESENTATION:
                exporter = services.getService(com.calralia.office.filter.ooxml.pptx.Exporter.class);
                break;
            default:
                break;
        }
        return exporter;
    }
}
