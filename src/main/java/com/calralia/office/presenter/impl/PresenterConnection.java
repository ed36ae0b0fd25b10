/*
 * Runs one presentation session as a realtime group, with a ConnectionStatus as its only state.
 * The public handle methods each take one incoming stanza, check the sender against that status,
 * change it and broadcast it. The GroupDispatcher callbacks onJoin and onLeave add and remove
 * clients and clear the presenter when it leaves. A client that joins under the same account user
 * as the current presenter takes over the presenter role. Every outgoing message carries the whole
 * current status plus an error code, never a delta, so each update gives receivers the complete
 * state.
 */
package com.calralia.office.presenter.impl;

import com.google.common.base.Optional;
import com.calralia.capabilities.CapabilityService;
import com.calralia.capabilities.CapabilitySet;
import com.calralia.exception.OXException;
import com.calralia.groupware.ldap.User;
import com.calralia.office.presenter.rt.MessageData;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.osgi.ServiceLookupRegistry;
import com.calralia.office.tools.rt.IDUtils;
import com.calralia.office.tools.session.SessionUtils;
import com.calralia.realtime.ComponentHandle;
import com.calralia.realtime.group.GroupDispatcher;
import com.calralia.realtime.packet.ID;
import com.calralia.realtime.packet.Message;
import com.calralia.realtime.packet.Stanza;
import com.calralia.realtime.payload.PayloadElement;
import com.calralia.realtime.payload.PayloadTree;
import com.calralia.realtime.payload.PayloadTreeNode;
import com.calralia.realtime.util.ActionHandler;
import com.calralia.realtime.util.Duration;
import com.calralia.realtime.util.ElementPath;
import com.calralia.server.ServiceLookup;
import com.calralia.session.Session;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class PresenterConnection extends GroupDispatcher implements ComponentHandle {

    final private static Logger LOG = LoggerFactory.getLogger(PresenterConnection.class);
    final private static ActionHandler handler = new ActionHandler(PresenterConnection.class);
    final private ConnectionStatus m_connectionStatus;
    final private String m_componentID;
    /**
     * Cap on joined participants, checked only in handleJoinPresentation; the presenter counts
     * toward it because starting a presentation marks the presenter as joined.
     */
    final private int MAX_NUMBER_OF_PARTICIPANTS;

    public PresenterConnection(final ID id, final ServiceLookup servicesDEPRECATED, String componentID, int maxParticipants) {
        super(id, handler);
        m_connectionStatus = new ConnectionStatus();
        m_componentID = componentID;
        MAX_NUMBER_OF_PARTICIPANTS = maxParticipants;
        LOG.debug("PresenterConnection id = " + id);
    }

    public void handleUpdateSlide(Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();
        final ConnectionStatus connectionStatus = m_connectionStatus;
        LOG.debug("PresenterConnection [handleUpdateSlide], id = " + fromId);
        // Only the current presenter may move the slide; requests from anyone else are dropped
        // without a reply.
        if(null != fromId && connectionStatus.isPresenter(fromId.toString()) ) {
    		final JSONObject jsonRequest = MessageData.getJSONRequest(stanza, new ElementPath(m_componentID, "slideInfo"));
    		boolean changed = false;
        	try {
				// A request without activeSlide, or with the slide already shown, leaves changed
				// false and sends nothing. The sender is left out of the relay.
				if(jsonRequest.has("activeSlide"))
					changed = connectionStatus.setActiveSlide(jsonRequest.getInt("activeSlide"));
			} catch (JSONException e) {
				LOG.error("PresenterConnection [handleUpdateSlide], exception caught", e);
			}
        	if(changed)
        		sendUpdateToAllExceptSender(fromId);
        }
    }

    public void handleStartPresentation(Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();
        final ConnectionStatus connectionStatus = m_connectionStatus;
        Session session = null;
        LOG.debug("PresenterConnection [handleStartPresentation], id = " + fromId);
        try {
			// If the id cannot be turned into a session, session stays null and is still passed on
			// to the capability and display name lookups below.
			session = fromId.toSession();
		} catch (OXException e) {
			//ignore
		}
        CapabilityService capabilityService = ServiceLookupRegistry.get().getService(CapabilityService.class);
        CapabilitySet capabilitySet = null != capabilityService? capabilityService.getCapabilities(session) : null;
        // A start is accepted only from a client with the remote_presenter capability and only
        // while nobody presents, so a second start during a running presentation is ignored.
        if(null != fromId && null != capabilitySet && capabilitySet.contains("remote_presenter") && ConnectionStatus.isEmptyUser(connectionStatus.getCurrentPresenterId()) ) {
        	String rtId = fromId.toString();
    		final JSONObject jsonRequest = MessageData.getJSONRequest(stanza, new ElementPath(m_componentID, "slideInfo"));
    		String userDisplayName = "";
			try {
				userDisplayName = SessionUtils.getUserDisplayName(session, null);
			} catch (Exception e) {
				LOG.error("PresenterConnection [handleStartPresentation], exception caught", e);
			}
        	try {
        		connectionStatus.setCurrentPresenter(rtId, userDisplayName);
				// If slideInfo lacks activeSlide, getInt throws after the presenter is already
				// set; the presenter then stays set but is not marked joined, and the update below
				// is still sent.
				connectionStatus.setActiveSlide(jsonRequest.getInt("activeSlide"));
				// The presenter is marked as a joined participant, so it counts toward
				// MAX_NUMBER_OF_PARTICIPANTS.
				connectionStatus.setParticipantState(rtId, true);
			} catch (JSONException e) {
				LOG.error("PresenterConnection [handleStartPresentation], exception caught", e);
			}
        	sendUpdateToAll(fromId);
        }
    }

    public void handleEndPresentation(Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();
        final ConnectionStatus connectionStatus = m_connectionStatus;
        LOG.debug("PresenterConnection [handleEndPresentation], id = " + fromId);
        if(null != fromId && connectionStatus.isPresenter(fromId.toString()) ) {
        	try {
        		// Ending clears the presenter, removes every participant and unpauses, so the next
        		// presentation starts from a blank state.
        		connectionStatus.setCurrentPresenter(ConnectionStatus.EMPTY_USERID, ConnectionStatus.EMPTY_USERNAME );
				connectionStatus.disjoinAll();
				connectionStatus.setPausedState(false);
			} catch (JSONException e) {
				LOG.error("PresenterConnection [handleEndPresentation], exception caught", e);
			}
        	sendUpdateToAll(fromId);
        }
    }

    public void handlePausePresentation(Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();
        final ConnectionStatus connectionStatus = m_connectionStatus;
        LOG.debug("PresenterConnection [handlePausePresentation], id = " + fromId);
        // The paused check makes a repeated pause a no-op with no broadcast; continue below
        // mirrors this.
        if(null != fromId && connectionStatus.isPresenter(fromId.toString()) && !connectionStatus.isPaused() ) {
        	connectionStatus.setPausedState(true);
        	sendUpdateToAll(fromId);
        }
    }

    public void handleContinuePresentation(Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();
        final ConnectionStatus connectionStatus = m_connectionStatus;
        LOG.debug("PresenterConnection [handleContinuePresentation], id = " + fromId);
        if(null != fromId && connectionStatus.isPresenter(fromId.toString()) && connectionStatus.isPaused() ) {
        	connectionStatus.setPausedState(false);
        	sendUpdateToAll(fromId);
        }
    }

    public void handleJoinPresentation(Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();
        final ConnectionStatus connectionStatus = m_connectionStatus;
        LOG.debug("PresenterConnection [handleJoinPresentation], id = " + fromId);
        if(null != fromId ) {
        	// The count includes the presenter: with a maximum of 5 and the presenter plus 4
        	// others joined, the next request is refused and only the requester gets the error. A
        	// client that has already joined is also refused once the limit is reached.
        	if(connectionStatus.getParticipantsCount() < MAX_NUMBER_OF_PARTICIPANTS) {
        		boolean changed = false;
        		try {
					changed = connectionStatus.setParticipantState(fromId.toString(), true);
				} catch (JSONException e) {
					LOG.error("PresenterConnection [handleJoinPresentation], exception caught", e);
				}
        		// Broadcasts whenever the client is known, including a repeated join, because
        		// setParticipantState reports a found entry rather than a real change.
        		if(changed)
        			sendUpdateToAll(fromId);
        	}
        	else {
        		sendUpdateToID(fromId, ErrorCode.PRESENTER_MAX_PARTICIPANTS_FOR_PRESENTATION_REACHED_ERROR);
        	}
        }
    }

    public void handleLeavePresentation(Stanza stanza) throws OXException {
        final ID fromId = stanza.getFrom();
        final ConnectionStatus connectionStatus = m_connectionStatus;
        LOG.debug("PresenterConnection [handleLeavePresentation], id = " + fromId);
        if(null != fromId ) {
        	boolean changed = false;
        	try {
				changed = connectionStatus.setParticipantState(fromId.toString(), false);
			} catch (JSONException e) {
				LOG.error("PresenterConnection [handleLeavePresentation], exception caught", e);
			}
        	if(changed)
        		sendUpdateToAll(fromId);
        }
    }

    @Override
    protected void onJoin(final ID id, final Stanza stanza) {
        LOG.debug("PresenterConnection [onJoin], id = " + id);
        Session session = null;
		try {
			session = id.toSession();
		} catch (OXException e) {
		}
		String rtId = id.toString();
		String userDisplayName = "";
		int userId = ConnectionStatus.NO_USERID;
		// If the display name lookup throws, the user id is never read and stays NO_USERID, which
		// later stops impl_handlePresenter from matching this entry to a rejoining user.
		try {
			userDisplayName = SessionUtils.getUserDisplayName(session, null);
			userId = SessionUtils.getUserId(session);
		} catch (Exception e) {
			LOG.error("PresenterConnection [onJoin], exception caught", e);
		}
		// The entry must exist before impl_handlePresenter runs, since its setParticipantState
		// finds the new client only through this list.
		m_connectionStatus.addActiveUser(rtId, userDisplayName, userId);
		impl_handlePresenter(id);
        try {
			sendUpdateToAllExceptSender(id);
		} catch (OXException e) {
			LOG.error("PresenterConnection [onJoin], exception caught", e);
		}
    }

    /*
     * A client that leaves the session must not remain the presenter,
     * otherwise everybody would still see it as presenter.
     */
    @Override
    protected void onLeave(final ID id) {
        LOG.debug("PresenterConnection [onLeave], id = " + id);
    	String rtId = id.toString();
        try {
            if (m_connectionStatus.isPresenter(id.toString())) {
                // as at the end of the presentation, the next one starts unpaused and without participants
                m_connectionStatus.setCurrentPresenter(ConnectionStatus.EMPTY_USERID, ConnectionStatus.EMPTY_USERNAME);
                m_connectionStatus.disjoinAll();
                m_connectionStatus.setPausedState(false);
            }
            // Removing the entry after the presenter check keeps the order of the two steps
            // independent of list contents; a malformed entry makes removeActiveUser throw, and
            // the catch still lets the update go out.
            m_connectionStatus.removeActiveUser(rtId);

        } catch (Exception e) {
            LOG.error("PresenterConnection [onLeave], exception caught", e);
        }
        try {
			// The leaving client is left out of the relay.
			sendUpdateToAllExceptSender(id);
		} catch (OXException e) {
			LOG.error("PresenterConnection [onLeave], exception caught", e);
		}
    }

    @Override
	public Stanza getWelcomeMessage(ID onBehalfOf) {
		// Welcome and sign-off messages come from the group's own id, are addressed to the client
		// and carry the full status under the element name join or leave.
		return createMessage(getId(), onBehalfOf, "join", ErrorCode.NO_ERROR);
	}

    @Override
	public Stanza getSignOffMessage(ID onBehalfOf) {
		return createMessage(getId(), onBehalfOf, "leave", ErrorCode.NO_ERROR);
	}

    public void handleInactivityNotice(Stanza stanza) {
    	final Optional<ID> inactiveClient = stanza.getSinglePayload(new ElementPath("com.calralia.realtime", "client"), ID.class);
    	final Optional<Duration> inactivityDuration = stanza.getSinglePayload(new ElementPath("com.calralia.realtime.client", "inactivity"), Duration.class);

    	if (inactiveClient.isPresent() && inactivityDuration.isPresent()) {
    		String id = inactiveClient.get().toString();
    		Duration timeOfDuration = inactivityDuration.get();
    		boolean enableActiveUser = false;
            LOG.debug("PresenterConnection [handleInactivityNotice], id = " + inactiveClient.get() + "inactive for " + inactivityDuration.get());
            // Duration.NONE reports that the client is active again; any other duration reports
            // inactivity.
            if (timeOfDuration.equals(Duration.NONE)) {
                enableActiveUser = true;
            }
            final boolean isUserEnabled = m_connectionStatus.isActiveUserEnabled(id);
            // Only a change of state flips the flag: enabling also resets the recorded inactivity,
            // disabling records the reported duration.
            if (isUserEnabled != enableActiveUser) {
                if (enableActiveUser) {
                    m_connectionStatus.enableActiveUser(id);
                } else {
                    m_connectionStatus.disableActiveUser(id, timeOfDuration.getValueInS());
                }
                LOG.debug("PresenterConnection [handleInactivityNotice], User=" + id + " enabled=" + String.valueOf(enableActiveUser));
            } else if (!enableActiveUser) {
                m_connectionStatus.disableActiveUser(id, timeOfDuration.getValueInS());
                if (timeOfDuration.equals(Duration.ONE_MINUTE) && m_connectionStatus.isPresenter(id)) {
                    try {
						// Only the presenter's joined flag is cleared here; other participants
						// stay joined, unlike on end or leave.
						m_connectionStatus.setParticipantState(id, false);
					} catch (JSONException e) {
						LOG.error("PresenterConnection [handleInactivityNotice], exception caught", e);
					}
                    m_connectionStatus.setCurrentPresenter(ConnectionStatus.EMPTY_USERID, ConnectionStatus.EMPTY_USERNAME);
                    m_connectionStatus.setPausedState(false);
                }
            }

            // Set on every notice, also when the client becomes active, and the update goes to
            // everyone including that client.
            m_connectionStatus.setInactivityChanged(id);
            try {
				sendUpdateToAll(inactiveClient.get());
			} catch (OXException e) {
				LOG.error("PresenterConnection [handleInactivityNotice], exception caught", e);
			}
    	}
    }

    /**
     * The three senders below differ only in who receives the same update message.
     */
    private void sendUpdateToAllExceptSender(ID fromId) throws OXException {
    	sendMessage(fromId, ErrorCode.NO_ERROR, true, "update", false);
    }

    private void sendUpdateToAll(ID fromId) throws OXException  {
    	sendMessage(fromId, ErrorCode.NO_ERROR, false, "update", false);
    }

    private void sendUpdateToID(ID receiverId, final ErrorCode errorCode) throws OXException  {
    	sendMessage(receiverId, errorCode, false, "update", true);
    }

    /**
     * exceptSender takes precedence over toFromIDOnly; in the single-receiver case fromId serves
     * as both the message's sender and its only recipient.
     */
    private void sendMessage(ID fromId, final ErrorCode errorCode, boolean exceptSender, String reason, boolean toFromIDOnly) throws OXException {
        final Message message = createMessage(fromId, reason, errorCode);
    	if (exceptSender) {
    		relayToAll(message, fromId);
        }
    	else if(! toFromIDOnly) {
    		relayToAll(message);
    	}
    	else {
    		relayToID(message, fromId);
    	}
    }

    private Message createMessage(final ID fromId, final String reason, final ErrorCode errorCode) {
    	return createMessage(fromId, null, reason, errorCode);
    }

    private Message createMessage(final ID fromId, final ID onBehalfOf, final String reason, final ErrorCode errorCode) {
    	final Message message = new Message();
        message.setFrom(fromId);
        if (null != onBehalfOf) {
            message.setTo(onBehalfOf);
        }
        // The payload wraps the live ConnectionStatus and the error code as JSON, under the
        // component id namespace, with the reason (update, join or leave) as element name.
        message.addPayload(new PayloadTree(PayloadTreeNode.builder().withPayload(new PayloadElement(new MessageData(m_connectionStatus, errorCode.getAsJSONResultObject()), MessageData.class.getName(), m_componentID, reason)).build()));
        return message;
    }

    @Override
    protected void firstJoined(final ID id) {
        LOG.debug("PresenterConnection [firstJoined], id = " + id);
    }

    @Override
    protected void onDispose(final ID id) {
        LOG.debug("PresenterConnection [onDispose], id = " + id);
    }

    /**
     * Lets a reconnecting presenter keep the role: if someone presents and a non-guest client
     * joins whose user id equals the account id stored for the presenter's entry, the new
     * connection becomes presenter. For example, with the presenter's entry holding id 42, a new
     * connection of user 42 takes over, and a later onLeave of the old connection no longer clears
     * the presenter.
     */
    private void impl_handlePresenter(final ID newId) {
    	boolean joiningClientWillBePresenter = false;
    	Session session = null;
        User userInfo = null;
        try {
            session = newId.toSession();
            userInfo = SessionUtils.getUserInfo(session, null);
        } catch (Exception e) {
            LOG.error("PresenterConnection [impl_handlePresenter], exception caught while trying to get user info");
        }
        final String currentPresenterId = m_connectionStatus.getCurrentPresenterId();

        try {
            // Guests, clients without user info, and any lookup failure leave
            // joiningClientWillBePresenter false, so the presenter stays unchanged.
            if (StringUtils.isNotEmpty(currentPresenterId) && null != userInfo && !userInfo.isGuest()) {
                final int presenterUserId = m_connectionStatus.getUserId(currentPresenterId);
                final int joiningUserId = IDUtils.getUserIdFromRealTimeId(newId);
                LOG.debug("PresenterConnection [impl_handlePresenter], id = {}, presenter id = {}, presenter user id = {}, joining user id = {}.", newId, currentPresenterId, presenterUserId, joiningUserId);
                if (presenterUserId == joiningUserId) {
                	joiningClientWillBePresenter = true;
                }
            }
        } catch (Exception e) {
        }
        if(joiningClientWillBePresenter) {
			try {
	        	m_connectionStatus.setCurrentPresenter(newId.toString(), SessionUtils.getUserDisplayName(session, null));
				m_connectionStatus.setParticipantState(newId.toString(), true);
			} catch (Exception e) {
				LOG.error("PresenterConnection [impl_handlePresenter], exception caught", e);
			}
        }
    }
}
