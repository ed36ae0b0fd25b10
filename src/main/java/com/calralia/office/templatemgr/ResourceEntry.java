/*
 * Holds the five text values of one template resource: module, group, location, title and
 * description, each readable and replaceable through the interface methods.
 */
package com.calralia.office.templatemgr;

import com.calralia.office.templatemgr.api.IResourceEntry;

/**
 * One resource element of content.xml, as ResourceProvider reads it.
 */
public class ResourceEntry implements IResourceEntry {

    private String module;
    private String group;
    private String location;
    private String title;
    private String description;

    /**
     * Stores the values as given, with no check, so any of them may be null or empty.
     */
    public ResourceEntry(String module, String group, String location, String title, String description) {
        this.module = module;
        this.group = group;
        this.location = location;
        this.title = title;
        this.description = description;
    }

    @Override
    public String getModule() {
        return module;
    }

    /**
     * Setters change the entry in place, so every holder of this instance sees the new value.
     */
    @Override
    public void setModule(String module) {
        this.module = module;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public String getLocation() {
        return location;
    }

    /**
     * The location is kept as plain text; it is neither resolved nor checked against any file.
     */
    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
}
