/*
 * Starts a test host in a temporary directory and takes its IResourceProvider from the bundle
 * context. For the text, spreadsheet and presentation modules it opens the Default template as a
 * zip and checks the first entry and the third one. It also checks that an unknown module, an
 * unknown template name, and an entry pointing at a location not listed in content.xml all give
 * null, and the finally block always stops the host.
 */
package com.calralia.office.templatemgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;
import com.calralia.office.templatemgr.api.IResourceEntry;
import com.calralia.office.templatemgr.api.IResourceProvider;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;

class ResourceProviderTest {

    @Test
    void defaultTemplateOfEachModule(@TempDir Path dir) throws Exception {
        OfficeHost host = TestHost.start(dir);
        try {
            BundleContext context = host.getBundleContext();
            IResourceProvider provider = context.getService(context.getServiceReference(IResourceProvider.class));
            String[][] expected = { { "text", "word/document.xml" }, { "spreadsheet", "xl/workbook.xml" }, { "presentation", "ppt/presentation.xml" } };
            for (String[] module : expected) {
                // Entries are looked up by module, resource type and name.
                IResourceEntry entry = provider.getEntry(module[0], "template", "Default");
                try (InputStream in = provider.getResource(entry); ZipInputStream zip = new ZipInputStream(in)) {
                    assertEquals("[Content_Types].xml", zip.getNextEntry().getName());
                    // The second entry is skipped whatever it is, and only the first and third are
                    // checked.
                    zip.getNextEntry();
                    assertEquals(module[1], zip.getNextEntry().getName());
                }
            }
            assertNull(provider.getEntry("drawing", "template", "Default"));
            assertNull(provider.getEntry("text", "template", "Letter"));
            // only locations listed in content.xml are opened
            assertNull(provider.getResource(new ResourceEntry("text", "template", "com/calralia/office/templatemgr/res/content.xml", "Letter", null)));
        } finally {
            host.stop();
        }
    }
}
