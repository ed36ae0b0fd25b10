package com.calralia.office.hazelcast.core.doc;

import com.calralia.exception.OXException;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentState;

import java.util.Collection;
import java.util.Map;

/**
 * Directory of DocumentState containers keyed by DocRestoreID, with the same contract as the save
 * state directory. The single get and remove return null for an unknown key. set returns the
 * container it replaced, or null. setIfAbsent leaves an existing entry in place and does not
 * report whether it stored anything. For the batch methods, a null or empty key collection may
 * yield null rather than an empty map, and duplicate keys show up once in the result. Any call can
 * throw OXException, and callers must handle that rather than assume the mapping changed.
 */
public interface DocumentDirectory {

    /**
     * Fetches the {@link DocumentState} container stored for the specified {@link DocRestoreID}.
     * Returns <em>null</em> if the document state is not known yet.
     *
     * @param key The location of the corresponding document state.
     * @return The {@link DocumentState} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocumentState get(DocRestoreID key) throws OXException;

    /**
     * Fetches all document state mappings for the specified {@link DocRestoreID}s at once.
     * Returns unknown keys with a <em>null</em> value or a <em>null</em> map entry.
     * If no keys are specified at all, <em>null</em> can be returned.
     *
     * @param keys The keys of the documents. Key values need not be unique. Might be empty or null when there is no document at all.
     * @return A map containing a {@link DocumentState} container for every specified document key (unknown keys != null) or null.
     * @throws OXException  if operation cannot be performed safely
     */
    Map<DocRestoreID, DocumentState> get(Collection<DocRestoreID> keys) throws OXException;

    /**
     * Stores the specified {@link DocumentState} container for the given {@link DocRestoreID}.
     * Enlists the specified container and returns the previous container if there was one.
     * Returns the null if the container is unknown.
     *
     * @param key The location of the corresponding document state.
     * @param value The {@link DocumentState} container to store.
     * @return The previous {@link DocumentState} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocumentState set(DocRestoreID key,DocumentState value) throws OXException;

    /**
     * Stores the specified {@link DocumentState} container for the given {@link DocRestoreID}.
     * Enlists the specified container if no other container was stored for the specified key.
     *
     * @param key The location of the corresponding document state.
     * @param value The {@link DocumentState} container to store.
     * @throws OXException  if operation cannot be performed safely
     */
    void setIfAbsent(DocRestoreID key, DocumentState value) throws OXException;

    /**
     * Removes and returns the {@link DocumentState} container corresponding to the specified {@link DocRestoreID}.
     * Returns <em>null</em> if the container is unknown.
     *
     * @param key The location of the corresponding document state.
     * @return The {@link DocumentState} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocumentState remove(DocRestoreID key) throws OXException;

    /**
     * Removes all document state mappings corresponding to the specified {@link DocRestoreID}s at once.
     * Ignores unknown keys.
     * If no keys are specified at all, <em>null</em> can be returned.
     *
     * @param keys The keys of the documents. Key values need not be unique. Might be empty or null when there is no document at all.
     * @return The removed document container as Map entries or an empty Map.
     * @throws OXException  if operation cannot be performed safely
     */
    Map<DocRestoreID, DocumentState> remove(Collection<DocRestoreID> keys) throws OXException;
}
