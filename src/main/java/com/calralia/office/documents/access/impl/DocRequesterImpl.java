/*
 * Forwards one client's sync request on an open document and hands back the answer asynchronously.
 * It first checks the cluster mapping of document uids to nodes, then looks up the client's doc
 * proxy and sends it a REQUEST_SYNC message. The response then completes the returned future.
 */
package com.calralia.office.documents.access.impl;

import com.calralia.exception.OXException;
import com.calralia.office.documents.access.DocRequester;
import com.calralia.office.rt2.core.proxy.RT2DocProxy;
import com.calralia.office.rt2.core.proxy.RT2DocProxyRegistry;
import com.calralia.office.rt2.hazelcast.HzDocOnNodeMap;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2MessageFactory;
import com.calralia.office.rt2.protocol.RT2MessageGetSet;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.common.error.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends the sync request of a client on an open document through the client's doc proxy; the
 * future gives the body of the sync response (sync info, osn and the operations) as a UTF-8 JSON
 * stream, or fails with DocumentNotFoundException when the document is not open (any more).
 */
@Service
@RegisteredService(registeredClass = DocRequester.class)
public class DocRequesterImpl implements DocRequester {

    /**
     * Gives the proxy that joins one client to one document, or null when there is none.
     */
    @Autowired
    private RT2DocProxyRegistry docProxyRegistry;

    /**
     * Maps document uids to the node holding the document; a missing entry here means the document
     * is not open.
     */
    @Autowired
    private HzDocOnNodeMap docOnNodeMap;

    @Override
    public CompletableFuture<InputStream> sendSyncRequest(RT2DocUidType docUid, RT2CliendUidType clientUid) throws OXException {
        final CompletableFuture<InputStream> result = new CompletableFuture<>();
        // The missing document is reported through the future instead of being thrown, so callers
        // see it the same way as a document disposed later.
        if (docOnNodeMap.getDocNodeMapping().get(docUid.getValue()) == null) {
            result.completeExceptionally(new DocumentNotFoundException());
            return result;
        }
        final RT2DocProxy docProxy = docProxyRegistry.getDocProxy(clientUid, docUid);
        if (docProxy == null) {
            // A missing proxy, unlike a missing document, is thrown by this call itself and never
            // reaches the future.
            throw new OXException("RT2: no doc proxy of client " + clientUid + " on document " + docUid);
        }
        // The callback may run on another thread once the proxy's request ends; a transport error
        // is passed on unchanged.
        docProxy.sendRequest(RT2MessageFactory.newMessage(RT2MessageType.REQUEST_SYNC, clientUid, docUid)).whenComplete((response, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
            } else if (!RT2MessageGetSet.isError(response)) {
                result.complete(new ByteArrayInputStream(response.getBody().toString().getBytes(StandardCharsets.UTF_8)));
            } else if (RT2MessageGetSet.getError(response).getCode() == ErrorCode.GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR.getCode()) {
                result.completeExceptionally(new DocumentNotFoundException());
            } else {
                result.completeExceptionally(new OXException("RT2: sync request failed: " + RT2MessageGetSet.getError(response)));
            }
        });
        // The future is usually still pending here; callers must wait on it for the stream.
        return result;
    }
}
