/*
 * Handles the REST action that makes a client leave a document when its page goes away outside the
 * normal message sequence. perform checks the four required parameters. impl_emergencyLeave then
 * finds the client's doc proxy in the registry, builds an emergency-leave request carrying the
 * session id and the leave data, and waits for the proxy's answer, which perform returns as JSON.
 * Every failure reaches the caller as an OXException.
 */
package com.calralia.office.rt2.rest;

import com.calralia.ajax.requesthandler.AJAXActionService;
import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.exception.OXException;
import com.calralia.office.rt2.core.proxy.RT2DocProxy;
import com.calralia.office.rt2.core.proxy.RT2DocProxyRegistry;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2MessageFactory;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.rt2.protocol.value.RT2SessionIdType;
import com.calralia.office.tools.common.MissingParameter;
import com.calralia.tools.session.ServerSession;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Action "emergencyleave": the page of a client went away. The client's doc proxy sends the
 * emergency-leave request with the client's leave data to the document's processor; the answer is
 * the processor's response.
 */
@Service
public class EmergencyLeaveAction implements AJAXActionService {

    private static final Logger log = LoggerFactory.getLogger(EmergencyLeaveAction.class);

    /**
     * Milliseconds to wait for the processor's answer; past this the future's get throws a
     * TimeoutException, which perform reports as a failed emergency leave.
     */
    private static final long RESPONSE_TIMEOUT = 20000;

    /**
     * The field is not required, so it stays null on a node without a doc proxy registry;
     * impl_emergencyLeave checks for that before anything else.
     */
    @Autowired(required = false)
    private RT2DocProxyRegistry docProxyRegistry;

    @Override
    public AJAXRequestResult perform(AJAXRequestData requestData, ServerSession session) throws OXException {
        final String missing = MissingParameter.hasMissing(requestData, RESTParameters.PARAMETER_CHANNELUID, RESTParameters.PARAMETER_CLIENTUID,
            RESTParameters.PARAMETER_DOCUID, RESTParameters.PARAMETER_LEAVE_DATA);
        if (missing != null) {
            throw new OXException("Missing parameter: " + missing);
        }
        try {
            return new AJAXRequestResult(RT2MessageFactory.toJSON(impl_emergencyLeave(requestData, session), false));
        } catch (DocProxyNotFoundException | ServiceNotAvailableException e) {
            // These two exceptions already carry a readable message, so it is passed on as is
            // instead of getting the prefix used by the catch-all below.
            throw new OXException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when the waiting get threw, so the
            // calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new OXException(e);
        } catch (Exception e) {
            throw new OXException("RT2: emergency leave failed: " + e.getMessage(), e);
        }
    }

    private RT2Message impl_emergencyLeave(AJAXRequestData requestData, ServerSession session) throws Exception {
        if (docProxyRegistry == null) {
            throw new ServiceNotAvailableException("RT2: the doc proxies of this node are not available", RT2DocProxyRegistry.class.getName());
        }
        final RT2CliendUidType clientUid = new RT2CliendUidType(requestData.getParameter(RESTParameters.PARAMETER_CLIENTUID));
        final RT2DocUidType docUid = new RT2DocUidType(requestData.getParameter(RESTParameters.PARAMETER_DOCUID));
        final RT2DocProxy docProxy = docProxyRegistry.getDocProxy(clientUid, docUid);
        if (docProxy == null) {
            throw new DocProxyNotFoundException("RT2: no doc proxy of client " + clientUid + " on document " + docUid);
        }
        log.debug("RT2: emergency leave of client {} on document {} (channel {})", clientUid, docUid, requestData.getParameter(RESTParameters.PARAMETER_CHANNELUID));
        final RT2Message request = RT2MessageFactory.newMessage(RT2MessageType.REQUEST_EMERGENCY_LEAVE, clientUid, docUid);
        // The protocol flags of this type are session- and document-based, so the session id
        // header is mandatory here, while no sequence number is needed.
        request.setSessionID(new RT2SessionIdType(session.getSessionID()));
        // The leave data arrives as a JSON string; malformed text throws JSONException, which
        // perform reports as a failed emergency leave.
        request.setBody(new JSONObject().put(RESTParameters.PARAMETER_LEAVE_DATA, new JSONObject(requestData.getParameter(RESTParameters.PARAMETER_LEAVE_DATA))));
        return docProxy.sendRequest(request).get(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
    }
}
