// Stand-in for the middleware host's ManagedFile: a temporary file the host keeps under an id.
package com.calralia.filemanagement;

import java.io.InputStream;

import com.calralia.exception.OXException;

public interface ManagedFile {

    String getID();

    InputStream getInputStream() throws OXException;
}
