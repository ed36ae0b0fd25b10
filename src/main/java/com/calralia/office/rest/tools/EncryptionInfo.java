package com.calralia.office.rest.tools;

import com.calralia.tools.session.ServerSession;

import org.apache.commons.lang3.StringUtils;

/**
 * The encryption info a document is read with: the authentication that the crypto file access takes for the user.
 */
public class EncryptionInfo {

    private EncryptionInfo() {
    }

    /**
     * @return the info, or null without an auth code
     */
    public static String createEncryptionInfo(ServerSession session, String authCode) {
        return StringUtils.isEmpty(authCode) ? null : authCode;
    }
}
