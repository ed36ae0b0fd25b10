// Stand-in for the middleware host program: its AJAX API /api/<module>?action=<name>&session=<id> over HTTP.
package com.calralia.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.calralia.ajax.fileholder.ByteArrayFileHolder;
import com.calralia.ajax.requesthandler.AJAXActionService;
import com.calralia.ajax.requesthandler.AJAXActionServiceFactory;
import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.exception.OXException;
import com.calralia.tools.session.ServerSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class AjaxApiHandler implements HttpHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AjaxApiHandler.class);

    private final BundleContext context;

    private final HostSessiondService sessiond;

    public AjaxApiHandler(BundleContext context, HostSessiondService sessiond) {
        this.context = context;
        this.sessiond = sessiond;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Object answer;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (null != contentType && contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            answer = answer(exchange.getRequestURI().getPath().substring("/api/".length()), params);
        } catch (RuntimeException e) {
            LOG.error(e.getMessage(), e);
            answer = error(String.valueOf(e.getMessage()), "INTERNAL_ERROR");
        }
        int status = 200;
        byte[] body;
        if (answer instanceof AJAXRequestResult) {
            // a file holder in the "file" format, or an HTTP status the action set
            AJAXRequestResult result = (AJAXRequestResult) answer;
            status = result.getHttpStatusCode();
            if (result.getResultObject() instanceof ByteArrayFileHolder) {
                ByteArrayFileHolder file = (ByteArrayFileHolder) result.getResultObject();
                exchange.getResponseHeaders().set("Content-Type", null == file.getContentType() ? "application/octet-stream" : file.getContentType());
                if (null != file.getName()) {
                    exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + file.getName().replace("\"", "") + "\"");
                }
                body = file.getBytes();
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                body = error("HTTP status " + status, "HTTP_" + status).toString().getBytes(StandardCharsets.UTF_8);
            }
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String module, Map<String, String> params) {
        String action = params.get("action");
        if ("login".equals(module)) {
            if (!"login".equals(action)) {
                return error("Unknown action: " + action, "UNKNOWN_ACTION");
            }
            ServerSession session = sessiond.login(params.get("name"), params.get("password"));
            return null == session ? error("Wrong user name or password", "LOGIN_FAILED") : new JSONObject().put("session", session.getSessionID());
        }
        AJAXActionServiceFactory factory = factory(module);
        if (null == factory) {
            return error("Unknown module: " + module, "UNKNOWN_MODULE");
        }
        String sessionId = params.get("session");
        if (null == sessionId) {
            return error("Missing session", "MISSING_SESSION");
        }
        ServerSession session = sessiond.getSession(sessionId);
        if (null == session) {
            return error("Unknown session: " + sessionId, "UNKNOWN_SESSION");
        }
        try {
            AJAXActionService service = null == action ? null : factory.createActionService(action);
            if (null == service) {
                return error("Unknown action: " + action, "UNKNOWN_ACTION");
            }
            AJAXRequestData requestData = new AJAXRequestData();
            params.forEach(requestData::putParameter);
            AJAXRequestResult result = service.perform(requestData, session);
            if (null != result && (200 != result.getHttpStatusCode() || "file".equals(result.getFormat()))) {
                return result;
            }
            return new JSONObject().put("data", null == result || null == result.getResultObject() ? JSONObject.NULL : result.getResultObject());
        } catch (OXException e) {
            LOG.warn("Action " + module + "/" + action + " failed", e);
            return error(String.valueOf(e.getMessage()), "ACTION_FAILED");
        }
    }

    private AJAXActionServiceFactory factory(String module) {
        try {
            Collection<ServiceReference<AJAXActionServiceFactory>> refs = context.getServiceReferences(AJAXActionServiceFactory.class, "(module=" + module + ")");
            return refs.isEmpty() ? null : context.getService(refs.iterator().next());
        } catch (InvalidSyntaxException e) {
            return null;
        }
    }

    private static JSONObject error(String message, String code) {
        return new JSONObject().put("error", message).put("code", code);
    }

    private static void parse(String text, Map<String, String> params) {
        if (null == text || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
