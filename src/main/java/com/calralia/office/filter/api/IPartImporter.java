package com.calralia.office.filter.api;

import com.calralia.session.Session;

import java.io.InputStream;
import java.util.Map;

/**
 * An import filter that hands out a document's operations in parts: the global ones, the active part, then the rest.
 * Each result map holds its "operations" array; the document properties get "ActiveSheetIndex" and "SheetCount".
 */
public interface IPartImporter {

    void initPartitioning(Session session, InputStream inputDocument, DocumentProperties documentProperties) throws FilterException;

    Map<String, Object> getMetaData(DocumentProperties documentProperties) throws FilterException;

    Map<String, Object> getActivePart(DocumentProperties documentProperties) throws FilterException;

    /**
     * @return the next part, or null when none is left
     */
    Map<String, Object> getNextPart(DocumentProperties documentProperties) throws FilterException;
}
