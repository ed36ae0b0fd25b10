// Stand-in for the middleware host's JSlob: a user's JSON configuration tree.
package com.calralia.jslob;

import org.json.JSONObject;

public interface JSlob {

    JSONObject getJsonObject();
}
