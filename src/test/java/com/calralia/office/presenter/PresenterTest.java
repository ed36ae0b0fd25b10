/*
 * Drives the remote presenter through the host's realtime route with two logged-in users, anna and
 * bert. Each sends stanzas as JSON bodies to /rt and reads the stanzas returned in the answer's
 * data array. The host is started once for the class with maxParticipants set to 2. The two tests
 * use different groups, so their presentations don't interfere. Helpers build join, leave and
 * presenter stanzas and pick out the element, data and connection status of returned stanzas, and
 * call turns any error answer into an assertion failure.
 */
package com.calralia.office.presenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calralia.host.OfficeHost;
import com.calralia.host.TestHost;

/**
 * The remote presenter through the running host: clients of two users over the realtime route.
 */
class PresenterTest {

    @TempDir
    static Path dir;

    static OfficeHost host;
    static String anna;
    static String bert;

    @BeforeAll
    static void start() throws Exception {
        // The limit of 2 is what joinPastTheParticipantLimit runs into: after anna starts and
        // bert's client b1 joins, the join of his second client b2 is refused.
        host = TestHost.start(dir, "com.calralia.office.presenter.maxParticipants=2");
        anna = login("anna");
        bert = login("bert");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    @Test
    void presentation() throws Exception {
        String group = "synthetic.presenter://1/talk";
        // The first stanza of anna's answer carries the reply to her group join.
        assertEquals("join", element(send(anna, "a", join(group)), 0));
        send(bert, "b", join(group));
        // bert has no remote_presenter capability: his start is ignored, anna's goes through
        send(bert, "b", action(group, "startPresentation", 0));
        // The status read is from the last stanza of the answer to anna's own start.
        JSONObject started = status(send(anna, "a", action(group, "startPresentation", 0)));
        assertEquals("Anna", started.getString("presenterName"));
        assertTrue(joined(started, 0));

        send(bert, "b", action(group, "joinPresentation", -1));
        // A fetch posts no body and returns the stanzas waiting for that client; after bert's
        // joinPresentation, the entry at index 1 of activeUsers is joined.
        assertTrue(joined(status(fetch(anna, "a")), 1));
        send(anna, "a", action(group, "updateSlide", 3));
        assertEquals(3, status(fetch(bert, "b")).getInt("activeSlide"));
        send(anna, "a", action(group, "pausePresentation", -1));
        assertTrue(status(fetch(bert, "b")).getBoolean("paused"));
        send(anna, "a", action(group, "continuePresentation", -1));
        assertFalse(status(fetch(bert, "b")).getBoolean("paused"));
        // The presentation is paused again just before the leave, so the assertions after it can
        // show that the presenter leaving also clears the pause.
        send(anna, "a", action(group, "pausePresentation", -1));

        // Leaving is a plain group stanza, not a presenter action.
        JSONArray signOff = send(anna, "a", new JSONObject().put("to", group).put("payloads", new JSONArray().put(payload("group", "leave", null))));
        assertEquals("leave", element(signOff, 0));
        JSONObject left = status(fetch(bert, "b"));
        // Once the presenter has left, presenterId is the empty string and only one active user
        // remains.
        assertEquals("", left.getString("presenterId"));
        assertEquals(1, left.getJSONArray("activeUsers").length());
        // the presenter left a paused presentation: the next one starts unpaused, without participants
        assertFalse(left.getBoolean("paused"));
        assertFalse(joined(left, 0));
    }

    @Test
    void joinPastTheParticipantLimit() throws Exception {
        String group = "synthetic.presenter://1/full";
        // The different resources a-full, b1 and b2 make separate clients, so bert's second client
        // counts as another participant.
        send(anna, "a-full", join(group));
        send(anna, "a-full", action(group, "startPresentation", 0));
        send(bert, "b1", join(group));
        send(bert, "b1", action(group, "joinPresentation", -1));
        send(bert, "b2", join(group));
        JSONArray refused = send(bert, "b2", action(group, "joinPresentation", -1));
        // The refusal comes in the last stanza of the answer, under data.error.error.
        assertEquals("PRESENTER_MAX_PARTICIPANTS_FOR_PRESENTATION_REACHED_ERROR", data(refused, refused.length() - 1).getJSONObject("error").getString("error"));
        // The third entry of activeUsers stays not joined.
        assertFalse(joined(status(refused), 2));
    }

    private static JSONObject join(String group) {
        return new JSONObject().put("to", group).put("payloads", new JSONArray().put(payload("group", "join", null)));
    }

    /**
     * A presenter request, with the slide info {activeSlide} when slide is not negative.
     */
    private static JSONObject action(String group, String element, int slide) {
        JSONObject request = payload("presenter", element, null);
        // Every presenter action carries a slideInfo child: slide 3 gives {"activeSlide":3}, and
        // -1 gives an empty object.
        request.put("payloads", new JSONArray().put(payload("presenter", "slideInfo", slide < 0 ? new JSONObject() : new JSONObject().put("activeSlide", slide))));
        return new JSONObject().put("to", group).put("payloads", new JSONArray().put(request));
    }

    private static JSONObject payload(String namespace, String element, Object data) {
        // With org.json, putting a null value leaves the key out, so payloads built with null data
        // have no data field.
        return new JSONObject().put("namespace", namespace).put("element", element).put("data", data);
    }

    private static String element(JSONArray stanzas, int index) {
        // Only the first payload of the stanza is looked at.
        return stanzas.getJSONObject(index).getJSONArray("payloads").getJSONObject(0).getString("element");
    }

    private static JSONObject data(JSONArray stanzas, int index) {
        return stanzas.getJSONObject(index).getJSONArray("payloads").getJSONObject(0).getJSONObject("data");
    }

    /**
     * The presentation status of the last stanza.
     */
    private static JSONObject status(JSONArray stanzas) {
        return data(stanzas, stanzas.length() - 1).getJSONObject("connectionStatus");
    }

    private static boolean joined(JSONObject status, int user) {
        return status.getJSONArray("activeUsers").getJSONObject(user).getBoolean("joined");
    }

    private static String login(String name) throws Exception {
        return TestHost.login(host, name);
    }

    private static JSONArray send(String session, String resource, JSONObject stanza) throws Exception {
        // Session and resource together select the client, so one session with two resources acts
        // as two clients.
        return call("/rt?session=" + session + "&resource=" + resource, stanza).getJSONArray("data");
    }

    private static JSONArray fetch(String session, String resource) throws Exception {
        // A null body only polls for waiting stanzas.
        return call("/rt?session=" + session + "&resource=" + resource, null).getJSONArray("data");
    }

    private static JSONObject call(String path, JSONObject body) throws Exception {
        JSONObject answer = TestHost.call(host, path, body);
        // Any answer with an error key fails the test, with the whole answer as the message.
        if (answer.has("error")) {
            throw new AssertionError(answer.toString());
        }
        return answer;
    }
}
