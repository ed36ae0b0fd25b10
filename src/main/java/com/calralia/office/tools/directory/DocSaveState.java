/*
 * Mutable pair of a document id and a save-running flag; the id is fixed at construction, while
 * setSaveInProgress changes the flag in place.
 */
package com.calralia.office.tools.directory;

/**
 * Whether a save of the document is running somewhere in the cluster.
 */
public class DocSaveState {

    private final DocResourceID resourceId;
    private boolean saveInProgress;

    public DocSaveState(DocResourceID resourceId, boolean saveInProgress) {
        this.resourceId = resourceId;
        this.saveInProgress = saveInProgress;
    }

    public DocResourceID getResourceId() {
        return resourceId;
    }

    public boolean getSaveInProgress() {
        return saveInProgress;
    }

    /**
     * Changes this object itself, so every holder of it sees the new flag.
     */
    public void setSaveInProgress(boolean saveInProgress) {
        this.saveInProgress = saveInProgress;
    }
}
