// Stand-in for the middleware host's MailPart: one part (an attachment) of a mail.
package com.calralia.mail.dataobjects;

import java.io.InputStream;

import com.calralia.exception.OXException;

public interface MailPart {

    InputStream getInputStream() throws OXException;
}
