// Stand-in for the middleware host's ManagedFile: a file the host keeps for a time to live.
package com.calralia.filemanagement;

import java.io.InputStream;

import com.calralia.exception.OXException;

public interface ManagedFile {

    InputStream getInputStream() throws OXException;
}
