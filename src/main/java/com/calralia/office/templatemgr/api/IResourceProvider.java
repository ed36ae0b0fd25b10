/*
 * Declares how resource entries are listed in full or narrowed by module and then group, looked up
 * one at a time by module, group and title, and opened as input streams.
 */
package com.calralia.office.templatemgr.api;

import java.io.InputStream;
import java.util.List;

public interface IResourceProvider {
    List<IResourceEntry> getEntries();
    List<IResourceEntry> getEntries(String module);
    List<IResourceEntry> getEntries(String module, String group);
    IResourceEntry getEntry(String module, String group, String title);
    InputStream getResource(IResourceEntry entry);
    String getLocation();
}
