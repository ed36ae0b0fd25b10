// Stand-in for the middleware host's FolderID: a composite folder id "<service>://<account>/<folder>";
// a plain id is a numeric folder of the default storage.
package com.calralia.file.storage.composition;

public class FolderID {

    public static final String DEFAULT_SERVICE = "com.calralia.infostore";

    public static final String DEFAULT_ACCOUNT = "infostore";

    private final String service;

    private final String accountId;

    private final String folderId;

    public FolderID(String uniqueId) {
        int sep = uniqueId.indexOf("://");
        if (sep < 0) {
            Long.parseLong(uniqueId);
            service = DEFAULT_SERVICE;
            accountId = DEFAULT_ACCOUNT;
            folderId = uniqueId;
        } else {
            service = uniqueId.substring(0, sep);
            String rest = uniqueId.substring(sep + 3);
            int slash = rest.indexOf('/');
            accountId = (slash < 0) ? rest : rest.substring(0, slash);
            folderId = (slash < 0) ? "" : rest.substring(slash + 1);
        }
    }

    public String getService() {
        return service;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getFolderId() {
        return folderId;
    }
}
