package com.calralia.office.calcengine.client;

import org.apache.commons.lang.StringUtils;

// =============================================================================
public enum ECalcEngineError {

    /**
     * The only success state; CalcEngineHttpEntity.OK sets it.
     */
    E_NONE,

    //--------------------------------------------------------------------------
    /**
     * Control processes are typically stateless. If a control process crashed or did not
     * answer in a certain time, it is restarted. In this case all documents that are bound
     * to this instance are gone. Some functions of the calc engine will not work without
     * these document. The error state will be E_DOCUMENT_LOST.
     */
    E_DOCUMENT_LOST,

    //--------------------------------------------------------------------------
    /**
     *  If this state has been appeared, the origin controller is either still alive but blocked by a
     *  long lasting operation, crashed or busy.
     */
    E_TIMEOUT;

    //--------------------------------------------------------------------------
    public final static String STR_ERROR_NONE = "none";

    //--------------------------------------------------------------------------
    public final static String STR_ERROR_DOCUMENT_LOST = "document-lost";

    //--------------------------------------------------------------------------
    public final static String STR_ERROR_TIMEOUT = "timeout";

    //---------------------------------------------------------------------------
    public static ECalcEngineError fromString(String sError) throws Exception {

        // Matching ignores case, so "TIMEOUT" also yields E_TIMEOUT. A null string matches nothing
        // and throws below.
        if (StringUtils.equalsIgnoreCase(sError, STR_ERROR_NONE)) {
            return E_NONE;
        }
        if (StringUtils.equalsIgnoreCase(sError, STR_ERROR_DOCUMENT_LOST)) {
            return E_DOCUMENT_LOST;
        }
        if (StringUtils.equalsIgnoreCase(sError, STR_ERROR_TIMEOUT)) {
            return E_TIMEOUT;
        }

        // Unknown text throws instead of mapping to a default. A new state therefore needs its
        // string constant and a branch both here and in toString.
        throw new UnsupportedOperationException("No support for '" + sError + "' implemented yet.");
    }

    //---------------------------------------------------------------------------
    public static String toString(ECalcEngineError eError) throws Exception {

        // These strings are the JSON form under "error-state" and must stay paired with fromString
        // for a round trip. A null state throws.
        if (eError == E_NONE) {
            return STR_ERROR_NONE;
        }
        if (eError == E_DOCUMENT_LOST) {
            return STR_ERROR_DOCUMENT_LOST;
        }
        if (eError == E_TIMEOUT) {
            return STR_ERROR_TIMEOUT;
        }

        throw new UnsupportedOperationException("No support for '" + eError + "' implemented yet.");
    }
}
