// Stand-in for the middleware host's CryptographicServiceAuthenticationFactory: turns a client's authentication code into the authentication the crypto file access takes.
package com.calralia.ajax.requesthandler.crypto;

import com.calralia.exception.OXException;
import com.calralia.session.Session;

public interface CryptographicServiceAuthenticationFactory {

    String createAuthenticationFrom(Session session, String authCode) throws OXException;
}
