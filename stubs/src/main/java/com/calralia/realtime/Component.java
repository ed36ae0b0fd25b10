// Stand-in for the middleware host's realtime Component: a registered service that creates the group handle for a new resource ID.
package com.calralia.realtime;

import com.calralia.exception.OXException;
import com.calralia.realtime.packet.ID;

public interface Component {

    /**
     * The component's name: groups of this component are addressed as synthetic.&lt;id&gt;://&lt;context&gt;/&lt;resource&gt;.
     */
    String getId();

    /**
     * Creates the handle for the group with the given ID, when its first client joins.
     */
    ComponentHandle create(ID id) throws OXException;
}
