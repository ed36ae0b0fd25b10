package com.calralia.office.rt2.core.doc;

/**
 * Told by the RT2DocStateNotifier when a document processor is created or disposed.
 */
public interface IDocNotificationHandler {

    public void docProcessorCreated(RT2DocProcessor aCreatedInstance);

    public void docProcessorDisposed(RT2DocProcessor aDisposedInstance);
}
