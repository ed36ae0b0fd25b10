// Stand-in for the middleware host's FileStoragePermission: a user's rights on a folder and its files.
package com.calralia.file.storage;

public interface FileStoragePermission {

    int NO_PERMISSIONS = 0;

    int READ_FOLDER = 2;

    int CREATE_OBJECTS_IN_FOLDER = 4;

    int READ_ALL_OBJECTS = 4;

    int WRITE_ALL_OBJECTS = 4;

    int DELETE_ALL_OBJECTS = 4;

    int getFolderPermission();

    int getReadPermission();

    int getWritePermission();

    int getDeletePermission();
}
