/*
 * Exposes the loggable message holders a manager owns, so they can be logged together.
 */
package com.calralia.office.rt2.core.logging;

import java.util.Collection;

/**
 * {@link IMessagesObjectManager}
 *
 */
public interface IMessagesObjectManager {

    public Collection<IMessagesLoggable> getManagedCollection();
}
