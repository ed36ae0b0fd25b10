package com.calralia.office.realtime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;

/**
 * A client of one user in the group of one document (of folder 20), through the host's realtime route (/rt): the
 * component is "spreadsheet" for an xlsx file, "text" for any other.
 */
class RealtimeClient {
    final OfficeHost host;
    final String session;
    final String resource;
    final String fileId;
    final String app;
    String group;
    final List<JSONObject> inbox = new ArrayList<>();

    /**
     * The group's resource is the file's name in lower case after the prefix.
     */
    RealtimeClient(OfficeHost host, String session, String resource, String fileId, String groupPrefix) {
        this.host = host;
        this.session = session;
        this.resource = resource;
        this.fileId = fileId;
        this.app = fileId.endsWith(".xlsx") ? "spreadsheet" : "text";
        this.group = "synthetic." + app + "://1/" + groupPrefix + fileId.substring(fileId.indexOf('/') + 1, fileId.lastIndexOf('.')).toLowerCase();
    }

    JSONObject join() throws Exception {
        JSONObject connectData = new JSONObject().put("folder_id", "20").put("id", fileId).put("app", app).put("session", session);
        post(new JSONObject().put("to", group).put("payloads", new JSONArray().put(payload("group", "join", null)
            .put("payloads", new JSONArray().put(payload(app, "connectData", connectData))))));
        return await("getactions");
    }

    void leave() throws Exception {
        post(new JSONObject().put("to", group).put("payloads", new JSONArray().put(payload("group", "leave", null))));
    }

    /**
     * Sends a request of the component and answers the data of the reply element (see await), or null without one.
     */
    JSONObject send(String element, String child, JSONObject data, String reply) throws Exception {
        JSONObject request = payload(app, element, null);
        if (null != child) {
            request.put("payloads", new JSONArray().put(payload(app, child, data)));
        }
        post(new JSONObject().put("to", group).put("payloads", new JSONArray().put(request)));
        return (null == reply) ? null : await(reply);
    }

    void apply(String uuid, JSONObject... operations) throws Exception {
        send("applyActions", "actions", new JSONObject().put("uuid", uuid).put("actions", new JSONArray().put(new JSONObject().put("operations", new JSONArray(List.of(operations))))), null);
    }

    JSONObject await(String element) throws Exception {
        return await(element, data -> true);
    }

    /**
     * The data of the first payload of the element that came in and passes the test (waiting up to 10 s); the payloads
     * before it are dropped.
     */
    JSONObject await(String element, Predicate<JSONObject> test) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            while (!inbox.isEmpty()) {
                JSONObject payload = inbox.remove(0);
                if (payload.getString("element").equals(element) && test.test(payload.optJSONObject("data"))) {
                    return payload.optJSONObject("data");
                }
            }
            assertTrue(System.currentTimeMillis() < end, "no " + element + " for " + resource);
            collect(TestHost.call(host, "/rt?session=" + session + "&resource=" + resource + "&wait=200", null));
        }
    }

    /**
     * The first update whose connection status has the value.
     */
    JSONObject awaitStatus(String key, Object value) throws Exception {
        return await("update", data -> data.has("connectionStatus") && value.equals(data.getJSONObject("connectionStatus").opt(key)));
    }

    private void post(JSONObject stanza) throws Exception {
        JSONObject answer = TestHost.call(host, "/rt?session=" + session + "&resource=" + resource, stanza);
        assertTrue(answer.has("data"), answer.toString());
        collect(answer);
    }

    private void collect(JSONObject answer) {
        JSONArray stanzas = answer.getJSONArray("data");
        for (int i = 0; i < stanzas.length(); i++) {
            JSONArray payloads = stanzas.getJSONObject(i).getJSONArray("payloads");
            for (int j = 0; j < payloads.length(); j++) {
                inbox.add(payloads.getJSONObject(j));
            }
        }
    }

    static JSONObject payload(String namespace, String element, Object data) {
        return new JSONObject().put("namespace", namespace).put("element", element).put("data", data);
    }
}
