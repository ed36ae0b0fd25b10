package com.calralia.office.filter.api;

import com.calralia.session.Session;

import java.io.InputStream;

/**
 * An export filter: writes operations (a JSON array as text) into a document and returns the new document.
 */
public interface IExporter {

    InputStream createDocument(Session session, InputStream documentStm, String applyOperations, DocumentProperties documentProperties) throws FilterException;
}
