package com.calralia.office.message;

import com.calralia.log.Log;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.office.tools.user.UserData;
import com.calralia.realtime.packet.ID;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.util.ElementPath;
import com.calralia.session.Session;
import com.calralia.sessiond.SessiondService;
import com.calralia.tools.session.ServerSession;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the requests of realtime messages and builds the results that go back: each result has an "error" object.
 */
public class MessageHelper {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(MessageHelper.class);

    private MessageHelper() {
    }

    /**
     * The JSON data of the first payload element at the path; when there is none, null with nullIfMissing and an
     * empty object without.
     */
    public static JSONObject getJSONRequest(Stanza stanza, ElementPath path, boolean nullIfMissing) {
        if (null != stanza) {
            for (PayloadElement element : stanza.filterPayloadElements(path)) {
                if (element.getData() instanceof JSONObject) {
                    return (JSONObject) element.getData();
                }
            }
        }
        return nullIfMissing ? null : new JSONObject();
    }

    /**
     * The session of a request: the one named by the rt data ("session"), else the one the client joined with (user
     * data), else the one of the realtime id; null when none is known.
     */
    public static ServerSession getServerSession(JSONObject rtData, Stanza stanza, UserData userData, ID id) {
        final String sessionId = ((null != rtData) && rtData.hasAndNotNull("session")) ? rtData.optString("session") : ((null != userData) ? userData.getSessionId() : null);
        if (null != sessionId) {
            final SessiondService sessiond = ServiceLookupRegistry.get().getService(SessiondService.class);
            final Session session = (null == sessiond) ? null : sessiond.getSession(sessionId);
            if (session instanceof ServerSession) {
                return (ServerSession) session;
            }
        }
        final ID sender = (null != id) ? id : ((null != stanza) ? stanza.getFrom() : null);
        try {
            return ((null == sender) || sender.isInternal()) ? null : sender.toSession();
        } catch (Exception e) {
            LOG.debug("RT connection: no session for " + sender + ": " + e.getMessage());
            return null;
        }
    }

    public static JSONObject finalizeJSONResult(ErrorCode errorCode) {
        return finalizeJSONResult(new JSONObject(), errorCode, null, null);
    }

    public static JSONObject finalizeJSONResult(ErrorCode errorCode, JSONObject request, JSONObject extraData) {
        return finalizeJSONResult(new JSONObject(), errorCode, request, extraData);
    }

    /**
     * The result with the error code (unless it has an error already) and the extra data.
     */
    public static JSONObject finalizeJSONResult(JSONObject result, ErrorCode errorCode, JSONObject request, JSONObject extraData) {
        final JSONObject json = (null == result) ? new JSONObject() : result;
        if (!json.has("error")) {
            json.put("error", ((null == errorCode) ? ErrorCode.NO_ERROR : errorCode).getAsJSON());
        }
        if (null != extraData) {
            for (Map.Entry<String, Object> entry : extraData.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    public static JSONObject finalizeJSONResult(JSONObject result, JSONObject request, JSONObject extraData) {
        return finalizeJSONResult(result, ErrorCode.NO_ERROR, request, extraData);
    }

    /**
     * An empty result (the request could not be served) gets GENERAL_ARGUMENTS_ERROR.
     */
    public static JSONObject checkJSONResult(JSONObject result) {
        if ((null != result) && result.isEmpty()) {
            result.put("error", ErrorCode.GENERAL_ARGUMENTS_ERROR.getAsJSON());
        }
        return result;
    }
}
