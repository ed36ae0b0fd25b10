// Stand-in for the middleware host's realtime ComponentHandle: the instance a component created for one resource ID, handed each stanza sent to it.
package com.calralia.realtime;

import com.calralia.exception.OXException;
import com.calralia.realtime.packet.Stanza;

public interface ComponentHandle {

    void process(Stanza stanza) throws OXException;
}
