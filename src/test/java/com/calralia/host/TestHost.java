package com.calralia.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Starts the host as its main class does, on the shipped settings plus the given lines, with the AJAX API on a free port
 * and the file storage in the given folder.
 */
public final class TestHost {

    public static OfficeHost start(Path dir, String... settings) throws Exception {
        Path file = dir.resolve("office.properties");
        Files.copy(Paths.get("conf/office.properties"), file);
        Files.writeString(file, "\nhost.http.port=0\nhost.filestore.path=" + dir.resolve("files") + "\n" + String.join("\n", settings) + "\n", StandardOpenOption.APPEND);
        return OfficeHost.start(file.toString());
    }
}
