package com.calralia.office.filter.api;

import com.calralia.session.Session;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * An import filter: turns a document into operations ({"operations": [...]}) and makes new documents from a template.
 */
public interface IImporter {

    JSONObject createOperations(Session session, InputStream inputDocument, DocumentProperties documentProperties) throws FilterException;

    /**
     * A new document from the template, set up with the properties (page size, creator, initial sheet, ...).
     */
    InputStream getDefaultDocument(InputStream templateDocument, DocumentProperties documentProperties) throws FilterException;
}
