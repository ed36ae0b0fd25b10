// Stand-in for the middleware host program: its realtime route /rt?session=<id>[&resource=<client>] over HTTP (POST a stanza as JSON, GET the queued ones).
package com.calralia.host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calralia.exception.OXException;
import com.calralia.realtime.dispatch.RealtimeDispatcher;
import com.calralia.realtime.exception.RealtimeException;
import com.calralia.realtime.packet.ID;
import com.calralia.tools.session.ServerSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class RealtimeHandler implements HttpHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RealtimeHandler.class);

    /** The longest a GET waits for a first stanza (parameter wait, in ms). */
    private static final long MAX_WAIT = 30000;

    private final RealtimeDispatcher dispatcher;

    private final HostSessiondService sessiond;

    public RealtimeHandler(RealtimeDispatcher dispatcher, HostSessiondService sessiond) {
        this.dispatcher = dispatcher;
        this.sessiond = sessiond;
    }

    /**
     * The client is ox://&lt;user&gt;@&lt;context&gt;/&lt;resource&gt; of the session (resource: the session ID when not given).
     * A POST sends the stanza of the body; both answer {"data": [the stanzas queued for the client]}.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            AjaxApiHandler.parse(exchange.getRequestURI().getRawQuery(), params);
            ServerSession session = sessiond.getSession(params.get("session"));
            if (null == session) {
                answer = error("Missing or unknown session", "UNKNOWN_SESSION");
            } else {
                ID client = dispatcher.connect(session, params.getOrDefault("resource", session.getSessionID()));
                long wait = 0;
                if ("POST".equals(exchange.getRequestMethod())) {
                    dispatcher.send(dispatcher.fromJSON(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), client));
                } else if (params.containsKey("wait")) {
                    wait = Math.min(MAX_WAIT, Long.parseLong(params.get("wait")));
                }
                answer = new JSONObject().put("data", dispatcher.fetch(client, wait));
            }
        } catch (RealtimeException e) {
            answer = error(e.getMessage(), e.getCode().name());
        } catch (OXException | RuntimeException e) {
            LOG.warn("Realtime request failed", e);
            answer = error(String.valueOf(e.getMessage()), "REALTIME_ERROR");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            answer = error("Interrupted", "REALTIME_ERROR");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject error(String message, String code) {
        return new JSONObject().put("error", message).put("code", code);
    }
}
