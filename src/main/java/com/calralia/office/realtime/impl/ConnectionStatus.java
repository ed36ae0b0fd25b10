package com.calralia.office.realtime.impl;

import com.calralia.log.LogFactory;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ConnectionStatus} contains all information about the status required
 * by ui clients which connects wth this client
 *
 *
 */

@NotThreadSafe
public class ConnectionStatus implements Cloneable {

    /**
     * EMPTY_USERID: Trivial definition for users with ids equals to particular value.
     * Mainly required for optional fields of ADT's...
     */
    public final static String EMPTY_USERID = "";

    /**
     * EMPTY_USERNAME: Trivial definition for users with names equals to particular value.
     * Mainly required for optional fields of ADT's...
     */
    public final static String EMPTY_USERNAME = "";

    /**
     * NO_USERID: Trivial definition for users with ids equal to particular value.
     */
    public final static int NO_USERID = -1;

    final static Log LOG = LogFactory.getLog(ConnectionStatus.class);

    /**
     * Time treshold (ms) used to differ retrieved duration of inactivity values.
     */
    final static long INACTIVITY_TRESHOLD_TIME = 1500;

    private boolean m_hasErrors = false;
    private boolean m_locked = false;
    private boolean m_finalLoad = false;
    private boolean m_syncLoad = false;
    private String m_currentEditingUserName = EMPTY_USERNAME;
    private String m_currentEditingUserId = EMPTY_USERID;
    private String m_wantsEditRightsUserId = EMPTY_USERID;
    private String m_wantsEditRightsUserName = EMPTY_USERNAME;
    private int m_operationStateNumber = 0;
    /**
     * Starts at -1 and is neither cloned into toJSON output nor read by createFrom. It is kept
     * only through setDocumentOSN and clone.
     */
    private int m_documentOSN = -1;
    private String m_lockedByUser = "";
    /**
     * Defaults to -1, the same value as NO_USERID.
     */
    private int m_lockedById = NO_USERID;
    private boolean m_failSafeSaveDone = false;
    private JSONArray m_activeUsers = new JSONArray();
    /**
     * Null means the flag was never set, and toJSON then omits "writeProtected". Once set it can
     * never return to null.
     */
    private Boolean m_optWriteProtected = null;
    private String m_version = null;
    /**
     * Boxed, but it is only ever assigned from a primitive boolean, so unboxing in
     * isForcedReadOnly cannot meet null.
     */
    private Boolean m_forcedReadOnly = false;
    /**
     * Not copied by clone and not read by createFrom; it only reaches clients through toJSON.
     */
    private JSONArray m_acks = new JSONArray();

    public boolean isHasErrors() {
        return m_hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        m_hasErrors = hasErrors;
    }

    /**
     * Getter to indicate if document was or has been forced read-only mode
     * by some circumstances.
     *
     * @return <code>true</code> to enforce the document into read-only,
     *  <code>false</code> to indicate that write has been allowed.
     */
    public boolean isForcedReadOnly() {
        return m_forcedReadOnly;
    }

    /**
     * Setter to enable the forced read-only mode.
     *
     * @param bForceReadOnly <code>true</code> to enforce the document into read-only,
     *  <code>false</code> to indicate that write has been allowed.
     */
    public void setForceReadOnly(boolean bForceReadOnly) {
        this.m_forcedReadOnly = bForceReadOnly;
    }

    public void setWriteProtected(boolean isWriteProtected) {
        m_optWriteProtected = Boolean.valueOf(isWriteProtected);
    }

    public boolean isLocked() {
        return m_locked;
    }

    public void setLockState(boolean locked) {
        this.m_locked = locked;
    }

    public String getLockedByUser() {
        return m_lockedByUser;
    }

    public void setLockedByUser(String lockedByUser) {
        this.m_lockedByUser = lockedByUser;
    }

    public int getLockedByUserId() {
        return m_lockedById;
    }

    public void setLockedByUserId(int userId) {
        this.m_lockedById = userId;
    }

    public final String getVersion() {
        return m_version;
    }

    public void setVersion(String version) {
        m_version = version;
    }

    public void setCurrentEditingUser(String currentEditingUserId, String currentEditingUserName) {
        this.m_currentEditingUserId = currentEditingUserId;
        this.m_currentEditingUserName = currentEditingUserName;
    }

    public String getCurrentEditingUserId() {
        return m_currentEditingUserId;
    }

    public String getCurrentEditingUserName() {
        return m_currentEditingUserName;
    }

    public String getWantsEditRightsUserId() {
        return m_wantsEditRightsUserId;
    }

    public String getWantsEditRightsUserName() {
        return m_wantsEditRightsUserName;
    }

    public void setWantsEditRightsUser(String userId, String userName) {
        this.m_wantsEditRightsUserId = userId;
        this.m_wantsEditRightsUserName = userName;
    }

    public int getActiveClients() {
        // Guards against a null array, which setActiveUsers can install.
        return null != m_activeUsers ? m_activeUsers.length() : 0;
    }

    public int getOperationStateNumber() {
        return m_operationStateNumber;
    }

    public void setOperationStateNumber(int operationStateNumber) {
        this.m_operationStateNumber = operationStateNumber;
    }

    public int getDocumentOSN() {
        return m_documentOSN;
    }

    public void setDocumentOSN(int docOSN) {
        m_documentOSN = docOSN;
    }

    public boolean isFailSafeSaveDone() {
        return m_failSafeSaveDone;
    }

    void setFailSafeSaveDone(boolean saveDone) {
        m_failSafeSaveDone = saveDone;
    }

    /**
     * Replaces all previous acks. A null array throws NullPointerException.
     */
    public void setAcks(String[] acks) {
        m_acks = new JSONArray();
        for (String ack : acks) {
            m_acks.put(ack);
        }
    }

    /**
     * Returns the live array, so changes made by the caller alter this status and its JSON output.
     */
    public JSONArray getActiveUsers() {
        return m_activeUsers;
    }

    public void setActiveUsers(JSONArray activeUsers) {
        // Stores the reference without copying it.
        m_activeUsers = activeUsers;
    }

    /**
     * Adds userId to the list of users which are currently working within the
     * document.
     * @param userId The user id of the user/client.
     *
     * @param userDisplayName The user display name of the client.
     *
     * @param id The id which belongs to the client.
     *
     * @param guest <code>true</code> indicates that the user/client has been authenticated
     *        as guest.
     *        <code>false</code> indicates that the user/client has been authenticated
     *        as real user.
     *
     * @param userData Any additional data which belongs to the user.
     *
     */
    public void addActiveUser(String userId, String userDisplayName, int id, boolean guest, JSONObject userData) {
        // No duplicate check is made. Adding a userId twice yields two entries, and every lookup
        // below acts on the first one only.
        JSONObject userObject = new JSONObject();
        try {
            userObject.put("userId", userId);
            userObject.put("userDisplayName", userDisplayName);
            userObject.put("guest", guest);
            userObject.put("userData", userData);
            userObject.put("active", true);
            userObject.put("id", id);
            userObject.put("durationOfInactivity", 0L);
        } catch (JSONException e) {
            LOG.error("Exception caught while adding new active user", e);
        }
        // Appended even if building the object failed part-way.
        m_activeUsers.put(userObject);
    }

    /**
     * Removes user with userId from the array of active users
     * @param userId The user id of the user/client to remove.
     * @return <code>true</code> if the user has been found and removed.
     * @throws JSONException
     */
    public boolean removeActiveUser(String userId) throws JSONException {
        // Entries that are not objects, or that lack "userId", throw JSONException out of this
        // method. Only the first match is removed.
        for (int i = 0; i < m_activeUsers.length(); i++) {
            JSONObject user = m_activeUsers.getJSONObject(i);
            if (user.get("userId").equals(userId)) {
                m_activeUsers.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Updates ever new retrieved user data with an already known userId. If the
     * userId has not yet been registered, nothing will happen...
     *
     * @param userId The user id of the user/client.
     *
     * @param userData The user data retrieved about the client.
     *
     * @return <code>true</code> if the userId has been known and the user data has
     *  been updated / <code>false</code> if the userId was unknown.
     */
    public boolean updateUserData(String userId, JSONObject userData) {
        if(null != userId) {
            // The try sits inside the loop, so a bad entry is logged and the search continues with
            // the next one.
            for (int i = 0; i < m_activeUsers.length(); i++) {
                try {
                    JSONObject user = m_activeUsers.getJSONObject(i);
                    // The null default means entries without "userId" never match.
                    if(userId.equals(user.optString("userId", null))) {
                        user.put("userData", userData);
                        user.put("active", true);
                        return true;
                    }
                } catch (JSONException e) {
                    LOG.error("Exception while setting updated user data", e);
                }
            }
        }
        return false;
    }

    /**
     * Disable userId in the array of active users.
     * @param userId The user id of the user/client to disable.
     * @return <code>true</code> if the user has been found and disabled.
     */
    public boolean disableActiveUser(String userId) {
        if(null != userId) {
            for (int i = 0; i < m_activeUsers.length(); i++) {
                try {
                    JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        user.put("active", false);
                        return true;
                    }
                } catch (JSONException e) {
                    LOG.error("Exception while setting updated user data", e);
                }
            }
        }
        return false;
    }

    /**
     * Disable userId in the array of active users but additionally save the
     * corresponding duration of inactivity.
     *
     * @param userId The user id of the user/client to disable.
     *
     * @param durationOfInactivity The time (in ms) the client was inactive.
     *
     * @return <code>true</code> if the user could be disabled succesfully /
     * <code>false</code> if it was not possible to change the internal state.
     */
    public boolean disableActiveUser(String userId, long durationOfInactivity) {
        if(null != userId) {
            for (int i = 0; i < m_activeUsers.length(); i++) {
                try {
                    JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        // The stored value is read as an int and compared with the new long. The
                        // larger duration is kept, so a shorter later inactivity never lowers it.
                        int lastDurationOfInactivity = user.optInt("durationOfInactivity", 0);
                        user.put("active", false);

                        // Save the max duration
                        if(lastDurationOfInactivity < durationOfInactivity) {
                            user.put("durationOfInactivity", durationOfInactivity);
                        }
                        return true;
                    }
                } catch (JSONException e) {
                    LOG.error("Exception while setting updated user data", e);
                }
            }
        }
        return false;
    }

    /**
     *
     * Retrieves information if a particular client is enabled / reactivated that means if an imperative action
     * has been initiated by network/client whatever.
     *
     * @param userId The user id of the user/client, which is be checked.
     *
     * @return <code>true</code> if the client is active / <code>false</code> if the network or the client
     *  hasn't sent any data in the time specified thru the duration of the particular client
     */
    public boolean isActiveUserEnabled(String userId) {
        if(null != userId) {
            try {
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        // An entry without "active" counts as inactive.
                        return user.optBoolean("active", false);
                    }
                }
            } catch (JSONException e) {
                LOG.error("Exception while retrieving activity state of user", e);
            }
            // An unknown user counts as inactive.
            return false;
        }
        return false;
    }

    /**
     *
     * Retrieves (if available) the duration of inactivity of the bound user.
     *
     * @param userId The user id of the user/client, which is asked for.
     *
     * @return The duration in ms or -1 if this value doesn't exist for the bound user.
     */
    public long getDurationOfInactivity(String userId) {
        long durationOfInactivity = -1;
        if(null != userId) {
            try {
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        // A known user without a stored duration yields 0, while an unknown user
                        // yields -1.
                        return user.optLong("durationOfInactivity", 0);
                    }
                }
            } catch (JSONException e) {
                LOG.error("Exception while retrieving duration of inactivity for user", e);
            }
            return durationOfInactivity;
        }
        return durationOfInactivity;
    }

    /**
     *
     * Retrieves (if available) the id of the bound user.
     *
     * @param userId The user id of the user/client, which is asked for.
     *
     * @return The id or NO_USERID if the corresponding userId isn't known yet..
     */
    public int getUserId(String userId) {
        int id = NO_USERID;
        if(null != userId) {
            try {
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        // A known user without an "id" yields NO_USERID, the same as an unknown
                        // user.
                        return user.optInt("id", NO_USERID);
                    }
                }
            } catch (JSONException e) {
                LOG.error("Exception while retrieving duration of inactivity for user", e);
            }
            return id;
        }
        return id;
    }

    /**
     * Enable userId in the array of active users
     * @param userId The user id of the user/client to enable.
     * @return <code>true</code> if the user has been found and enabled.
     */
    public boolean enableActiveUser(String userId) {
        for (int i = 0; i < m_activeUsers.length(); i++) {
            try {
                JSONObject user = m_activeUsers.getJSONObject(i);
                // An entry lacking "userId" throws here; the catch logs it and moves on to the
                // next entry. Enabling also resets the stored inactivity to 0.
                if (user.get("userId").equals(userId)) {
                    user.put("active", true);
                    user.put("durationOfInactivity", 0L);
                    return true;
                }
            } catch (JSONException e) {
                LOG.error("Exception while setting updated user data", e);
            }
        }
        return false;
    }

    /**
     * Indicates if a particular user is located within this status.
     *
     * @param userId The user id of the user/client, which is be checked.
     *
     * @return <code>true</code> if the client is available
     */
    public boolean hasActiveUser(String userId) {
        if(null != userId) {
            for (int i = 0; i < m_activeUsers.length(); i++) {
                // Non-object entries are skipped without logging, unlike the lookups above.
                JSONObject user = m_activeUsers.optJSONObject(i);
                if ((null != user) && userId.equals(user.optString("userId"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the "inactivityChanged"-flag of the specified user. This
     * flag will tell the other clients if a particular client is waiting for
     * or has performed any activity.
     *
     * @param userId The user id of the user/client for which the flag has to
     *  be changed.
     */
    public void setInactivityChanged(String userId) {
        if (null != userId) {
            try {
                // Unlike the other setters, this flags every entry with a matching userId instead
                // of stopping at the first. Nothing in this class clears the flag.
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    JSONObject user = m_activeUsers.optJSONObject(i);
                    if ((null != user) && userId.equals(user.optString("userId"))) {
                        user.put("inactivityChanged", true);
                    }
                }
            } catch (JSONException e) {
                LOG.error("Exception while setting updated user data", e);
            }
        }
    }

    /**
     * Sets the "selectionChanged"-flag of the specified user. This
     * flag will tell the other clients if a particular client is waiting for
     * or has performed any activity.
     *
     * @param userId The user id of the user/client for which the flag has to
     *  be changed.
     */
    public void setSelectionChanged(String userId) {
        if (null != userId) {
            try {
                // Flags every matching entry, the same way as setInactivityChanged. This class
                // never clears the flag.
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    JSONObject user = m_activeUsers.optJSONObject(i);
                    if ((null != user) && userId.equals(user.optString("userId"))) {
                        user.put("selectionChanged", true);
                    }
                }
            } catch (JSONException e) {
                LOG.error("Exception while setting updated user data", e);
            }
        }
    }

    /**
     * Indicates if this status belongs to a client which is in the process of
     * final loading of the document
     */
    public void setFinalLoad(boolean set) {
        m_finalLoad = set;
    }

    /**
     * Indicates if the finally loading process is already done or not...
     */
    public boolean getFinalLoad() {
        return m_finalLoad;
    }

    /**
     * Indicates if this status belongs to a client which is in the process of
     * sync loading of the document
     */
    public void setSyncLoad(boolean set) {
        m_syncLoad = set;
    }

    /**
     * Indicates if the sync loading process is already done or not...
     */
    public boolean getSyncLoad() {
        return m_syncLoad;
    }

    /**
     * Uses deep clone pattern for the active users.
     */
    @Override
    public ConnectionStatus clone() {
        // The write-protection flag, the final/sync-load flags and the acks are not copied, so the
        // clone keeps their defaults.
        ConnectionStatus clone = new ConnectionStatus();
        clone.setCurrentEditingUser(m_currentEditingUserId, m_currentEditingUserName);
        clone.setFailSafeSaveDone(m_failSafeSaveDone);
        clone.setHasErrors(m_hasErrors);
        clone.setLockedByUser(m_lockedByUser);
        clone.setLockState(m_locked);
        clone.setLockedByUserId(m_lockedById);
        clone.setOperationStateNumber(m_operationStateNumber);
        clone.setDocumentOSN(m_documentOSN);
        clone.setWantsEditRightsUser(m_wantsEditRightsUserId, m_wantsEditRightsUserName);
        clone.setVersion(m_version);
        clone.setForceReadOnly(m_forcedReadOnly);
        JSONArray users = new JSONArray();
        try {
            for (int i = 0; i < m_activeUsers.length(); i++) {
                // Each user is serialized and parsed again, so changing a user in the clone does
                // not touch the original.
                JSONObject user = m_activeUsers.getJSONObject(i);
                if(null != user) {
                    // Create new instance for each slot with same string content...
                    users.put(new JSONObject(user.toString()));
                }
            }
        } catch (JSONException e) {
            // On an exception the clone keeps only the users copied so far.
            LOG.debug("Exception while cloning ConnectionStatus", e);
        }
        clone.setActiveUsers(users);
        return clone;
    }

    /**
     * m_version and m_documentOSN are not part of the output.
     */
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("hasErrors", m_hasErrors);
            ret.put("editUserId", m_currentEditingUserId);
            ret.put("editUser", m_currentEditingUserName);
            ret.put("locked", m_locked);
            ret.put("lockedByUser", m_lockedByUser);
            ret.put("failSafeSaveDone", m_failSafeSaveDone);
            ret.put("wantsToEditUser", m_wantsEditRightsUserName);
            ret.put("wantsToEditUserId", m_wantsEditRightsUserId);
            ret.put("serverOSN", m_operationStateNumber);
            ret.put("lockedByUserId", m_lockedById);
            ret.put("rescueDoc", m_forcedReadOnly);
            if(null != m_optWriteProtected) {
                ret.put("writeProtected", m_optWriteProtected);
            }
            // These two keys appear only while their flag is true; a false flag is sent as an
            // absent key.
            if(m_finalLoad) {
                ret.put("finalLoadUpdate", m_finalLoad);
            }
            if(m_syncLoad) {
                ret.put("syncLoad", m_syncLoad);
            }
            // The arrays are put by reference, so later changes to this status show up in a
            // retained result.
            ret.put("activeUsers", m_activeUsers);
            ret.put("acks", m_acks);
        } catch (JSONException e) {
            LOG.error("Exception while creating JSON object of the current connection status", e);
        }

        return ret;
    }

    public static ConnectionStatus createFrom(JSONObject jsonData) {
        // Only the keys checked below are read; "serverOSN", "rescueDoc" and "acks" are ignored on
        // input.
        boolean found = false;
        ConnectionStatus queueStatus = new ConnectionStatus();
        try {
            if(jsonData.has("hasErrors")) {
                queueStatus.m_hasErrors = jsonData.getBoolean("hasErrors");
                found = true;
            }
            if(jsonData.has("editUserId")) {
                queueStatus.m_currentEditingUserId = jsonData.getString("editUserId");
                found = true;
            }
            if(jsonData.has("editUser")) {
                queueStatus.m_currentEditingUserName = jsonData.getString("editUser");
                found = true;
            }
            if(jsonData.has("locked")) {
                queueStatus.m_locked = jsonData.getBoolean("locked");
                found = true;
            }
            if(jsonData.has("lockedByUser")) {
                queueStatus.m_lockedByUser = jsonData.getString("lockedByUser");
                found = true;
            }
            if(jsonData.has("failSafeSaveDone")) {
                queueStatus.m_failSafeSaveDone = jsonData.getBoolean("failSafeSaveDone");
                found = true;
            }
            if(jsonData.has("wantsToEditUser")) {
                queueStatus.m_wantsEditRightsUserName = jsonData.getString("wantsToEditUser");
                found = true;
            }
            if(jsonData.has("wantsToEditUserId")) {
                queueStatus.m_wantsEditRightsUserId = jsonData.getString("wantsToEditUserId");
                found = true;
            }
            if(jsonData.has("activeUsers")) {
                // Shares the array with jsonData instead of copying it.
                queueStatus.m_activeUsers = jsonData.getJSONArray("activeUsers");
                found = true;
            }
            if(jsonData.has("lockedByUserId")) {
                queueStatus.m_lockedById = jsonData.getInt("lockedByUserId");
                found = true;
            }
        } catch (JSONException e) {
            // A type mismatch stops parsing. Fields read before it are kept, and the object is
            // still returned if any key was found.
            LOG.error("Exception while creating new connection status object", e);
        }
        // Returns null when none of the known keys is present. A null jsonData throws
        // NullPointerException, which the catch does not handle.
        return found ? queueStatus : null;
    }

    /**
     * Indicates if the passed user equals the indicating any empty user.
     *
     * @param user The user id of clarification.
     */
    public static boolean isEmptyUser(String user) {
        // Null is neither empty nor non-empty: both this method and isNotEmptyUser return false
        // for it.
        return user != null && ConnectionStatus.EMPTY_USERID.equals(user);
    }

    /**
     * Indicates if the passed user equals the indicating any empty user.
     *
     * @param userName The user name of clarification.
     */
    public static boolean isEmptyUserName(String userName) {
        return userName != null && ConnectionStatus.EMPTY_USERNAME.equals(userName);
    }

    /**
     * Indicates if the passed user does NOT equal the indicating any empty user.
     *
     * @param user The user id of clarification.
     */
    public static boolean isNotEmptyUser(String user) {
        return user != null && !ConnectionStatus.EMPTY_USERID.equals(user);
    }

    /**
     * Indicates if the passed user does NOT equal the indicating any empty user.
     *
     * @param userName The user name of clarification.
     */
    public static boolean isNotEmptyUserName(String userName) {
        return userName != null && !ConnectionStatus.EMPTY_USERNAME.equals(userName);
    }
}
