package com.calralia.office.calcengine.client;

import com.calralia.office.tools.logging.ELogLevel;

// =============================================================================
public interface ICalcEngineClient {

    /**
        Every document operation requires a valid session. This procedure generates a new.

        @returns
            Generated document handle on success.


        ! Throws exception on system error.
     */
    public String createDocument() throws Exception;

    //--------------------------------------------------------------------------
    /**
        Use this function when document is no more needed.

        @param sDocHandle
            The opened document handle.

        ! Throws exception on system or session lost error.
        (! Silents on unknown handle values)
     */
    public void destroyDocument(String sDocHandle) throws Exception;

    //--------------------------------------------------------------------------
    /**
        Describes how to perform a single operation on the given document.
        In case of "applyOperations" you can specify several operations as an
        array that inside the property "operations". In general the provided
        operations are executed first and in order of appearance.

        @throws
            Throws exception on system or session or any error that is not covered
            by the status codes of the return value.

        @throws
            Throws illegal argument exception if operation is not supported by this
            implementation!

     */
    public ECalcEngineError executeOperation(String sDocHandle, String sOp, StringBuffer sRet) throws Exception;

    //--------------------------------------------------------------------------
    /**
        Restores the document state regarding to the operations provided an the given paged array.
        This function must be called after a new instance is created and must restores the last state
        while the last cal to one of ICalcEngineClients functions.

        @throws
            In any error case a exception will be thrown with detailed informations about the error.
     */
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperations) throws Exception;

    //--------------------------------------------------------------------------
    /**
        Used hand shake protocol:

        > Client
        * obtaiins session and hash from session context(sCCSession, lCCHash)
        * builds document ranges and range to cells mapping infos(aRangeData)
        * attaches data to the event(aEvent)
        * call copy(sSourceDocumentHandle, aEvent)

        > Server
        * builds clipboard session for dbSession and lClipboardHash
        * stores data under the generated clipboardHandle
        * creates a hand shake event data that only identifies the data(calls serialize())
        * returns them in aEvent

        > Client
        * sets document ranges to 'removable: true'
        * attaches clipboard data only to the clipboard manager

        ! Throws exception on system or session lost error

     */
    public ECalcEngineError copy(String sSourceDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception;

    //--------------------------------------------------------------------------
    /**
        Used hand shake protocol:

        > Client
        * browser detects only an empty clipboard object
        * takes that clipboardHandle, sCCSession and lCCHash and sRangeData
        * calls paste(targetDocumentHandle, aEvent)
        * delete ranges that are flagged 'removable: true'

        > Server
        * obtains clipboard data from internal store regarding to the clipboardHandle
        * re construct document ranges if session identifier are different to sCCSession and lCCHash
        * reintegrates clipboard range handles regarding to mapped identifiers and sRangeData
        !!!this step invalidates all range informations to the clipboard document cache handles!!!
        * returns them in aEvent

        > Client
        * obtains the requested removable ranges from calc engine and request's a copy from this ranges

        ! Throws exception on system or session lost error
     */
    public ECalcEngineError paste(String sTargetDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception;

    //---------------------------------------------------------------------------
    /**
        Gets version information from calc engine.

        @throws
            Throws exception on system error.
     */
    public String getVersion() throws Exception;

    //---------------------------------------------------------------------------
    /**
        Sets a new log level.
     */
    public void setLogLevel(ELogLevel eLevel) throws Exception;

    //---------------------------------------------------------------------------
    /**
        Frees all native resources. After that no more calls are possible.
     */
    public void dispose() throws Exception;

}
