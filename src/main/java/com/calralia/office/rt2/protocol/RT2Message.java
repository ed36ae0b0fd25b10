/*
 * Represents one protocol message as a type name, a bitmask of message flags, a map of named
 * header values and a JSON body that is created on first read. Typed accessors delegate to
 * RT2MessageGetSet. getHeader and setHeader look up each header's required flags in RT2Protocol
 * and reject access when this message's flags lack them, or when a header bound to flags has no
 * value. The static helpers copy headers between messages or strip them before a message goes to a
 * client or server. compareTo orders messages by sequence number.
 */
package com.calralia.office.rt2.protocol;

import com.calralia.office.rt2.protocol.internal.EDocState;
import com.calralia.office.rt2.protocol.value.RT2AdminHzMemberUuidType;
import com.calralia.office.rt2.protocol.value.RT2AdminHzUuidType;
import com.calralia.office.rt2.protocol.value.RT2AdminIdType;
import com.calralia.office.rt2.protocol.value.RT2AppActionType;
import com.calralia.office.rt2.protocol.value.RT2AuthCodeType;
import com.calralia.office.rt2.protocol.value.RT2AutoCloseType;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocTypeType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2DriveDocIdType;
import com.calralia.office.rt2.protocol.value.RT2ErrorCodeType;
import com.calralia.office.rt2.protocol.value.RT2FastEmptyOsnType;
import com.calralia.office.rt2.protocol.value.RT2FastEmptyType;
import com.calralia.office.rt2.protocol.value.RT2FileIdType;
import com.calralia.office.rt2.protocol.value.RT2FolderIdType;
import com.calralia.office.rt2.protocol.value.RT2MessageIdType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.rt2.protocol.value.RT2NoRestoreType;
import com.calralia.office.rt2.protocol.value.RT2OldClientUuidType;
import com.calralia.office.rt2.protocol.value.RT2PreviewType;
import com.calralia.office.rt2.protocol.value.RT2RecipientListType;
import com.calralia.office.rt2.protocol.value.RT2SeqNumberType;
import com.calralia.office.rt2.protocol.value.RT2SessionIdType;
import com.calralia.office.rt2.protocol.value.RT2StorageOsnType;
import com.calralia.office.rt2.protocol.value.RT2StorageVersionType;
import com.calralia.office.rt2.protocol.value.RT2UnavailableTimeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.jms.Message;
import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RT2Message implements Comparable<RT2Message> {
    private final static Logger log = LoggerFactory.getLogger(RT2Message.class);

    /**
     * Stored as the enum constant's name and turned back into the enum with valueOf on every
     * getType call.
     */
    private final String type;
    /**
     * Bitmask that stays zero until setFlags is called; every checked header access and every
     * is...Message query tests against it.
     */
    private int flags = 0;
    /**
     * Never holds null values, because setHeaderWithoutCheck removes the key instead, so a null
     * lookup means the header is absent.
     */
    private Map<String, Object> header = new HashMap<String, Object>();
    /**
     * Stays null until a body is set or read; mem_BodyJSON then creates an empty object on first
     * access.
     */
    private JSONObject body = null;

    /**
     * Only the enum name is kept; the new message starts with no headers, flags 0 and no body.
     */
    protected RT2Message(RT2MessageType type) {
        super();
        this.type = type.name();
    }

    /**
     * Strips the recipient list plus the breadcrumb, session, document state, drive, folder and
     * file identifiers before a message goes to a client. The removal bypasses flag checks, so it
     * works whatever flags the message carries.
     */
    public static void cleanHeaderBeforeSendToClient(RT2Message aMessage) {
        cleanInternalHeader(aMessage);

        aMessage.setHeaderWithoutCheck("breadcrumbId", null);
        aMessage.setHeaderWithoutCheck(RT2Protocol.HEADER_SESSION_ID, null);
        aMessage.setHeaderWithoutCheck(RT2Protocol.HEADER_DOC_STATE, null);
        aMessage.setHeaderWithoutCheck(RT2Protocol.HEADER_DRIVE_DOC_ID, null);
        aMessage.setHeaderWithoutCheck(RT2Protocol.HEADER_FOLDER_ID, null);
        aMessage.setHeaderWithoutCheck(RT2Protocol.HEADER_FILE_ID, null);
    }

    /**
     * Only the internal recipient list is removed; messages for the server keep their session and
     * document identifiers.
     */
    public static void cleanHeaderBeforeSendToServer(RT2Message aMessage) {
        cleanInternalHeader(aMessage);
    }

    public static void cleanInternalHeader(RT2Message aMessage) {
        aMessage.setHeaderWithoutCheck(RT2Protocol.HEADER_RECIPIENTS, null);
    }

    /**
     * Copies only headers whose names start with sPrefix; StringUtils.startsWith matches no
     * non-null name when sPrefix is null.
     */
    public static void copyHeaderWithprefix(RT2Message aFrom, RT2Message aTo, String sPrefix) {
        Set<String> lHeader = aFrom.listHeader();

        for(String sHeader : lHeader) {
            if(!StringUtils.startsWith(sHeader, sPrefix)) {
                continue;
            }

            Object aValue = aFrom.getHeader(sHeader);
            // Goes through the checked setHeader, so aTo must carry the flags each copied header
            // requires, or a ValidationException stops the copy partway.
            aTo.setHeader(sHeader, aValue);
        }
    }

    /**
     * Copies every header through the checked setHeader while iterating a HashSet snapshot, so if
     * a ValidationException is thrown, which headers were already copied depends on hash order.
     */
    public static void copyAllHeader(RT2Message aFrom, RT2Message aTo) {
        Set<String> lHeader = aFrom.listHeader();

        for(String sHeader : lHeader) {
            Object aValue = aFrom.getHeader(sHeader);
            aTo.setHeader(sHeader, aValue);
        }
    }

    public static void copySomeHeader(RT2Message aFrom, RT2Message aTo, String... lHeader) {
        for(String sHeader : lHeader) {
            // For a header missing from aFrom, a free-optional header reads as null and setHeader
            // then leaves aTo unchanged, while a header bound to flags throws already on this
            // read.
            Object aValue = aFrom.getHeader(sHeader);
            aTo.setHeader(sHeader, aValue);
        }
    }

    /**
     * getBody creates an empty body on aFrom if it had none, and aTo then holds the same
     * JSONObject reference, so later edits to either body show in both messages.
     */
    public static void copyBody(RT2Message aFrom, RT2Message aTo) {
        JSONObject aBody = aFrom.getBody();
        aTo.setBody(aBody);
    }

    public boolean isType(RT2MessageType otherType) {
        return getType().equals(otherType);
    }

    public RT2MessageType getType() {
        return RT2MessageType.valueOf(type);
    }

    public RT2MessageIdType getMessageID() {
        // An absent id yields a wrapper around null, which isValid reports as 'msg_id' not
        // defined.
        String sMsgId = impl_getHeader(RT2Protocol.HEADER_MSG_ID, null);
        return new RT2MessageIdType(sMsgId);
    }

    public void setMessageID(RT2MessageIdType sMsgId) {
        setHeaderWithoutCheck(RT2Protocol.HEADER_MSG_ID, sMsgId.getValue());
    }

    public void newMessageID() {
        // Replaces any existing id with one from the no-argument RT2MessageIdType constructor,
        // written without flag checks.
        setMessageID(new RT2MessageIdType());
    }

    /**
     * ORs all given values into one mask that replaces the earlier flags, e.g. 1 and 4 give 5;
     * calling with no arguments resets the mask to 0.
     */
    public void setFlags(int... lFlags) {
        int nFlags = 0;
        for (int nFlag : lFlags) {
            nFlags |= nFlag;
        }
        this.flags = nFlags;
    }

    /**
     * Each requested flag must pass RT2MessageFlags.isFlag against this message's mask. An empty
     * argument list returns true, and a null array fails Validate.notNull with a
     * NullPointerException.
     */
    public boolean hasFlags(int... lFlags) {
        Validate.notNull(lFlags, "Invalid argument 'flags'.");
        int nFlags = flags;
        for (int nFlag : lFlags) {
            boolean bIsFlag = RT2MessageFlags.isFlag(nFlags, nFlag);
            if (!bIsFlag) {
                return false;
            }
        }

        return true;
    }

    public Set<String> listHeader() {
        // Returns a fresh set of keys, so the copy helpers can write headers while they iterate
        // without a ConcurrentModificationException.
        Set<String> lHeader = new HashSet<>();

        lHeader.addAll(header.keySet());

        return lHeader;
    }

    public Map<String, Object> getHeader() {
        // Shallow copy: the map is new but its values are shared with this message.
        return new HashMap<>(header);
    }

    public boolean hasHeader(String sHeader) {
        return header.containsKey(sHeader);
    }

    @SuppressWarnings("unchecked")
    public <T> T getHeader(String sHeader) {
        // The header's flag requirement comes from the global protocol registry; mergeHeader
        // treats an exception from this lookup as an unknown header name.
        int nFlags = RT2Protocol.get().getFlag4Header(sHeader);
        // 2: header is optional unless forced by flags
        return getHeader2(sHeader, 2, nFlags);
    }

    /**
     * check header value for validity with the flags in this message.
     * This are the header flags!
     */
    @SuppressWarnings("unchecked")
    public <T> T getHeader2(String sHeader, int nMissCheck, int... lFlags) {
        // Flag support is checked before presence, so even an existing value cannot be read from a
        // message whose flags lack the ones the header requires.
        if (!hasFlags(lFlags)) {
            throw new ValidationException("Message [" + getType() + "] dont support requested flags [" + RT2MessageFlags.mapFlagsToString(lFlags) + "] on getting header [" + sHeader + "].");
        }

        // A present value returns at once. Only an absent one goes through the nMissCheck bits:
        // bit 1 always throws, and bit 2 throws only when the header requires flags.
        T aValue = impl_getHeader(sHeader, null);
        if (aValue != null) {
            return aValue;
        }

        // raise exception on missing mandatory
        if ((nMissCheck & 1) == 1) {
            // Bit 1 is tested first, so nMissCheck 3 throws even for a free-optional header.
            throw new ValidationException("Message [" + getType() + "] miss mandatory header [" + sHeader + "]. message={" + this + "}");
        }

        if ((nMissCheck & 2) == 2) {
            if (RT2MessageFlags.areFlagsNone(lFlags)) { // header is free optional, so raise no exception
                return null;
            }

            // it is mandatory by flags
            throw new ValidationException("Message [" + getType() + "] miss header [" + sHeader + "] forced by flags. message={" + this + "}");
        }

        // Reached only when neither bit is set, e.g. nMissCheck 0 returns null for any absent
        // header.
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getHeaderUnchecked(String sHeader) {
        // Skips both the flag and the presence checks; the cast to T is unchecked, so a wrong T
        // fails only at the caller's use with a ClassCastException.
        return impl_getHeader(sHeader, null);
    }

    public <T> void setHeader(String sHeader, T aValue) {
        // Uses the same registry lookup and nMissCheck 2 as getHeader, so passing null for a
        // header bound to flags throws rather than clearing it.
        int nFlags = RT2Protocol.get().getFlag4Header(sHeader);
        // 2: header is optional unless forced by flags
        setHeader2(sHeader, 2, aValue, nFlags);
    }

    public <T> void setHeader2(String sHeader, int nMissCheck, T aValue, int... flags) {
        // check type support
        if (!hasFlags(flags)) {
            throw new ValidationException("Message [" + getType() + "] dont support requested flags [" + RT2MessageFlags.mapFlagsToString(flags) + "] on setting header [" + sHeader + "].");
        }

        // A non-null value is stored at once; this method never passes null on, so it cannot
        // remove a header.
        if (aValue != null) {
            setHeaderWithoutCheck(sHeader, aValue);
            return;
        }

        // not set null value if mandatory
        // raise exception on missing mandatory
        if ((nMissCheck & 1) == 1) {
            throw new ValidationException("Message [" + getType() + "] miss value for setting mandatory header [" + sHeader + "].");
        }

        if ((nMissCheck & 2) == 2) {
            if (RT2MessageFlags.areFlagsNone(flags)) { // header is free optional
                // Returns without touching the map, so any value already stored under sHeader is
                // kept, not cleared.
                return;
            }

            // it is mandatory by flags
            throw new ValidationException("Message [" + getType() + "] miss value for setting header [" + sHeader + "] forced by flags.");
        }
    }

    /**
     * Stores each outside header without checks, then probes its name in the registry. If the
     * probe throws, the header is logged and removed, which also drops any value this message held
     * under that name before the merge. Null outside values remove the key.
     */
    public void mergeHeader(Map<String, Object> lOutsideHeader, Message jmsMessage) {
        Iterator<String> rHeader = lOutsideHeader.keySet().iterator();
        while(rHeader.hasNext()) {
            // merge all valid header, but ingnore missing mandatory on outside header
            String sHeader = rHeader.next();
            Object aValue = lOutsideHeader.get(sHeader);

            setHeaderWithoutCheck(sHeader, aValue);

            try {
                RT2Protocol.get().getFlag4Header(sHeader);
            } catch(Exception ex) {
                log.warn("Unknow header {} with value {} found in jms message {}.", new Object[]{sHeader, aValue, jmsMessage.toString()});
                setHeaderWithoutCheck(sHeader, null);
            }
        }
    }

    /**
     * Returns the live object, creating and keeping an empty one if none was set, so callers edit
     * the message body in place.
     */
    public JSONObject getBody() {
        return impl_getBodyJSON();
    }

    public String getBodyString() {
        // A message without a body serializes as {} and keeps the newly created empty body
        // afterwards.
        return impl_getBodyString();
    }

    public void setBody(JSONObject aBody) {
        // Passing null clears the body; the next read then creates a fresh empty object.
        impl_setBodyJSON(aBody);
    }

    public void setBodyString(String sBody) throws JSONException {
        // Null input becomes an empty object; a parse error throws JSONException before the
        // current body is replaced.
        String sNormBody = StringUtils.defaultString(sBody, "{}");
        JSONObject aBody = new JSONObject(sNormBody);
        impl_setBodyJSON(aBody);
    }

    /**
     * Appends the reason for the first failed check only and returns false; when both checks pass
     * the buffer is left untouched.
     */
    public boolean isValid(StringBuffer sReason) {
        if (getType() == null) {
            sReason.append("'type' not defined");
            return false;
        }

        if (getMessageID().getValue() == null) {
            sReason.append("'msg_id' not defined");
            return false;
        }

        return true;
    }

    public boolean isSimpleMessage() {
        return hasFlags(RT2MessageFlags.FLAG_SIMPLE_MSG);
    }

    public boolean isSessionMessage() {
        return hasFlags(RT2MessageFlags.FLAG_SESSION_BASED);
    }

    public boolean isSequenceMessage() {
        return hasFlags(RT2MessageFlags.FLAG_SEQUENCE_NR_BASED);
    }

    public boolean isDocMessage() {
        return hasFlags(RT2MessageFlags.FLAG_DOC_BASED);
    }

    public boolean isChunkMessage() {
        return hasFlags(RT2MessageFlags.FLAG_CHUNK_BASED);
    }

    public boolean isFinalMessage() {
        // Any message without the chunk flag counts as final, including one whose flags were never
        // set.
        return !hasFlags(RT2MessageFlags.FLAG_CHUNK_BASED);
    }

    @Override
    public String toString() {
        // Prints only a copy of the header map; body, flags and type are not included.
        return getHeader().toString();
    }

    @Override
    public int compareTo(RT2Message o) {
        // Absent sequence numbers count as 0, so a message with seq 5 compares as 1 against one
        // without. Ordering uses sequence numbers alone, so a result of 0 does not imply equals.
        try {
            Integer nSeq1Obj = RT2MessageGetSet.getSeqNumber(this);
            Integer nSeq2Obj = RT2MessageGetSet.getSeqNumber(o);
            int nSeq1 = (nSeq1Obj == null) ? 0 : nSeq1Obj;
            int nSeq2 = (nSeq2Obj == null) ? 0 : nSeq2Obj;
            return ((nSeq1 == nSeq2) ? 0 : ((nSeq1 < nSeq2) ? -1 : 1));
        } catch (Exception e) {
            // Any failure while reading either sequence number surfaces as an unchecked
            // RuntimeException, so sorting callers need no checked handling.
            throw new RuntimeException("RT2: Exception caught while trying to compare sequence numbers!", e);
        }
    }

    // - Implementation --------------------------------------------------------

    /**
     * Fast set header value
     */
    public <T> void setHeaderWithoutCheck(String sHeader, T aValue) {
        Map<String, Object> lHeader = header;

        // Passing null is the way to delete a key; the static clean methods rely on this to strip
        // headers whatever flags the message has.
        if (aValue == null) {
            lHeader.remove(sHeader);
        } else {
            lHeader.put(sHeader, aValue);
        }
    }

    /**
     * Fast read header value
     */
    private <T> T impl_getHeader(String sHeader, T aDefault) {
        @SuppressWarnings("unchecked")
        T aValue = (T)header.get(sHeader);
        if(aValue == null) {
            aValue = aDefault;
        }
        return aValue;
    }

    private void impl_setBodyJSON(JSONObject aBody) {
        body = aBody;
    }

    private JSONObject impl_getBodyJSON() {
        return mem_BodyJSON();
    }

    private String impl_getBodyString() {
        return mem_BodyJSON().toString();
    }

    private JSONObject mem_BodyJSON() {
        // Creating the body on read changes body from null to an empty object, which changes
        // hashCode and equals compared with a message whose body is still null.
        if (body == null) {
            body = new JSONObject();
        }
        return body;
    }

    /*
     * Set session id
     */
    public void setSessionID(RT2SessionIdType sessionId) {
        RT2MessageGetSet.setSessionID(this, sessionId.getValue());
    }

    public void clearSessionID() {
        // Passes null through RT2MessageGetSet to clear the session id.
        RT2MessageGetSet.setSessionID(this, null);
    }

    public RT2SessionIdType getSessionID() {
        return new RT2SessionIdType(RT2MessageGetSet.getSessionID(this));
    }

    public RT2SeqNumberType getSeqNumber() {
        return new RT2SeqNumberType(RT2MessageGetSet.getSeqNumber(this));
    }

    public boolean hasSeqNumber() {
        return RT2MessageGetSet.hasSeqNumber(this);
    }

    public void setSeqNumber(RT2SeqNumberType nr) {
        RT2MessageGetSet.setSeqNumber(this, nr.getValue());
    }

    public void clearSeqNumber() {
        RT2MessageGetSet.clearSeqNumber(this);
    }

    public void setClientUID(RT2CliendUidType clientUid) {
        RT2MessageGetSet.setClientUID(this, clientUid.getValue());
    }

    public RT2CliendUidType getClientUID() {
        return new RT2CliendUidType(RT2MessageGetSet.getClientUID(this));
    }

    public void setOldClientUID(RT2OldClientUuidType clientUID) {
        RT2MessageGetSet.setOldClientUID(this, clientUID.getValue());
    }

    public RT2OldClientUuidType getOldClientUID() {
        return new RT2OldClientUuidType(RT2MessageGetSet.getOldClientUID(this));
    }

    public void setDriveDocID(RT2DriveDocIdType driveDocID) {
        RT2MessageGetSet.setDriveDocID(this, driveDocID.getValue());
    }

    public RT2DriveDocIdType getDriveDocID() {
        return new RT2DriveDocIdType(RT2MessageGetSet.getDriveDocID(this));
    }

    public void setFolderID(RT2FolderIdType folderID) {
        RT2MessageGetSet.setFolderID(this, folderID.getValue());
    }

    public RT2FolderIdType getFolderID() {
        return new RT2FolderIdType(RT2MessageGetSet.getFolderID(this));
    }

    public void setFileID(RT2FileIdType fileID) {
        RT2MessageGetSet.setFileID(this, fileID.getValue());
    }

    public RT2FileIdType getFileID() {
        return new RT2FileIdType(RT2MessageGetSet.getFileID(this));
    }

    public void setDocUID(RT2DocUidType docUID) {
        RT2MessageGetSet.setDocUID(this, docUID.getValue());
    }

    public RT2DocUidType getDocUID() {
        return new RT2DocUidType(RT2MessageGetSet.getDocUID(this));
    }

    public void setDocType(RT2DocTypeType docType) {
        RT2MessageGetSet.setDocType(this, docType.getValue());
    }

    public RT2DocTypeType getDocType() {
        return new RT2DocTypeType(RT2MessageGetSet.getDocType(this));
    }

    public void setDocState(EDocState state) {
        RT2MessageGetSet.setDocState(this, state);
    }

    public EDocState getDocState() {
        return RT2MessageGetSet.getDocState(this);
    }

    public void markAsPreview() {
        RT2MessageGetSet.markAsPreview(this);
    }

    public RT2PreviewType isPreview() {
        return new RT2PreviewType(RT2MessageGetSet.isPreview(this));
    }

    public void setFastEmpty(RT2FastEmptyType fastEmpty) {
        RT2MessageGetSet.setFastEmpty(this, fastEmpty.getValue());
    }

    public RT2FastEmptyType getFastEmpty() {
        return new RT2FastEmptyType(RT2MessageGetSet.getFastEmpty(this));
    }

    public void setFastEmptyOSN(RT2FastEmptyOsnType fastEmptyOSN) {
        RT2MessageGetSet.setFastEmptyOSN(this, fastEmptyOSN.getValue());
    }

    public RT2AuthCodeType getAuthCode() {
        return new RT2AuthCodeType(RT2MessageGetSet.getAuthCode(this));
    }

    public void setAuthCode(RT2AuthCodeType authCode) {
        RT2MessageGetSet.setAuthCode(this, authCode.getValue());
    }

    public RT2FastEmptyOsnType getFastEmptyOSN() {
        return new RT2FastEmptyOsnType(RT2MessageGetSet.getFastEmptyOSN(this));
    }

    public Boolean isNewDocState() {
        return RT2MessageGetSet.getNewDocState(this);
    }

    public RT2StorageVersionType getStorageVersion() {
        return new RT2StorageVersionType(RT2MessageGetSet.getStorageVersion(this));
    }

    public RT2StorageOsnType getStorageOSN() {
        return new RT2StorageOsnType(RT2MessageGetSet.getStorageOSN(this));
    }

    public RT2UnavailableTimeType getUnvailableTime() {
        return new RT2UnavailableTimeType(RT2MessageGetSet.getUnvailableTime(this));
    }

    public void setUnvailableTime(RT2UnavailableTimeType unavailableTime) {
        RT2MessageGetSet.setUnvailableTime(this, unavailableTime.getValue());
    }

    public void setAppAction(RT2AppActionType action) {
        RT2MessageGetSet.setAppAction(this, action.getValue());
    }

    public RT2AppActionType getAppAction() {
        return new RT2AppActionType(RT2MessageGetSet.getAppAction(this));
    }

    public void setAdminID(RT2AdminIdType adminID) {
        RT2MessageGetSet.setAdminID(this, adminID.getValue());
    }

    public RT2AdminIdType getAdminID() {
        return new RT2AdminIdType(RT2MessageGetSet.getAdminID(this));
    }

    public void setAdminHZMasterUUID(RT2AdminHzUuidType hZMasterUUID) {
        // Stores the UUID in its string form; the getter parses it back with UUID.fromString,
        // which throws IllegalArgumentException for a malformed string.
        RT2MessageGetSet.setAdminHZMasterUUID(this, hZMasterUUID.getValue().toString());
    }

    public RT2AdminHzUuidType getAdminHZMasterUUID() {
        return new RT2AdminHzUuidType(UUID.fromString(RT2MessageGetSet.getAdminHZMasterUUID(this)));
    }

    public void setAdminHZMemberUUID(RT2AdminHzMemberUuidType hZMemberUUID) {
        RT2MessageGetSet.setAdminHZMemberUUID(this, hZMemberUUID.getValue().toString());
    }

    public RT2AdminHzMemberUuidType getAdminHZMemberUUID() {
        return new RT2AdminHzMemberUuidType(UUID.fromString(RT2MessageGetSet.getAdminHZMemberUUID(this)));
    }

    public void setAutoClose(RT2AutoCloseType autoClose) {
        RT2MessageGetSet.setAutoClose(this, autoClose.getValue());
    }

    public RT2AutoCloseType getAutoClose() {
        return new RT2AutoCloseType(RT2MessageGetSet.getAutoClose(this));
    }

    public void setNoRestore(RT2NoRestoreType noRestore) {
        RT2MessageGetSet.setNoRestore(this, noRestore.getValue());
    }

    public RT2NoRestoreType getNoRestore() {
        return new RT2NoRestoreType(RT2MessageGetSet.getNoRestore(this));
    }

    public void setError(RT2ErrorCodeType errorCode) {
        RT2MessageGetSet.setError(this, errorCode.getValue());
    }

    public RT2ErrorCodeType getError() {
        return new RT2ErrorCodeType(RT2MessageGetSet.getError(this));
    }

    public boolean isError() {
        return RT2MessageGetSet.isError(this);
    }

    public void setRecipients(RT2RecipientListType recipients) {
        // Recipients are stored in the header as plain client-uid strings, and getRecipients wraps
        // each string back as RT2CliendUidType. cleanInternalHeader removes this header again
        // before sending.
        List<String> recipientsAsStr = recipients.getValue().stream().map(r -> r.getValue()).collect(Collectors.toList());
        RT2MessageGetSet.setRecipients(this, recipientsAsStr);
    }

    public RT2RecipientListType getRecipients() {
        List<RT2CliendUidType> recipients = RT2MessageGetSet.getRecipients(this).stream().map(r -> new RT2CliendUidType(r)).collect(Collectors.toList());
        return new RT2RecipientListType(recipients);
    }

    /**
     * Returns the backend node which processes this request.
     */
    public String getInternalBackendProcessingNode() throws Exception {
        return RT2MessageGetSet.getInternalBackendProcessingNode(this);
    }

    /**
     * Sets the backend node which processes this request.
     */
    public void setInternalBackendProcessingNode(String nodeId) {
        RT2MessageGetSet.setInternalBackendProcessingNode(this, nodeId);
    }

    // - Hash ------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares. Setting headers, flags or body changes
        // the result, so a message used as a hash key must not be changed while stored.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((body == null) ? 0 : body.hashCode());
        result = prime * result + flags;
        result = prime * result + ((header == null) ? 0 : header.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RT2Message other = (RT2Message) obj;
        // A null body differs from the empty one that any body read creates, so reading a body can
        // make two otherwise equal messages unequal.
        if (body == null) {
            if (other.body != null)
                return false;
        } else if (!body.equals(other.body))
            return false;
        if (flags != other.flags)
            return false;
        if (header == null) {
            if (other.header != null)
                return false;
        } else if (!header.equals(other.header))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }
}
