/*
 * Loads a catalog of template resources from an XML file on the classpath into an in-memory list
 * the first time it is needed, then answers queries over that list. Every query path goes through
 * initEntries, which parses the file once behind a volatile flag and a lock. fillEntries walks the
 * module, group and resource elements and adds one entry for each resource element. The lookups
 * filter the shared list by module, group and title, and getResource finds an entry again by those
 * keys before opening its location as a classpath stream.
 */
package com.calralia.office.templatemgr;

import com.calralia.office.templatemgr.api.IResourceEntry;
import com.calralia.office.templatemgr.api.IResourceProvider;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceProvider implements IResourceProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceProvider.class);

    /**
     * The flag is volatile so that the unlocked read in initEntries sees the write made after
     * fillEntries has finished.
     */
    private volatile boolean initialized = false;
    /**
     * This list is filled once and then only read; getEntries() returns it directly rather than a
     * filtered copy.
     */
    private ArrayList<IResourceEntry> entries = new ArrayList<IResourceEntry>();

    // lazily reads the entries once, using double-checked locking
    protected boolean initEntries() {
        boolean isInit = initialized;

        if (!isInit) {
            synchronized (this) {
                // The flag is read again under the lock so that a thread that waited while another
                // thread filled the list does not parse the file a second time.
                isInit = initialized;
                if (!isInit) {
                    fillEntries();
                    // The flag is set even when fillEntries caught and logged an error, so a
                    // failed read is not retried and the list keeps whatever was added before the
                    // failure.
                    initialized = true;
                    isInit = true;
                }
            }
        }
        return isInit;
    }

    protected void fillEntries() {
        InputStream inputStm = null;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            if (null != factory) {
                final DocumentBuilder builder = factory.newDocumentBuilder();
                inputStm = getClass().getClassLoader().getResourceAsStream("com/calralia/office/templatemgr/res/content.xml");
                // If there is no builder or the file is not found, doc stays null and the list
                // stays empty, with nothing logged.
                final Document doc = ((null != builder) && (null != inputStm) ? builder.parse(inputStm) : null);
                if (null != doc) {
                    doc.getDocumentElement().normalize();
                    // getElementsByTagName matches descendants at any depth, so a resource element
                    // is found under its group even when it is nested more deeply.
                    final NodeList modules = doc.getElementsByTagName("module");
                    for (int i = 0; i < modules.getLength(); i++) {
                        Node module = modules.item(i);
                        if (Node.ELEMENT_NODE == module.getNodeType()) {
                            // A module without a name attribute makes getNamedItem return null,
                            // and the resulting exception ends the whole read in the catch below.
                            final String moduleName = module.getAttributes().getNamedItem("name").getNodeValue();
                            final NodeList groups = ((Element) module).getElementsByTagName("group");
                            for (int j = 0; j < groups.getLength(); j++) {
                                final Node group = groups.item(j);
                                if (Node.ELEMENT_NODE == group.getNodeType()) {
                                    final String groupName = group.getAttributes().getNamedItem("name").getNodeValue();
                                    final NodeList resources = ((Element) group).getElementsByTagName("resource");
                                    for (int k = 0; k < resources.getLength(); k++) {
                                        final Node resource = resources.item(k);
                                        if (Node.ELEMENT_NODE == resource.getNodeType()) {
                                            final NamedNodeMap attribs = resource.getAttributes();
                                            final String location = attribs.getNamedItem("location").getNodeValue();
                                            final String name = attribs.getNamedItem("name").getNodeValue();
                                            // The description is the concatenated text of all text
                                            // nodes inside the resource element.
                                            final String description = resource.getTextContent();
                                            entries.add(new ResourceEntry(moduleName, groupName, location, name, description));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // entries read so far are kept, the rest is skipped
            LOG.error("Template resources could not be read completely", e);
            // The finally block still runs after this return, so the stream is closed on failure
            // too.
            return;
        } finally {
            // closeQuietly accepts null, which covers the case where the stream was never opened.
            IOUtils.closeQuietly(inputStm);
        }
    }

    @Override
    public List<IResourceEntry> getEntries() {
        initEntries();
        return entries;
    }

    @Override
    public List<IResourceEntry> getEntries(String module) {
        // A null group matches every group, so this returns all entries of the module.
        return getEntries(module, null);
    }

    @Override
    public List<IResourceEntry> getEntries(String module, String group) {
        final ArrayList<IResourceEntry> retList = new ArrayList<IResourceEntry>();

        initEntries();
        final Iterator<IResourceEntry> iter = entries.iterator();
        while (iter.hasNext()) {
            final IResourceEntry entry = iter.next();

            // A null module or group acts as a wildcard; for example, getEntries(null, null)
            // returns a new list holding every entry in file order.
            if (((null == module) || entry.getModule().equals(module))
                    && ((null == group) || entry.getGroup().equals(group))) {
                retList.add(entry);
            }
        }
        return retList;
    }

    @Override
    public IResourceEntry getEntry(String module, String group, String title) {
        IResourceEntry retEntry = null;

        // If any key is null, the method returns null without loading the catalog.
        if ((null != module) && (null != group) && (null != title)) {
            initEntries();
            final Iterator<IResourceEntry> iter = entries.iterator();
            // The loop stops at the first match, so duplicate module, group and title triples
            // resolve to the earliest entry in the file.
            while ((null == retEntry) && iter.hasNext()) {
                final IResourceEntry entry = iter.next();
                if (entry.getModule().equals(module) && entry.getGroup().equals(group) && entry.getTitle().equals(title)) {
                    retEntry = entry;
                }
            }
        }
        return retEntry;
    }

    @Override
    public InputStream getResource(IResourceEntry entry) {
        BufferedInputStream retStm = null;

        if (null != entry) {
            // The entry is looked up again by its keys, so only catalog entries are opened, using
            // the stored location rather than the argument's.
            final IResourceEntry theEntry = getEntry(entry.getModule(), entry.getGroup(), entry.getTitle());

            if ((null != theEntry) && (null != theEntry.getLocation())) {
                final InputStream inputStm = getClass().getClassLoader().getResourceAsStream(theEntry.getLocation());
                if (null != inputStm) {
                    // The caller must close the returned stream; the method returns null when the
                    // entry or its file is not found.
                    retStm = new BufferedInputStream(inputStm);
                }
            }
        }
        return retStm;
    }

    @Override
    public String getLocation() {
        // Returns the path of the jar or directory this class was loaded from.
        return getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
    }

}
