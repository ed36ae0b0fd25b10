// Stand-in for the middleware host's crypto file access: a file access that decrypts or encrypts with the user's
// authentication code.
package com.calralia.file.storage.composition.crypto;

import com.calralia.exception.OXException;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.session.Session;

public interface CryptoFileAccessFactory {

    /**
     * Wraps the plain access for the crypto action ("Decrypt" or "Encrypt"); throws when the authentication is not
     * the user's.
     */
    IDBasedFileAccess createAccess(IDBasedFileAccess plain, String cryptoAction, Session session, String authentication) throws OXException;
}
