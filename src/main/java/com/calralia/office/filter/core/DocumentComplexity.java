package com.calralia.office.filter.core;

import com.calralia.office.filter.api.FilterException;
import com.calralia.office.filter.api.FilterException.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Checks the uncompressed size of the .xml entries in a zip package against two optional limits.
 */
public class DocumentComplexity {

    /**
     * A limit of zero or less disables its check. The caller's stream is always consumed and
     * closed, and a new stream over the same bytes is returned.
     */
    public static InputStream checkDocumentComplexity(InputStream inputStream, long maxAllowedXmlSizeMatchingComplexity, long maxAllowedXmlSizeMatchingMemory) throws FilterException {
        // immediately return the inputStream because there is no limit for any check
        if ((maxAllowedXmlSizeMatchingComplexity <= 0) && (maxAllowedXmlSizeMatchingMemory <= 0) && (inputStream instanceof ByteArrayInputStream)) {
            // Only when both limits are off and the stream is already in memory; otherwise it is
            // copied even without limits.
            return inputStream;
        }

        InputStream returnValue = null;

        // ensure a ByteArrayInputStream - we have to read through the stream twice
        long xmlFileSize = 0;
        final byte[] bytes;
        try {
            // Buffered so the zip can be scanned and then handed back unread.
            bytes = IOUtils.toByteArray(inputStream);
        } catch (IOException e1) {
            // throw an exception if there is any IO error
            throw new FilterException("", ErrorCode.COMPLEXITY_TOO_HIGH);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        inputStream = new ByteArrayInputStream(bytes);

        // initialize the ZipInputStream for checking all xml entries
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = null;
        final byte [] buffer = new byte[65536];
        try {
            // read through all zip entries and count all xml files
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                final String zipEntryName = zipEntry.getName();
                if (zipEntryName.endsWith(".xml")) {
                    // Counts decompressed bytes: three 40000-byte .xml entries give 120000. A
                    // total equal to a limit passes.
                    for (int read = zipInputStream.read(buffer); read >= 0; read = zipInputStream.read(buffer)) {
                        xmlFileSize += read;
                    }
                }
                // Entries not ending in .xml are skipped here without being counted.
                zipInputStream.closeEntry();
                // throw an exception if the size exceeds the complexity limit
                if ((maxAllowedXmlSizeMatchingComplexity > 0) && (xmlFileSize > maxAllowedXmlSizeMatchingComplexity)) {
                    throw new FilterException("", ErrorCode.COMPLEXITY_TOO_HIGH);
                }
            }
            // throw an exception if the size exceeds the memory consumption limit
            if ((maxAllowedXmlSizeMatchingMemory > 0) && (xmlFileSize > maxAllowedXmlSizeMatchingMemory)) {
                // Checked only after every entry; unlike the complexity error, this one carries
                // the limit value.
                throw new FilterException("", ErrorCode.COMPLEXITY_TOO_HIGH, maxAllowedXmlSizeMatchingMemory);
            }
            // create a new input stream at this point for any further processing
            returnValue = new ByteArrayInputStream(bytes);
        } catch (IOException e) {
            // throw an exception if there is any IO error
            throw new FilterException("", ErrorCode.COMPLEXITY_TOO_HIGH);
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
            }
            IOUtils.closeQuietly(inputStream);
        }

        return returnValue;
    }

}
