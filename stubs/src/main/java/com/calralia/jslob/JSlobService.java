// Stand-in for the middleware host's JSlobService: reads and writes a user's JSlob by id.
package com.calralia.jslob;

import com.calralia.exception.OXException;
import com.calralia.session.Session;

public interface JSlobService {

    JSlob get(String id, Session session) throws OXException;

    void set(String id, JSlob jslob, Session session) throws OXException;
}
