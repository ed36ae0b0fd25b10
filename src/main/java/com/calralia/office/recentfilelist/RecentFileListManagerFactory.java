/*
 * Declares how a recent file list manager is built for one session.
 */
package com.calralia.office.recentfilelist;

import com.calralia.session.Session;

public interface RecentFileListManagerFactory {
    RecentFileListManager create(Session session);
}
