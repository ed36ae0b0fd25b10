package com.calralia.office.spellcheck.impl.client;

import com.calralia.office.tools.annotation.NonNull;
import com.calralia.office.tools.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Caches a version taken from the handler. Once a valid version is cached, the handler is not
 * asked again until setVersionInvalid resets it.
 */
public class VersionValidator {

    public static final int VERSION_INVALID = -1;

    // -------------------------------------------------------------------------

    public interface GetVersionHandler {

        /**
         * Gets the current validator version, if available. Negative values
         * are clipped to {@link VersionValidator#VERSION_INVALID} by the
         * version validator.
         *
         * @return
         *  The current version of an object to be cached (zero or greater), or
         *  a negative value, if the version is not available.
         */
        int getVersion();
    }

    // -------------------------------------------------------------------------

    public interface VersionChangedHandler {

        /**
         * Receives the current version of an object to be cached.
         *
         * @param oldVersion
         *  The version before the change.
         *
         * @param newVersion
         *  The current version of the cached object, or
         *  {@link VersionValidator#VERSION_INVALID}, if the valid version
         *  has been lost.
         */
        void versionChanged(int oldVersion, int newVersion);
    }

    // -------------------------------------------------------------------------

    private final AtomicBoolean         m_enabled;
    private final GetVersionHandler     m_getVersionHandler;
    private final VersionChangedHandler m_gotValidVersionHandler;
    private final VersionChangedHandler m_lostValidVersionHandler;

    // -------------------------------------------------------------------------

    private int m_version;

    // -------------------------------------------------------------------------

    public VersionValidator(@NonNull GetVersionHandler getVersionHandler, @Nullable VersionChangedHandler gotValidVersionHandler, @Nullable VersionChangedHandler lostValidVersionHandler) {

        this.m_enabled = new AtomicBoolean(true);
        // Starts as invalid, so the first getVersion call asks the handler.
        this.m_version = VERSION_INVALID;

        this.m_getVersionHandler = getVersionHandler;
        this.m_gotValidVersionHandler = gotValidVersionHandler;
        this.m_lostValidVersionHandler = lostValidVersionHandler;
    }

    // -------------------------------------------------------------------------

    public void setEnabled(boolean enabled) {
        m_enabled.set(enabled);
    }
    public boolean isEnabled() {
        return m_enabled.get();
    }

    // -------------------------------------------------------------------------

    public int getVersion() {
        // The disabled check runs outside the lock and leaves the cached version alone. After
        // re-enabling, the earlier cached value is returned again.
        int version;

        // do not query the version, if the validator is disabled
        if (!isEnabled())
            return VERSION_INVALID;

        synchronized (this) {

            int oldVersion = this.m_version;

            // The handler is asked only while nothing valid is cached. A cached valid version is
            // never refreshed here.
            if ((VERSION_INVALID == oldVersion)) {

                // get the current version and clip it to VERSION_INVALID for robust comparison
                int currentVersion = Math.max(m_getVersionHandler.getVersion(), VERSION_INVALID);

                // Zero counts as a valid version. For example, -5 is clipped to -1 and nothing is
                // stored.
                if (currentVersion > VERSION_INVALID) {
                    this.m_version = currentVersion;

                    // call the handler, if a valid version has been received
                    if (null != m_gotValidVersionHandler) {
                        // The handler runs while this object's monitor is held, so other threads
                        // calling the validator wait until it returns.
                        m_gotValidVersionHandler.versionChanged(oldVersion, currentVersion);
                    }
                }
            }

            version = this.m_version;
        }

        return version;
    }

    /**
     * Does nothing when no valid version is cached, so the lost handler fires at most once for
     * each valid version. With false the reset is silent.
     */
    public synchronized void setVersionInvalid(boolean notifyLostValidVersion) {
        int oldVersion = m_version;
        if (oldVersion > VERSION_INVALID) {

            m_version = VERSION_INVALID;

            // call the handler, if the valid version has been lost
            if (notifyLostValidVersion && (null != m_lostValidVersionHandler)) {
                m_lostValidVersionHandler.versionChanged(oldVersion, VERSION_INVALID);
            }
        }
    }

    public void validate() {
        // The return value is discarded. The call only triggers a fetch, and the got-valid handler
        // if one is set.
        getVersion(); // checks if version is valid
    }

    public boolean isValid() {
        // May ask the handler and fire the got-valid handler as a side effect. Always false while
        // disabled.
        return getVersion() > VERSION_INVALID;
    }
}
