package com.calralia.office.rt2.core.doc;

/**
 * Processes the documents it collected, on the thread that calls it.
 */
public interface IProcessDocCollection {

    public void processDocCollection();
}
