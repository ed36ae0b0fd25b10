package com.calralia.office.hazelcast.core.doc;

import com.calralia.exception.OXException;
import com.calralia.office.tools.directory.DocRestoreID;
import com.calralia.office.tools.directory.DocumentResources;

import java.util.Collection;
import java.util.Map;

/**
 * Directory of DocumentResources containers. It uses the same DocRestoreID key type as
 * DocumentDirectory, so a document's state and its resources are addressed by equal keys in two
 * separate directories. The single get and remove return null for an unknown key. set returns the
 * replaced container, or null if there was none. setIfAbsent keeps an existing entry and gives no
 * sign of whether it stored the new one. The batch get and remove may return null for a null or
 * empty key collection, so callers check for that. Duplicate keys collapse to one map entry, and
 * every call can throw OXException.
 */
public interface DocumentResourcesDirectory {

    /**
     * Fetches the {@link DocumentResources} container stored for the specified {@link DocRestoreID}.
     * Returns <em>null</em> if the document state is not known yet.
     *
     * @param key The location of the corresponding document state.
     * @return The {@link DocumentResources} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocumentResources get(DocRestoreID key) throws OXException;

    /**
     * Fetches all document state mappings for the specified {@link DocRestoreID}s at once.
     * Returns unknown keys with a <em>null</em> value or a <em>null</em> map entry.
     * If no keys are specified at all, <em>null</em> can be returned.
     *
     * @param keys The keys of the documents. Key values need not be unique. Might be empty or null when there is no document at all.
     * @return A map containing a {@link DocumentResources} container for every specified document key (unknown keys != null) or null.
     * @throws OXException  if operation cannot be performed safely
     */
    Map<DocRestoreID, DocumentResources> get(Collection<DocRestoreID> keys) throws OXException;

    /**
     * Stores the specified {@link DocumentResources} container for the given {@link DocRestoreID}.
     * Enlists the specified container and returns the previous container if there was one.
     * Returns the null if the container is unknown.
     *
     * @param key The location of the corresponding document state.
     * @param value The {@link DocumentResources} container to store.
     * @return The previous {@link DocumentResources} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocumentResources set(DocRestoreID key,DocumentResources value) throws OXException;

    /**
     * Stores the specified {@link DocumentResources} container for the given {@link DocRestoreID}.
     * Enlists the specified container if no other container was stored for the specified key.
     *
     * @param key The location of the corresponding document state.
     * @param value The {@link DocumentResources} container to store.
     * @throws OXException  if operation cannot be performed safely
     */
    void setIfAbsent(DocRestoreID key,DocumentResources value) throws OXException;

    /**
     * Removes and returns the {@link DocumentResources} container corresponding to the specified {@link DocRestoreID}.
     * Returns <em>null</em> if the container is unknown.
     *
     * @param key The location of the corresponding document state.
     * @return The {@link DocumentResources} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocumentResources remove(DocRestoreID key) throws OXException;

    /**
     * Removes all document state mappings corresponding to the specified {@link DocRestoreID}s at once.
     * Ignores unknown keys.
     * If no keys are specified at all, <em>null</em> can be returned.
     *
     * @param keys The keys of the documents. Key values need not be unique. Might be empty or null when there is no document at all.
     * @return The removed document container as Map entries or an empty Map.
     * @throws OXException  if operation cannot be performed safely
     */
    Map<DocRestoreID, DocumentResources> remove(Collection<DocRestoreID> keys) throws OXException;
}
