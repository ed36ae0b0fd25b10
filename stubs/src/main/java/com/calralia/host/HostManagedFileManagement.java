// Stand-in for the middleware host's managed files: files in a temporary folder of this process, under their id.
package com.calralia.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.calralia.exception.OXException;
import com.calralia.filemanagement.ManagedFile;
import com.calralia.filemanagement.ManagedFileManagement;

public class HostManagedFileManagement implements ManagedFileManagement {

    private final Path dir;

    public HostManagedFileManagement(Path dir) {
        this.dir = dir;
    }

    @Override
    public ManagedFile getByID(String id) throws OXException {
        if (!contains(id)) {
            throw new OXException("No managed file " + id);
        }
        return managedFile(id);
    }

    @Override
    public boolean contains(String id) {
        return null != id && id.matches("[A-Za-z0-9._-]+") && Files.isRegularFile(dir.resolve(id));
    }

    @Override
    public ManagedFile createManagedFile(String id, InputStream data, boolean distribute) throws OXException {
        if (null == id || !id.matches("[A-Za-z0-9._-]+")) {
            throw new OXException("Invalid managed file id " + id);
        }
        try {
            Files.copy(data, dir.resolve(id), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new OXException("Cannot write managed file " + id, e);
        }
        return managedFile(id);
    }

    private ManagedFile managedFile(String id) {
        return new ManagedFile() {

            @Override
            public String getID() {
                return id;
            }

            @Override
            public InputStream getInputStream() throws OXException {
                try {
                    return Files.newInputStream(dir.resolve(id));
                } catch (IOException e) {
                    throw new OXException("Cannot read managed file " + id, e);
                }
            }
        };
    }
}
