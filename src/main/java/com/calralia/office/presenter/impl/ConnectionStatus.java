/*
 * Holds the shared state of one remote presentation: the presenter's realtime id and display name,
 * the shown slide, the paused flag, and a JSON array with one object per connected client, keyed
 * userId, userDisplayName, active, id, durationOfInactivity and joined. Per-client methods scan
 * that array linearly and compare the userId key. toJSON exposes the live array, while clone
 * rebuilds every client object so the copy can change on its own. createFrom rebuilds a status
 * from the toJSON form. Empty strings mean "no presenter" and are tested with the static helpers
 * at the end.
 */
package com.calralia.office.presenter.impl;

import javax.annotation.concurrent.NotThreadSafe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NotThreadSafe
public class ConnectionStatus implements Cloneable {

	/**
	 * An empty presenter id means nobody presents; the presenter is cleared by setting both id and
	 * name back to these values.
	 */
	public static final String EMPTY_USERID = "";
	public static final String EMPTY_USERNAME = "";
	/**
	 * Returned by getUserId when the client is unknown or its entry has no numeric id.
	 */
	public static final int NO_USERID = -1;

	private String m_currentPresenterName = EMPTY_USERNAME;
	private String m_currentPresenterId = EMPTY_USERID;
	private int m_activeSlide = 0;
	private boolean m_paused = false;
    /**
     * Replaced wholesale by setActiveUsers and createFrom, which store the given array itself, so
     * outside changes to that array show up here.
     */
    private JSONArray m_activeUsers = new JSONArray();

    public void setCurrentPresenter(String currentPresenterId, String currentPresenterName) {
        this.m_currentPresenterId = currentPresenterId;
        this.m_currentPresenterName = currentPresenterName;
    }

    public String getCurrentPresenterId() {
        return m_currentPresenterId;
    }

    /**
     * A null or empty id never matches, so while nobody presents, isPresenter("") is false.
     */
    public boolean isPresenter(String userId) {
    	if(isNotEmptyUser(userId) && m_currentPresenterId.equals(userId))
    		return true;
    	else
    		return false;
    }

    public String getCurrentPresenterName() {
        return m_currentPresenterName;
    }

    public int getActiveClients() {
        // Counts every connected client, joined or not; with three clients of which one has
        // joined, this gives 3 while getParticipantsCount gives 1.
        return null != m_activeUsers ? m_activeUsers.length() : 0;
    }

    public int getParticipantsCount() {
		int num = 0;
		for(int i=0; i < m_activeUsers.length(); i++) {
			JSONObject user = m_activeUsers.optJSONObject(i);
			// Entries that are not JSON objects, or that lack a true joined flag, are not counted.
			if((null != user) && user.optBoolean("joined")) {
				num++;
			}
		}
		return num;
	}

    public JSONArray getActiveUsers() {
        return m_activeUsers;
    }

    public void setActiveUsers(JSONArray activeUsers) {
        this.m_activeUsers = activeUsers;
    }

    public boolean isPaused() {
		return m_paused;
	}

	public void setPausedState(boolean state) {
		m_paused = state;
	}

	public int getActiveSlide() {
		return m_activeSlide;
	}

	/**
	 * Returns true only when the slide really changes, so callers can skip a broadcast: with slide
	 * 4 shown, setActiveSlide(4) returns false.
	 */
	public boolean setActiveSlide(int slide) {
		if(m_activeSlide != slide) {
			m_activeSlide = slide;
			return true;
		}
		return false;
	}

    /**
     * A new client starts active, not joined and with zero inactivity. No duplicate check is made,
     * so adding the same rtUserId twice gives two entries, and lookups by id act on the first.
     */
    public void addActiveUser(String rtUserId, String userDisplayName, int accountUserId) {
        final JSONObject userObject = new JSONObject();

		try {
			userObject.put("userId", rtUserId);
		    userObject.put("userDisplayName", userDisplayName);
		    userObject.put("active", true);
		    userObject.put("id", accountUserId);
		    userObject.put("durationOfInactivity", 0L);
		    userObject.put("joined", false);
		} catch (JSONException e) {
		}
        // The object is appended even if a put above threw and left it incomplete.
        m_activeUsers.put(userObject);

    }

    /**
     * Removes only the first matching entry. An entry that is not an object, or that lacks userId,
     * makes getJSONObject or get throw, and the JSONException reaches the caller.
     */
    public boolean removeActiveUser(String userId) throws JSONException {
        for (int i = 0; i < m_activeUsers.length(); i++) {
            final JSONObject user = m_activeUsers.getJSONObject(i);

            if (user.get("userId").equals(userId)) {
                m_activeUsers.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the client is found, even if joined already had the requested value;
     * false only for an unknown id.
     */
    public boolean setParticipantState(String userIdToChange, boolean state) throws JSONException {
		for (int i = 0; i < m_activeUsers.length(); i++) {
			final JSONObject user = m_activeUsers.getJSONObject(i);

		    if (user.get("userId").equals(userIdToChange)) {
		    	user.put("joined", state);
		        return true;
		    }
		}
		return false;
    }

    /**
     * Clears joined on every client, so after a presentation ends nobody counts as participant.
     */
    public void disjoinAll() throws JSONException {
		for (int i = 0; i < m_activeUsers.length(); i++) {
			final JSONObject user = m_activeUsers.getJSONObject(i);
		    user.put("joined", false);
		}
    }

    /**
     * Non-object entries make getJSONObject throw; the catch skips them and the scan goes on.
     */
    public boolean disableActiveUser(String userId) {
        if (null != userId) {
            for (int i = 0; i < m_activeUsers.length(); i++) {
                try {
                    final JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        user.put("active", false);
                        return true;
                    }
                } catch (JSONException e) {
                }
            }
        }
        return false;
    }

    public boolean disableActiveUser(String userId, long durationOfInactivity) {
        if (null != userId) {
            for (int i = 0; i < m_activeUsers.length(); i++) {
                try {
                    final JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        // Stored inactivity only grows: with 30 stored, a call with 20 keeps 30,
                        // and a call with 60 stores 60. The active flag is cleared either way.
                        final int lastDurationOfInactivity = user.optInt("durationOfInactivity", 0);
                        user.put("active", false);
                        if (lastDurationOfInactivity < durationOfInactivity) {
                            user.put("durationOfInactivity", durationOfInactivity);
                        }
                        return true;
                    }
                } catch (JSONException e) {
                }
            }
        }
        return false;
    }

    /**
     * An unknown or null id gives false, the same answer as a disabled client.
     */
    public boolean isActiveUserEnabled(String userId) {
        if (null != userId) {
            try {
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    final JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        return user.optBoolean("active", false);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    public long getDurationOfInactivity(String userId) {
        // Returns -1 for a null or unknown id, and 0 for a known client whose entry lacks the key.
        long durationOfInactivity = -1;
        if (null != userId) {
            try {
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    final JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        durationOfInactivity = user.optLong("durationOfInactivity", 0);
                        break;
                    }
                }
            } catch (JSONException e) {
            }
        }
        return durationOfInactivity;
    }

    public int getUserId(String userId) {
        int id = NO_USERID;
        if (null != userId) {
            try {
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    JSONObject user = m_activeUsers.getJSONObject(i);
                    if (userId.equals(user.optString("userId", null))) {
                        id = user.optInt("id", NO_USERID);
                        break;
                    }
                }
            } catch (JSONException e) {
            }
        }
        return id;
    }

    public boolean enableActiveUser(String userId) {
        for (int i = 0; i < m_activeUsers.length(); i++) {
            try {
                final JSONObject user = m_activeUsers.getJSONObject(i);

                // Clears the inactive state and resets the recorded inactivity to zero; an entry
                // without userId makes get throw, and the catch skips it.
                if (user.get("userId").equals(userId)) {
                    user.put("active", true);
                    user.put("durationOfInactivity", 0l);
                    return true;
                }
            } catch (JSONException e) {
            }
        }
        return false;
    }

    public boolean hasActiveUser(String userId) {
        if (null != userId) {
            for (int i = 0; i < m_activeUsers.length(); i++) {
                final JSONObject user = m_activeUsers.optJSONObject(i);
                if ((null != user) && userId.equals(user.optString("userId"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the other lookups this does not stop at the first match, so every entry with this id
     * is flagged; nothing in this class clears the flag again.
     */
    public void setInactivityChanged(String userId) {
        if (null != userId) {
            try {
                for (int i = 0; i < m_activeUsers.length(); i++) {
                    final JSONObject user = m_activeUsers.optJSONObject(i);
                    if ((null != user) && userId.equals(user.optString("userId"))) {
                        user.put("inactivityChanged", true);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public ConnectionStatus clone() {
        // Presenter, slide and paused state are copied through the setters; the user list is
        // rebuilt below.
        final ConnectionStatus clone = new ConnectionStatus();
        clone.setCurrentPresenter(m_currentPresenterId, m_currentPresenterName);
        clone.setActiveSlide(m_activeSlide);
        clone.setPausedState(m_paused);
        final JSONArray users = new JSONArray();
        try {
            for (int i = 0; i < m_activeUsers.length(); i++) {
                final JSONObject user = m_activeUsers.getJSONObject(i);
                if (null != user) {
                    // Each client is reparsed from its string form, so changing a user in the
                    // clone leaves this instance's objects untouched. A JSONException stops the
                    // copy and leaves the clone with the users copied so far.
                    users.put(new JSONObject(user.toString()));
                }
            }
        } catch (JSONException e) {
        }
        clone.setActiveUsers(users);
        return clone;
    }

    public JSONObject toJSON() {
        final JSONObject ret = new JSONObject();
        try {
        	ret.put("presenterId", m_currentPresenterId);
            ret.put("presenterName", m_currentPresenterName);
            // The live users array is put into the result as is, so later changes to this status
            // show through an already built JSON object.
            ret.put("activeUsers", m_activeUsers);
            ret.put("activeSlide", m_activeSlide);
            ret.put("paused", m_paused);
        } catch (JSONException e) {
        }

        return ret;
    }

    /**
     * Gives null when none of presenterId, presenterName, activeUsers and activeSlide is present;
     * paused alone does not count. If a getter throws partway, the fields read before it are kept,
     * and the status is still returned when one of them set found.
     */
    public static ConnectionStatus createFrom(JSONObject jsonData) {
    	final ConnectionStatus queueStatus = new ConnectionStatus();
        boolean found = false;
        try {
        	if(jsonData.has("presenterId")) {
        		queueStatus.m_currentPresenterId = jsonData.getString("presenterId");
                found = true;
            }
        	if(jsonData.has("presenterName")) {
        		queueStatus.m_currentPresenterName = jsonData.getString("presenterName");
                found = true;
            }
            if(jsonData.has("activeUsers")) {
                // The parsed array is taken over without a copy, so the status and jsonData share
                // it.
                queueStatus.m_activeUsers = jsonData.getJSONArray("activeUsers");
                found = true;
            }
            if(jsonData.has("activeSlide")) {
            	queueStatus.m_activeSlide = jsonData.getInt("activeSlide");
                found = true;
            }
            if(jsonData.has("paused")) {
                queueStatus.m_paused = jsonData.getBoolean("paused");
            }
        } catch (JSONException e) {
        }
        return found ? queueStatus : null;
    }

    /**
     * Null is neither empty nor not empty: isEmptyUser(null) and isNotEmptyUser(null) are both
     * false.
     */
    public static boolean isEmptyUser(String user) {
    	return user != null && EMPTY_USERID.equals(user);
    }

    public static boolean isEmptyUserName(String userName) {
    	return userName != null && EMPTY_USERNAME.equals(userName);
    }

    public static boolean isNotEmptyUser(String user) {
    	return user != null && !EMPTY_USERID.equals(user);
    }

    public static boolean isNotEmptyUserName(String userName) {
    	return userName != null && !EMPTY_USERNAME.equals(userName);
    }
}
