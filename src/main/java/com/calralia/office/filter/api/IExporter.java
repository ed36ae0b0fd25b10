package com.calralia.office.filter.api;

import com.calralia.office.imagemgr.ResourceManager;
import com.calralia.session.Session;

import java.io.InputStream;

/**
 * An export filter: writes operations (a JSON array as text) into a document and returns the new document, with the
 * resources (images) of the resource manager that the operations name.
 */
public interface IExporter {

    InputStream createDocument(Session session, InputStream documentStm, String applyOperations, ResourceManager resourceManager, DocumentProperties documentProperties) throws FilterException;
}
