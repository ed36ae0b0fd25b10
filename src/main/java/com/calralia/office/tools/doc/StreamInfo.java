/*
 * Bundles what reading a stored document produced: the file metadata, the opened stream with its
 * format and error code, or the user holding a lock. One constructor records the lock holder and
 * leaves stream, format and error at their defaults. The other records a read result with no lock
 * holder.
 */
package com.calralia.office.tools.doc;

import com.calralia.file.storage.File;
import com.calralia.office.tools.common.error.ErrorCode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream of a stored document together with its file metadata, format, lock state and the error that kept it from
 * being read. Closing it closes the stream.
 */
public class StreamInfo implements Closeable {

    private final File metaData;

    private final String lockedByUser;

    private final int lockedByUserId;

    private InputStream documentStream;

    /**
     * Stays NONE, and the error stays NO_ERROR, when the lock constructor is used.
     */
    private DocumentFormat documentFormat = DocumentFormat.NONE;

    private ErrorCode errorCode = ErrorCode.NO_ERROR;

    public StreamInfo(File metaData, String lockedByUser, int lockedByUserId) {
        this.metaData = metaData;
        this.lockedByUser = lockedByUser;
        this.lockedByUserId = lockedByUserId;
    }

    public StreamInfo(File metaData, InputStream documentStream, DocumentFormat documentFormat, ErrorCode errorCode) {
        // Chains to the lock constructor for the metadata, so lockedByUser is null and
        // lockedByUserId is 0 for every read result.
        this(metaData, null, 0);
        this.documentStream = documentStream;
        this.documentFormat = documentFormat;
        this.errorCode = errorCode;
    }

    public File getMetaData() {
        return metaData;
    }

    public String getLockedByUser() {
        return lockedByUser;
    }

    public int getLockedByUserId() {
        return lockedByUserId;
    }

    public InputStream getDocumentStream() {
        return documentStream;
    }

    public DocumentFormat getDocumentFormat() {
        return documentFormat;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void close() throws IOException {
        // The stream is null after the lock constructor, and close then does nothing, so
        // try-with-resources works for both kinds.
        if (null != documentStream) {
            documentStream.close();
        }
    }
}
