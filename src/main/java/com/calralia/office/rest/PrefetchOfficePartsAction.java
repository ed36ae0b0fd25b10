/*
 * Checks the "part" parameter of a prefetch request and answers with an error code as JSON. Text,
 * spreadsheet or presentation, in any letter case, give no error. A missing or other value gives
 * an arguments error, and an exception while reading it gives an unknown error. If the request
 * data or session is null, no result object is built and null is returned.
 */
package com.calralia.office.rest;

import com.calralia.ajax.requesthandler.AJAXRequestData;
import com.calralia.ajax.requesthandler.AJAXRequestResult;
import com.calralia.exception.OXException;
import com.calralia.log.Log;
import com.calralia.office.document.EmptyDocumentCache;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.server.ServiceLookup;
import com.calralia.tools.session.ServerSession;

/**
 * The {@link PrefetchOfficePartsAction} checks the requested office part and
 * returns the resulting error code.
 *
 */
public class PrefetchOfficePartsAction extends DocumentRESTAction {

    private static final org.apache.commons.logging.Log LOG = Log.loggerFor(PrefetchOfficePartsAction.class);

    private final EmptyDocumentCache defaultDocCache;

    public PrefetchOfficePartsAction(ServiceLookup servicesDEPRECATED, EmptyDocumentCache cache) {
        super(null);
        defaultDocCache = cache;
    }

    @Override
    public AJAXRequestResult perform(AJAXRequestData requestData, ServerSession session) throws OXException {
        // Stays null unless both the request data and the session are present.
        AJAXRequestResult aRequestResult = null;

        // some checks
        if ((null != requestData) && (null != session)) {

            // Starts as no error and is only replaced when a check fails.
            ErrorCode errorCode = ErrorCode.NO_ERROR;
            try {
                // check, if 'part' contains a valid value. If not, an arguments error is set
                String part = requestData.getParameter("part");
                if (null != part) {
                    // Matching ignores case, so "Text" or "SPREADSHEET" pass while "draw" sets the
                    // arguments error.
                    if (!part.equalsIgnoreCase("text") && !part.equalsIgnoreCase("spreadsheet") && !part.equalsIgnoreCase("presentation")) {
                        errorCode = ErrorCode.GENERAL_ARGUMENTS_ERROR;
                    }
                } else {
                    // A missing part is treated the same as an unknown one.
                    errorCode = ErrorCode.GENERAL_ARGUMENTS_ERROR;
                }
            } catch (Exception e) {
                errorCode = ErrorCode.GENERAL_UNKNOWN_ERROR;
            }

            // Every code, including no error, is returned in its JSON result form.
            aRequestResult = getAjaxRequestResult(errorCode.getAsJSONResultObject());
        }

        return aRequestResult;
    }
}
