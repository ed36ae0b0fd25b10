/*
 * Static checks that a document action runs before doing its work: every named request parameter
 * must be non-empty, and the session's user must be able to read the file. A failed check is
 * answered with an empty result that carries only an HTTP status.
 */
package com.calralia.office.rest.tools;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.office.tools.files.FileHelper;
import com.calralia.tools.session.ServerSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the parameters and rights of a document request.
 */
public class ParamValidator {

    private ParamValidator() {
    }

    /**
     * Returns false at the first parameter that is null or empty; an empty name array yields true.
     */
    public static boolean areAllParamsNonEmpty(AJAXRequestData request, String[] paramNames) {
        for (String paramName : paramNames) {
            if (StringUtils.isEmpty(request.getParameter(paramName))) {
                return false;
            }
        }
        return true;
    }

    public static boolean canReadFile(ServerSession session, String folderId, String fileId) {
        return FileHelper.canReadFile(session, folderId, fileId, session.getUserId());
    }

    /**
     * An empty result with the HTTP status.
     */
    public static AJAXRequestResult getResultFor(int httpStatusCode) {
        final AJAXRequestResult result = new AJAXRequestResult();
        result.setHttpStatusCode(httpStatusCode);
        return result;
    }
}
