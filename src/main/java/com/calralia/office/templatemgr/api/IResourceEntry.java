/*
 * Describes a resource entry as five mutable string properties, module, group, location, title and
 * description, each with its own getter and setter.
 */
package com.calralia.office.templatemgr.api;

public interface IResourceEntry {
    String getModule();
    void setModule(String module);

    String getGroup();

    void setGroup(String group);

    String getLocation();

    void setLocation(String location);

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);
}
