/*
 * Sends a stored file through the document converter service and wraps the outcome in a
 * ConversionData. It looks up the converter, opens the file's stream with the optional encryption
 * info, and passes that stream to the converter together with the filter short name and MIME type
 * of the conversion format. A missing converter, a stream error or a null conversion result comes
 * back as an error code. Exceptions raised while opening the stream or converting propagate to the
 * caller.
 */
package com.calralia.office.rest.tools;

import com.calralia.documentconverter.IDocumentConverter;
import com.calralia.log.Log;
import com.calralia.office.document.DocFileHelper;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.StreamInfo;
import com.calralia.office.tools.files.StorageHelper;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.tools.session.ServerSession;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts a stored document that cannot be edited as it is (a binary format) through the document converter.
 */
public class ConversionHelper {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(ConversionHelper.class);

    /**
     * The converted document, its extension and the error code of the conversion.
     */
    public static class ConversionData {
        /**
         * On every failure path inputStream is null; extension is the format's InputType in every
         * case, even on failure.
         */
        private final ErrorCode errorCode;
        private final InputStream inputStream;
        private final String extension;

        public ConversionData(ErrorCode errorCode, InputStream inputStream, String extension) {
            this.errorCode = errorCode;
            this.inputStream = inputStream;
            this.extension = extension;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public String getExtension() {
            return extension;
        }
    }

    private ConversionHelper() {
    }

    /**
     * Converts with the format info of DocumentFormatHelper.getConversionFormatInfo; the extension of the answer is
     * the converted one.
     */
    public static ConversionData convertDocument(ServerSession session, String fileId, String folderId, String version, String fileName, Map<String, String> conversionFormat, String encryptionInfo) throws Exception {
        // The converter is an optional service and can be absent; that case is answered with a
        // component-not-working error instead of an exception.
        final IDocumentConverter converter = ServiceLookupRegistry.get().getService(IDocumentConverter.class);
        // Read before the converter check so that failure results carry the extension too.
        final String extension = conversionFormat.get("InputType");
        if (null == converter) {
            return new ConversionData(ErrorCode.GENERAL_SERVER_COMPONENT_NOT_WORKING_ERROR, null, extension);
        }
        // The source StreamInfo is closed when this method leaves the block, whatever the outcome.
        try (StreamInfo streamInfo = DocFileHelper.getDocumentStream(null, session, folderId, fileId, version, new StorageHelper(null, session, folderId), encryptionInfo)) {
            if (streamInfo.getErrorCode().isError()) {
                return new ConversionData(streamInfo.getErrorCode(), null, extension);
            }
            final HashMap<String, Object> jobProperties = new HashMap<>();
            final HashMap<String, Object> resultProperties = new HashMap<>();
            // The converter gets the source stream, filter short name and MIME type as job
            // properties; the filter short name is also its first argument.
            jobProperties.put("InputStream", streamInfo.getDocumentStream());
            jobProperties.put("FilterShortName", conversionFormat.get("FilterShortName"));
            jobProperties.put("MimeType", conversionFormat.get("MimeType"));
            // The file name is optional; with none, the info_Filename key is left out rather than
            // set to null.
            if (null != fileName) {
                jobProperties.put("info_Filename", fileName);
            }
            final InputStream converted = converter.convert(conversionFormat.get("FilterShortName"), jobProperties, resultProperties);
            // A null stream from the converter counts as a failed conversion: it is logged and
            // reported as a load failure.
            if (null == converted) {
                LOG.warn("Document " + fileId + " could not be converted to " + extension);
                return new ConversionData(ErrorCode.LOADDOCUMENT_FAILED_ERROR, null, extension);
            }
            return new ConversionData(ErrorCode.NO_ERROR, converted, extension);
        }
    }
}
