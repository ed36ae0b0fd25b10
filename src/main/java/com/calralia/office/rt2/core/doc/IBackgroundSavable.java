package com.calralia.office.rt2.core.doc;

import com.calralia.office.tools.common.error.ErrorCode;

/**
 * A document that the background save manager may save on its own: its state, and the save.
 */
public interface IBackgroundSavable {

    public boolean isModified();

    public boolean isSaveInProgress();

    public boolean isDisposed();

    public ErrorCode getLastSaveErrorCode();

    public long getLastSaveTimeStamp();

    public int getPendingOperationsCount();

    public boolean isOTEnabled();

    public void save(BackgroundSaveReason reason, boolean force) throws Exception;

    /**
     * Marks the document as handled in the current background save cycle.
     */
    public void setProcessedState(boolean processed);

    public Object getUniqueID();
}
