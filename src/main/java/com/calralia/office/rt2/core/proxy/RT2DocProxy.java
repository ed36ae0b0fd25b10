package com.calralia.office.rt2.core.proxy;

import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The proxy of one client on one document, on the node that holds the client: it sends the
 * client's requests to the documents queue of the node that processes the document and hands the
 * responses and broadcasts addressed to the client to the client's receiver. It keeps the state of
 * the client on the document and of the client's connection; it is dropped from the registry when
 * the client has left the document, or when its join or leave failed.
 */
public class RT2DocProxy {

    private final RT2CliendUidType clientUid;
    private final RT2DocUidType docUid;
    private final Consumer<RT2Message> receiver;
    private final RT2DocProxyRegistry registry;
    private final AtomicReference<EDocProxyState> state = new AtomicReference<>(EDocProxyState.E_INIT);
    private final RT2DocProxyConnectionStateHolder connectionState;
    /** the requests waiting for their response, by message id */
    private final Map<String, CompletableFuture<RT2Message>> pendingRequests = new ConcurrentHashMap<>();

    RT2DocProxy(RT2CliendUidType clientUid, RT2DocUidType docUid, Consumer<RT2Message> receiver, RT2DocProxyRegistry registry) {
        this.clientUid = clientUid;
        this.docUid = docUid;
        this.receiver = receiver;
        this.registry = registry;
        this.connectionState = new RT2DocProxyConnectionStateHolder(clientUid, docUid);
    }

    public RT2CliendUidType getClientUID() {
        return clientUid;
    }

    public RT2DocUidType getDocUID() {
        return docUid;
    }

    public EDocProxyState getState() {
        return state.get();
    }

    public RT2DocProxyConnectionStateHolder getConnectionState() {
        return connectionState;
    }

    /**
     * Sends a request of the client; the future completes with its response (an error response
     * included), which also goes to the receiver.
     */
    public CompletableFuture<RT2Message> sendRequest(RT2Message request) {
        final CompletableFuture<RT2Message> response = new CompletableFuture<>();
        pendingRequests.put(request.getMessageID().getValue(), response);
        switch (request.getType()) {
            case REQUEST_JOIN:
                state.set(EDocProxyState.E_IN_JOIN);
                registry.getMessageCounters().incJoinRequestCounter();
                break;
            case REQUEST_OPEN_DOC:
                state.set(EDocProxyState.E_IN_OPEN);
                registry.getMessageCounters().incOpenRequestCounter();
                break;
            case REQUEST_ABORT_OPEN:
                registry.getMessageCounters().incAbortCounter();
                break;
            case REQUEST_CLOSE_DOC:
                state.set(EDocProxyState.E_IN_CLOSE);
                registry.getMessageCounters().incCloseRequestCounter();
                break;
            case REQUEST_EMERGENCY_LEAVE:
                // the client's page is gone
                connectionState.goOfflineIfOnline();
                // fall through
            case REQUEST_LEAVE:
            case REQUEST_CLOSE_AND_LEAVE:
                state.set(EDocProxyState.E_IN_LEAVE);
                registry.getMessageCounters().incLeaveRequestCounter();
                break;
            default:
                break;
        }
        if (request.getType() != RT2MessageType.REQUEST_EMERGENCY_LEAVE) {
            connectionState.goOnlineIfOffline();
        }
        try {
            registry.send(request);
        } catch (RuntimeException e) {
            pendingRequests.remove(request.getMessageID().getValue());
            response.completeExceptionally(e);
        }
        return response;
    }

    /**
     * A response or broadcast from the document's processor to this client.
     */
    void handleResponse(RT2Message response) {
        final boolean error = response.isType(RT2MessageType.RESPONSE_GENERIC_ERROR);
        switch (response.getType()) {
            case RESPONSE_JOIN:
                state.set(EDocProxyState.E_JOINED);
                registry.getMessageCounters().incJoinResponseCounter();
                break;
            case RESPONSE_OPEN_DOC:
                state.set(EDocProxyState.E_OPEN);
                registry.getMessageCounters().incOpenResponseCounter();
                break;
            case RESPONSE_CLOSE_DOC:
                state.set(EDocProxyState.E_CLOSED);
                registry.getMessageCounters().incCloseResponseCounter();
                break;
            case RESPONSE_LEAVE:
            case RESPONSE_CLOSE_AND_LEAVE:
            case RESPONSE_EMERGENCY_LEAVE:
                registry.getMessageCounters().incLeaveResponseCounter();
                impl_left();
                break;
            default:
                if (error && ((state.get() == EDocProxyState.E_IN_JOIN) || (state.get() == EDocProxyState.E_IN_LEAVE))) {
                    impl_left();
                }
                break;
        }
        // an error response names the request by its id in the body, a response carries the request's id
        final String requestId = error ? response.getBody().optString("requestMsgId", null) : response.getMessageID().getValue();
        final CompletableFuture<RT2Message> pending = (requestId == null) ? null : pendingRequests.remove(requestId);
        if (receiver != null) {
            receiver.accept(response);
        }
        if (pending != null) {
            pending.complete(response);
        }
    }

    private void impl_left() {
        state.set(EDocProxyState.E_LEFT);
        registry.remove(this);
    }

    @Override
    public String toString() {
        return "RT2DocProxy [clientUid=" + clientUid + ", docUid=" + docUid + ", state=" + state.get() + ", connection=" + connectionState + "]";
    }
}
