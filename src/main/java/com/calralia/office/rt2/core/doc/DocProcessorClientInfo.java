package com.calralia.office.rt2.core.doc;

import org.json.JSONObject;

/**
 * A client of a document processor as the other clients see it: its uid, whether it opened the
 * document, holds the edit rights, and since when it is unavailable (0 when it is online).
 */
public class DocProcessorClientInfo {

    private final String clientUid;
    private final boolean opened;
    private final boolean editor;
    private final long unavailableSince;

    public DocProcessorClientInfo(String clientUid, boolean opened, boolean editor, long unavailableSince) {
        this.clientUid = clientUid;
        this.opened = opened;
        this.editor = editor;
        this.unavailableSince = unavailableSince;
    }

    public String getClientUid() {
        return clientUid;
    }

    public JSONObject toJSON() {
        final JSONObject res = new JSONObject();
        res.put("clientUid", clientUid);
        res.put("opened", opened);
        res.put("editor", editor);
        res.put("unavailableSince", unavailableSince);
        return res;
    }
}
