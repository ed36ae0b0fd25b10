// Stand-in for the middleware host's JSlob store: the JSlob service "com.calralia.jslob.config" keeping each user's
// JSON trees by JSlob id (in memory), and the JSlobServiceRegistry that finds it by its service id.
package com.calralia.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.calralia.exception.OXException;
import com.calralia.jslob.DefaultJSlob;
import com.calralia.jslob.JSlob;
import com.calralia.jslob.JSlobService;
import com.calralia.jslob.registry.JSlobServiceRegistry;
import com.calralia.session.Session;

public class HostJSlobService implements JSlobServiceRegistry, JSlobService {

    static final String SERVICE_ID = "com.calralia.jslob.config";

    private final Map<String, String> trees = new ConcurrentHashMap<>();

    @Override
    public JSlobService getJSlobService(String serviceId) throws OXException {
        if (!SERVICE_ID.equals(serviceId)) {
            throw new OXException("No JSlob service " + serviceId);
        }
        return this;
    }

    /**
     * A copy of the user's stored tree, an empty tree when nothing is stored under the id yet.
     */
    @Override
    public JSlob get(String id, Session session) throws OXException {
        String tree = trees.get(key(id, session));
        return new DefaultJSlob(null == tree ? new JSONObject() : new JSONObject(tree));
    }

    @Override
    public void set(String id, JSlob jslob, Session session) throws OXException {
        trees.put(key(id, session), jslob.getJsonObject().toString());
    }

    private static String key(String id, Session session) throws OXException {
        if (null == session || session.getUserId() <= 0) {
            throw new OXException("JSlob " + id + ": the session has no user");
        }
        return session.getContextId() + "/" + session.getUserId() + "/" + id;
    }
}
