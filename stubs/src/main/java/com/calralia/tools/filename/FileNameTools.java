// Stand-in for the middleware host's FileNameTools: file names made safe for storages and downloads.
package com.calralia.tools.filename;

public final class FileNameTools {

    private FileNameTools() {
    }

    /**
     * The name with path separators, control and reserved characters replaced by '_'.
     */
    public static String sanitizeFilename(String fileName) {
        return null == fileName ? null : fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
