package com.calralia.office.realtime.impl.calc;

/**
 * An asynchronous load request of a spreadsheet document, queued in the {@link AsyncLoadRequestQueue}.
 */
public class Request implements Runnable {

    private final String m_documentId;
    private final Runnable m_load;

    public Request(String documentId, Runnable load) {
        m_documentId = documentId;
        m_load = load;
    }

    /**
     * The id under which the requests of a document's resource are queued.
     */
    public static String buildDocumentId(String resourceId) {
        return "spreadsheet:" + resourceId;
    }

    public String getDocumentId() {
        return m_documentId;
    }

    @Override
    public void run() {
        m_load.run();
    }
}
