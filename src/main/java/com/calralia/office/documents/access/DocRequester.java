/*
 * Declares the contract for asking for a document's content on behalf of one client; the
 * annotation names DocRequesterImpl as the concrete class backing it.
 */
package com.calralia.office.documents.access;

import com.calralia.exception.OXException;
import com.calralia.office.documents.access.impl.DocRequesterImpl;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.tools.annotation.ConcreteService;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

@ConcreteService(clazz = DocRequesterImpl.class)
public interface DocRequester {

    /**
     * The call hands back a future that later yields the document as a stream, and may instead
     * throw OXException immediately.
     */
    CompletableFuture<InputStream> sendSyncRequest(RT2DocUidType docUid, RT2CliendUidType clientUid) throws OXException;
}
