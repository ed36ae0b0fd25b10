package com.calralia.office.hazelcast.core.doc;

import com.calralia.exception.OXException;
import com.calralia.office.tools.directory.DocResourceID;
import com.calralia.office.tools.directory.DocSaveState;

import java.util.Collection;
import java.util.Map;

/**
 * Directory of save states, one DocSaveState per DocResourceID. Every call may fail with
 * OXException, so a caller cannot assume a read or write took place. The batch get and batch
 * remove may return null when no keys are passed, so callers check the returned map itself for
 * null before looking at its entries. A Map holds each key once, so duplicate keys in the argument
 * appear as a single entry in the result. set replaces any entry and returns the one it displaced.
 * setIfAbsent returns nothing, so a caller that needs to know whether its value was stored must
 * read the entry back with get.
 */
public interface DocSaveStateDirectory {

    /**
     * Fetches the {@link DocSaveState} container stored for the specified {@link DocResourceID}.
     * Returns <em>null</em> if the document state is not known yet.
     *
     * @param key The location of the corresponding document state.
     * @return The {@link DocSaveState} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocSaveState get(DocResourceID key) throws OXException;

    /**
     * Fetches all document state mappings for the specified {@link DocResourceID}s at once.
     * Returns unknown keys with a <em>null</em> value or a <em>null</em> map entry.
     * If no keys are specified at all, <em>null</em> can be returned.
     *
     * @param keys The keys of the documents. Key values need not be unique. Might be empty or null when there is no document at all.
     * @return A map containing a {@link DocSaveState} container for every specified document key (unknown keys != null) or null.
     * @throws OXException  if operation cannot be performed safely
     */
    Map<DocResourceID, DocSaveState> get(Collection<DocResourceID> keys) throws OXException;

    /**
     * Stores the specified {@link DocSaveState} container for the given {@link DocResourceID}.
     * Enlists the specified container and returns the previous container if there was one.
     * Returns the null if the container is unknown.
     *
     * @param key The location of the corresponding document state.
     * @param value The {@link DocSaveState} container to store.
     * @return The previous {@link DocSaveState} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocSaveState set(DocResourceID key, DocSaveState value) throws OXException;

    /**
     * Stores the specified {@link DocSaveState} container for the given {@link DocResourceID}.
     * Enlists the specified container if no other container was stored for the specified key.
     *
     * @param key The location of the corresponding document state.
     * @param value The {@link DocSaveState} container to store.
     * @throws OXException  if operation cannot be performed safely
     */
    void setIfAbsent(DocResourceID key, DocSaveState value) throws OXException;

    /**
     * Removes and returns the {@link DocSaveState} container corresponding to the specified {@link DocResourceID}.
     * Returns <em>null</em> if the container is unknown.
     *
     * @param key The location of the corresponding document state.
     * @return The {@link DocSaveState} container stored for the key or <em>null</em> if the document state can't be found.
     * @throws OXException  if operation cannot be performed safely
     */
    DocSaveState remove(DocResourceID key) throws OXException;

    /**
     * Removes all document state mappings corresponding to the specified {@link DocResourceID}s at once.
     * Ignores unknown keys.
     * If no keys are specified at all, <em>null</em> can be returned.
     *
     * @param keys The keys of the documents. Key values need not be unique. Might be empty or null when there is no document at all.
     * @return The removed document container as Map entries or an empty Map.
     * @throws OXException  if operation cannot be performed safely
     */
    Map<DocResourceID, DocSaveState> remove(Collection<DocResourceID> keys) throws OXException;
}
