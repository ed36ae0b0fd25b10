// Stand-in for the middleware host's file storage on a local folder (host.filestore.path): one storage account, the
// default one that plain numeric folder ids name (FolderID.DEFAULT_SERVICE / DEFAULT_ACCOUNT). A folder is a directory,
// a file's id is "<folder id>/<file name>" (so it changes with its name); each save keeps the former content as an older
// version under ".versions". A folder whose number is a user's id (host.user.<name>.id) is that user's documents folder
// and only that user's; other folders are open to every signed-in user.
package com.calralia.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import com.calralia.config.ConfigurationService;
import com.calralia.exception.OXException;
import com.calralia.file.storage.DefaultFile;
import com.calralia.file.storage.File;
import com.calralia.file.storage.FileStorageCapability;
import com.calralia.file.storage.FileStoragePermission;
import com.calralia.file.storage.composition.FolderID;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.IDBasedFileAccessFactory;
import com.calralia.file.storage.composition.IDBasedFolderAccess;
import com.calralia.file.storage.composition.IDBasedFolderAccessFactory;
import com.calralia.session.Session;

public class HostFileAccessFactory implements IDBasedFileAccessFactory {

    private static final Set<FileStorageCapability> CAPABILITIES = EnumSet.of(FileStorageCapability.EFFICIENT_RETRIEVAL);

    private static final String VERSIONS = ".versions";

    private final Path root;

    private final Set<String> userFolders = new HashSet<>();

    public HostFileAccessFactory(ConfigurationService config) throws IOException, OXException {
        root = Files.createDirectories(Path.of(config.getProperty("host.filestore.path", "var/filestore")));
        config.getProperties((name, value) -> name.startsWith("host.user.") && name.endsWith(".id")).values().forEach(id -> userFolders.add(id.trim()));
    }

    @Override
    public IDBasedFileAccess createAccess(Session session) {
        return new IDBasedFileAccess() {

            /**
             * True when the account has all the capabilities; an account other than the local folder's is unknown.
             */
            @Override
            public boolean supports(String serviceId, String accountId, FileStorageCapability... capabilities) throws OXException {
                checkUser(session);
                if (!FolderID.DEFAULT_SERVICE.equals(serviceId) || !FolderID.DEFAULT_ACCOUNT.equals(accountId)) {
                    throw new OXException("Unknown file storage account " + serviceId + "://" + accountId);
                }
                return CAPABILITIES.containsAll(Arrays.asList(capabilities));
            }

            @Override
            public File getFileMetadata(String id, String version) throws OXException {
                Path path = readable(session, id, version);
                String folderId = id.substring(0, id.indexOf('/'));
                String name = id.substring(id.indexOf('/') + 1);
                try {
                    DefaultFile file = new DefaultFile();
                    file.setId(id);
                    file.setFolderId(folderId);
                    file.setFileName(name);
                    file.setTitle(name);
                    file.setFileMIMEType(Files.probeContentType(Path.of(name)));
                    file.setFileSize(Files.size(path));
                    file.setLastModified(new Date(Files.getLastModifiedTime(path).toMillis()));
                    file.setVersion(isCurrent(version) ? String.valueOf(currentVersion(folderId, name)) : version);
                    try (InputStream in = Files.newInputStream(path)) {
                        file.setFileMD5Sum(DigestUtils.md5Hex(in));
                    }
                    return file;
                } catch (IOException e) {
                    throw new OXException("File storage: cannot read " + id, e);
                }
            }

            @Override
            public InputStream getDocument(String id, String version) throws OXException {
                try {
                    return Files.newInputStream(readable(session, id, version));
                } catch (IOException e) {
                    throw new OXException("File storage: cannot read " + id, e);
                }
            }

            @Override
            public void saveDocument(File document, InputStream data) throws OXException {
                String folderId = document.getFolderId();
                if (permission(session, folderId).getWritePermission() < FileStoragePermission.WRITE_ALL_OBJECTS) {
                    throw new OXException(OXException.Category.PERMISSION_DENIED, "File storage: no permission to write into folder " + folderId);
                }
                String name = Path.of(document.getFileName()).getFileName().toString();
                try {
                    Path folder = Files.createDirectories(folder(folderId));
                    Path target = folder.resolve(name);
                    // a new file does not replace one of the same name: it is numbered "name (n).ext"
                    String given = name;
                    for (int n = 1; null == document.getId() && Files.exists(target); n++) {
                        int dot = given.lastIndexOf('.');
                        name = (dot <= 0) ? given + " (" + n + ")" : given.substring(0, dot) + " (" + n + ")" + given.substring(dot);
                        target = folder.resolve(name);
                    }
                    if (Files.exists(target)) {
                        Path versions = Files.createDirectories(folder.resolve(VERSIONS).resolve(name));
                        Files.move(target, versions.resolve(String.valueOf(currentVersion(folderId, name))));
                    }
                    MessageDigest md5 = DigestUtils.getMd5Digest();
                    Files.copy(new java.security.DigestInputStream(data, md5), target, StandardCopyOption.REPLACE_EXISTING);
                    document.setId(folderId + "/" + name);
                    document.setFileName(name);
                    document.setTitle(name);
                    document.setFileSize(Files.size(target));
                    document.setFileMD5Sum(Hex.encodeHexString(md5.digest()));
                    document.setVersion(String.valueOf(currentVersion(folderId, name)));
                    document.setLastModified(new Date());
                } catch (IOException e) {
                    throw new OXException("File storage: cannot write " + name + " into folder " + folderId, e);
                }
            }

            @Override
            public void saveFileMetadata(File document, long sequenceNumber) throws OXException {
                Path path = readable(session, document.getId(), null);
                String folderId = document.getId().substring(0, document.getId().indexOf('/'));
                String name = Path.of(document.getFileName()).getFileName().toString();
                if (permission(session, folderId).getWritePermission() < FileStoragePermission.WRITE_ALL_OBJECTS) {
                    throw new OXException(OXException.Category.PERMISSION_DENIED, "File storage: no permission to rename " + document.getId());
                }
                Path target = path.resolveSibling(name);
                if (!target.equals(path)) {
                    if (name.startsWith(".") || Files.exists(target)) {
                        throw new OXException("File storage: cannot rename " + document.getId() + " to " + name);
                    }
                    try {
                        Files.move(path, target);
                        Path versions = path.resolveSibling(VERSIONS).resolve(path.getFileName().toString());
                        if (Files.isDirectory(versions)) {
                            Files.move(versions, versions.resolveSibling(name));
                        }
                    } catch (IOException e) {
                        throw new OXException("File storage: cannot rename " + document.getId(), e);
                    }
                }
                document.setId(folderId + "/" + name);
                document.setFolderId(folderId);
                document.setFileName(name);
                document.setTitle(name);
            }

            @Override
            public List<String> removeDocument(List<String> ids, long sequenceNumber) throws OXException {
                List<String> kept = new ArrayList<>();
                for (String id : ids) {
                    try {
                        Path path = readable(session, id, null);
                        if (permission(session, id.substring(0, id.indexOf('/'))).getDeletePermission() < FileStoragePermission.DELETE_ALL_OBJECTS) {
                            kept.add(id);
                            continue;
                        }
                        Files.delete(path);
                        Path versions = path.resolveSibling(VERSIONS).resolve(path.getFileName().toString());
                        if (Files.isDirectory(versions)) {
                            try (java.util.stream.Stream<Path> old = Files.list(versions)) {
                                for (Path version : (Iterable<Path>) old::iterator) {
                                    Files.delete(version);
                                }
                            }
                            Files.delete(versions);
                        }
                    } catch (IOException | OXException e) {
                        kept.add(id);
                    }
                }
                return kept;
            }

            @Override
            public void startTransaction() {
            }

            @Override
            public void commit() {
            }

            @Override
            public void rollback() {
            }

            @Override
            public void finish() {
            }
        };
    }

    /**
     * The folder side of the same storage.
     */
    public IDBasedFolderAccessFactory folders() {
        return session -> new IDBasedFolderAccess() {

            @Override
            public FileStoragePermission getOwnPermission(String folderId) throws OXException {
                return permission(session, folderId);
            }

            @Override
            public String getPersonalFolderId() throws OXException {
                checkUser(session);
                return String.valueOf(session.getUserId());
            }
        };
    }

    private static void checkUser(Session session) throws OXException {
        if (session.getUserId() <= 0) {
            throw new OXException("File storage: the session has no user");
        }
    }

    private Path folder(String folderId) throws OXException {
        try {
            return root.resolve(String.valueOf(Long.parseLong(new FolderID(folderId).getFolderId())));
        } catch (RuntimeException e) {
            throw new OXException(OXException.Category.NOT_FOUND, "File storage: unknown folder " + folderId);
        }
    }

    /**
     * All rights in the folder, or none in another user's documents folder.
     */
    private FileStoragePermission permission(Session session, String folderId) throws OXException {
        checkUser(session);
        String folder = folder(folderId).getFileName().toString();
        int level = (userFolders.contains(folder) && !folder.equals(String.valueOf(session.getUserId()))) ? FileStoragePermission.NO_PERMISSIONS : FileStoragePermission.WRITE_ALL_OBJECTS;
        return new FileStoragePermission() {

            @Override
            public int getFolderPermission() {
                return level;
            }

            @Override
            public int getReadPermission() {
                return level;
            }

            @Override
            public int getWritePermission() {
                return level;
            }

            @Override
            public int getDeletePermission() {
                return level;
            }
        };
    }

    private Path readable(Session session, String id, String version) throws OXException {
        int slash = null == id ? -1 : id.indexOf('/');
        if (slash < 0) {
            throw new OXException(OXException.Category.NOT_FOUND, "File storage: unknown file " + id);
        }
        String folderId = id.substring(0, slash);
        String name = id.substring(slash + 1);
        if (permission(session, folderId).getReadPermission() < FileStoragePermission.READ_ALL_OBJECTS) {
            throw new OXException(OXException.Category.PERMISSION_DENIED, "File storage: no permission to read " + id);
        }
        Path path = (isCurrent(version) || version.equals(String.valueOf(currentVersion(folderId, name)))) ? folder(folderId).resolve(name)
            : folder(folderId).resolve(VERSIONS).resolve(name).resolve(version);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !Files.isRegularFile(path)) {
            throw new OXException(OXException.Category.NOT_FOUND, "File storage: unknown file " + id + (isCurrent(version) ? "" : " in version " + version));
        }
        return path;
    }

    private static boolean isCurrent(String version) {
        return null == version || version.isEmpty() || "0".equals(version);
    }

    private int currentVersion(String folderId, String name) throws OXException {
        String[] older = folder(folderId).resolve(VERSIONS).resolve(name).toFile().list();
        return (null == older ? 0 : older.length) + 1;
    }
}
