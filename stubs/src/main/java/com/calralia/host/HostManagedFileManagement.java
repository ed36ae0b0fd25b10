// Stand-in for the middleware host's managed files: files in a local folder, which the servers of this machine share
// (so they are distributed to them), removed once unused for longer than their time to live.
package com.calralia.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calralia.exception.OXException;
import com.calralia.filemanagement.DistributedFileManagement;
import com.calralia.filemanagement.ManagedFile;
import com.calralia.filemanagement.ManagedFileManagement;

public class HostManagedFileManagement implements ManagedFileManagement, DistributedFileManagement {

    private static final Logger LOG = LoggerFactory.getLogger(HostManagedFileManagement.class);

    private final Path folder;
    private final long timeToLive;
    private final Timer timer = new Timer("managed-file-cleaner", true);

    /**
     * Files unused for timeToLive milliseconds are removed; the folder is checked a tenth of that often.
     */
    public HostManagedFileManagement(Path folder, long timeToLive) throws IOException {
        this.folder = Files.createDirectories(folder);
        this.timeToLive = timeToLive;
        final long period = Math.max(1000, timeToLive / 10);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                removeExpired();
            }
        }, period, period);
    }

    @Override
    public ManagedFile createManagedFile(String id, InputStream in, boolean distribute) throws OXException {
        if (null == id) {
            throw new OXException("Invalid managed file id " + id);
        }
        final Path file = fileOf(id);
        try {
            final Path temp = Files.createTempFile(folder, "new", ".tmp");
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new OXException("Failed to create managed file " + id, e);
        }
        return managedFile(id, file);
    }

    @Override
    public ManagedFile getByID(String id) throws OXException {
        if (!contains(id)) {
            throw new OXException("No managed file " + id);
        }
        return managedFile(id, fileOf(id));
    }

    @Override
    public boolean contains(String id) {
        return (null != id) && touch(fileOf(id));
    }

    private static ManagedFile managedFile(String id, Path file) {
        return new ManagedFile() {
            @Override
            public String getID() {
                return id;
            }

            @Override
            public InputStream getInputStream() throws OXException {
                try {
                    return Files.newInputStream(file);
                } catch (IOException e) {
                    throw new OXException("No managed file " + id, e);
                }
            }
        };
    }

    private Path fileOf(String id) {
        return folder.resolve(DigestUtils.sha256Hex(id));
    }

    /**
     * Starts the file's time to live anew; false when it is gone.
     */
    private static boolean touch(Path file) {
        try {
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
            return true;
        } catch (NoSuchFileException e) {
            return false;
        } catch (IOException e) {
            LOG.warn("Failed to touch managed file " + file, e);
            return Files.exists(file);
        }
    }

    void removeExpired() {
        final long limit = System.currentTimeMillis() - timeToLive;
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(file -> {
                try {
                    return Files.getLastModifiedTime(file).toMillis() < limit;
                } catch (IOException e) {
                    return false;
                }
            }).forEach(file -> {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException e) {
                    LOG.warn("Failed to remove managed file " + file, e);
                }
            });
        } catch (IOException e) {
            LOG.warn("Failed to list managed files in " + folder, e);
        }
    }

    public void stop() {
        timer.cancel();
    }
}
