// Stand-in for the middleware host's realtime Message: the stanza type clients and groups exchange.
package com.calralia.realtime.packet;

public class Message extends Stanza {

    public Message() {
        super();
    }
}
