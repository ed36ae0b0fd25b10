// Stand-in for the middleware host's crypto file access: accepts only the user's own authentication code
// (host.user.<name>.cryptoAuth) and refuses any other. The local storage keeps no encrypted content, so a granted
// access reads and writes as the plain one does.
package com.calralia.host;

import com.calralia.config.ConfigurationService;
import com.calralia.ajax.requesthandler.crypto.CryptographicServiceAuthenticationFactory;
import com.calralia.exception.OXException;
import com.calralia.file.storage.composition.IDBasedFileAccess;
import com.calralia.file.storage.composition.crypto.CryptoFileAccessFactory;
import com.calralia.session.Session;

public class HostCryptoFileAccessFactory implements CryptoFileAccessFactory, CryptographicServiceAuthenticationFactory {

    private final ConfigurationService config;

    public HostCryptoFileAccessFactory(ConfigurationService config) {
        this.config = config;
    }

    @Override
    public IDBasedFileAccess createAccess(IDBasedFileAccess plain, String cryptoAction, Session session, String authentication) throws OXException {
        String expected = config.getProperty("host.user." + session.getLogin() + ".cryptoAuth");
        if (null == expected || !expected.equals(authentication)) {
            throw new OXException("Unknown authentication code for " + cryptoAction);
        }
        return plain;
    }

    /**
     * The authentication of a client's code is the code itself; only the user's own code is accepted.
     */
    @Override
    public String createAuthenticationFrom(Session session, String authCode) throws OXException {
        String expected = config.getProperty("host.user." + session.getLogin() + ".cryptoAuth");
        if (null == expected || !expected.equals(authCode)) {
            throw new OXException("Unknown authentication code");
        }
        return authCode;
    }
}
