/*
 * Keeps a concurrent map from a client-and-document pair to its RT2DocProxy, and runs three JMS
 * topic listeners that feed it or act on this node. Outgoing traffic starts at sendJoinRequest,
 * which finds or makes the proxy and has it send the request. Incoming responses go from the
 * response listener to the proxies of their recipients. Each proxy is built with a reference to
 * this registry, and send, getMessageCounters and remove are package-private, so only this package
 * reaches them. The map is shared by callers and listener threads, and afterPropertiesSet must
 * finish before send or the admin handler uses nodeUuid.
 */
package com.calralia.office.rt2.core.proxy;

import com.calralia.office.rt2.core.jms.RT2JmsDestination;
import com.calralia.office.rt2.core.jms.RT2JmsProperties;
import com.calralia.office.rt2.core.metric.DocProxyRequestMetricService;
import com.calralia.office.rt2.core.metric.DocProxyResponseMetricService;
import com.calralia.office.rt2.hazelcast.HzDocOnNodeMap;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2MessageFactory;
import com.calralia.office.rt2.protocol.RT2MessageGetSet;
import com.calralia.office.rt2.protocol.value.RT2AdminHzMemberUuidType;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.jms.JmsTemplateWithTtl;
import com.calralia.office.tools.jms.PooledConnectionFactoryProxy;
import com.codahale.metrics.Timer;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.activemq.command.ActiveMQQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Service;

/**
 * The doc proxies of this node, one per client and document, made when the client's join request
 * is sent. Requests go with a time to live to the documents queue of the node that the doc-on-node
 * map names for the document (this node for a document not yet open); the responses and broadcasts
 * of clientResponse-Topic go to the proxies of their recipients on this node. An admin task request
 * of admin-Topic is answered there with this member's uuid and its doc proxies; a message of
 * brokerChange-Topic drops the pooled connections, so the next ones go to the brokers now listed.
 */
@Service
@RegisteredService
public class RT2DocProxyRegistry implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(RT2DocProxyRegistry.class);

    /**
     * Keyed by impl_key, a two-element list of client uid and doc uid, and two keys match only
     * when both elements are equal. Lookups therefore depend on how the uid types define equality.
     * The map is concurrent because JMS listener threads read it while callers add and remove
     * proxies.
     */
    private final Map<List<Object>, RT2DocProxy> docProxies = new ConcurrentHashMap<>();

    /**
     * Filled only in afterPropertiesSet, which is why a plain list is enough; destroy shuts each
     * container down.
     */
    private final List<DefaultMessageListenerContainer> listenerContainers = new ArrayList<>();

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private HzDocOnNodeMap docOnNodeMap;

    @Autowired
    private PooledConnectionFactoryProxy connectionFactoryProxy;

    @Autowired
    private JmsTemplateWithTtl jmsTemplate;

    @Autowired
    private MessageCounters messageCounters;

    @Autowired
    private DocProxyRequestMetricService requestMetricService;

    @Autowired
    private DocProxyResponseMetricService responseMetricService;

    /**
     * The uuid of the local Hazelcast member, null until afterPropertiesSet. send falls back to it
     * as the target node, and admin responses carry it as the member uuid.
     */
    private String nodeUuid;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Set before the listeners start, because the admin handler parses it as a UUID and send
        // may route to it.
        nodeUuid = hazelcastInstance.getCluster().getLocalMember().getUuid();
        impl_listen(RT2JmsDestination.clientResponseTopic, this::impl_onResponse);
        impl_listen(RT2JmsDestination.adminTopic, this::impl_onAdminMessage);
        impl_listen(RT2JmsDestination.brokerChangedTopic, m -> {
            log.info("RT2: the JMS brokers changed, pooled connections dropped");
            // Drops the cached connections, so later connections are opened anew instead of
            // reusing ones to the old brokers.
            connectionFactoryProxy.getPooledConnectionFactory().clear();
        });
    }

    @Override
    public void destroy() throws Exception {
        // Stops each listener started in afterPropertiesSet; the proxies in the map are left as
        // they are.
        listenerContainers.forEach(DefaultMessageListenerContainer::shutdown);
    }

    /**
     * Sends the join request of a client through its proxy on the document, made for it unless the
     * client has one; the receiver gets the responses and broadcasts to the client.
     */
    public RT2DocProxy sendJoinRequest(RT2Message joinRequest, Consumer<RT2Message> receiver) {
        if (!joinRequest.isType(RT2MessageType.REQUEST_JOIN)) {
            throw new IllegalArgumentException("RT2: not a join request: " + joinRequest);
        }
        // computeIfAbsent makes at most one proxy per key, even when joins for the same pair race.
        // When a proxy already exists, the given receiver is not used and the existing proxy sends
        // the request.
        final RT2DocProxy docProxy = docProxies.computeIfAbsent(impl_key(joinRequest.getClientUID(), joinRequest.getDocUID()),
            k -> new RT2DocProxy(joinRequest.getClientUID(), joinRequest.getDocUID(), receiver, this));
        // The request is sent on every call, including when the proxy already existed.
        docProxy.sendRequest(joinRequest);
        return docProxy;
    }

    /**
     * The proxy of the client on the document, or null.
     */
    public RT2DocProxy getDocProxy(RT2CliendUidType clientUid, RT2DocUidType docUid) {
        return docProxies.get(impl_key(clientUid, docUid));
    }

    public Collection<RT2DocProxy> getDocProxies() {
        // Returns a copy, so callers may iterate it while proxies are added or removed.
        return new ArrayList<>(docProxies.values());
    }

    MessageCounters getMessageCounters() {
        return messageCounters;
    }

    void remove(RT2DocProxy docProxy) {
        // The two-argument remove deletes the entry only if it still maps to a proxy equal to this
        // one. A stale proxy therefore cannot evict a newer one made for the same client and
        // document.
        docProxies.remove(impl_key(docProxy.getClientUID(), docProxy.getDocUID()), docProxy);
    }

    /**
     * Sends a request to the documents queue of the node that processes its document.
     */
    void send(RT2Message request) {
        final String docNode = docOnNodeMap.getDocNodeMapping().get(request.getDocUID().getValue());
        // A document with no entry in the doc-on-node map goes to this node's own queue. The queue
        // name is DOCUMENT_QUEUE_NAME followed by the target node uuid.
        final String targetNode = (docNode == null) ? nodeUuid : docNode;
        // Timed per message type, and the timer stops in finally, so failed sends are timed too.
        final Timer.Context timer = requestMetricService.startTimer(request.getType().getValue());
        try {
            jmsTemplate.send(new ActiveMQQueue(RT2JmsProperties.DOCUMENT_QUEUE_NAME + targetNode), session -> RT2MessageFactory.toJmsMessage(session, request));
        } finally {
            timer.stop();
        }
    }

    private void impl_onResponse(Message jmsMessage) {
        final RT2Message response;
        try {
            // A message that cannot be converted is logged and dropped before the timer starts.
            response = RT2MessageFactory.fromJmsMessage(jmsMessage);
        } catch (Exception e) {
            log.warn("RT2: response {} dropped: {}", jmsMessage, e.getMessage());
            return;
        }
        final Timer.Context timer = responseMetricService.startTimer(response.getType().getValue());
        try {
            // Every node gets each topic message, so recipients with no proxy on this node are
            // skipped. A response without a recipients header reaches no proxy.
            for (String clientUid : RT2MessageGetSet.getRecipients(response)) {
                final RT2DocProxy docProxy = getDocProxy(new RT2CliendUidType(clientUid), response.getDocUID());
                if (docProxy != null) {
                    docProxy.handleResponse(response);
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException from one proxy ends the loop, so recipients after it do not get
            // this response. The exception is logged and not rethrown.
            log.error("RT2: response {} not handled", response, e);
        } finally {
            timer.stop();
        }
    }

    private void impl_onAdminMessage(Message jmsMessage) {
        try {
            final RT2Message request = RT2MessageFactory.fromJmsMessage(jmsMessage);
            // The answer below goes to the same admin topic, which this node also listens on. This
            // type check keeps the node from answering responses, its own included.
            if (!request.isType(RT2MessageType.REQUEST_ADMIN_TASK)) {
                return;
            }
            final RT2Message response = RT2MessageFactory.createResponseFromMessage(request, RT2MessageType.RESPONSE_ADMIN_TASK);
            // UUID.fromString throws if nodeUuid is not in UUID form; the catch below logs that
            // case.
            response.setAdminHZMemberUUID(new RT2AdminHzMemberUuidType(UUID.fromString(nodeUuid)));
            final JSONArray proxies = new JSONArray();
            // Iterates a snapshot, and each proxy becomes an entry such as
            // {"clientUid":"c1","docUid":"d1","state":"…","online":true}.
            for (RT2DocProxy docProxy : getDocProxies()) {
                proxies.put(new JSONObject().put("clientUid", docProxy.getClientUID().getValue()).put("docUid", docProxy.getDocUID().getValue())
                    .put("state", docProxy.getState().name()).put("online", docProxy.getConnectionState().isOnline()));
            }
            response.setBody(new JSONObject().put("docProxies", proxies));
            // Published on the admin topic, so every listener there gets it, this node's own
            // listener included.
            jmsTemplate.send(RT2JmsDestination.adminTopic, session -> RT2MessageFactory.toJmsMessage(session, response));
        } catch (Exception e) {
            log.warn("RT2: admin message {} not answered", jmsMessage, e);
        }
    }

    private void impl_listen(Destination topic, MessageListener listener) {
        final DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
        container.setConnectionFactory(connectionFactoryProxy.getPooledConnectionFactory());
        // Makes the container treat the destination as a topic, so each node's listener gets every
        // message.
        container.setPubSubDomain(true);
        container.setDestination(topic);
        container.setMessageListener(listener);
        // Initializes the container, which has to happen before start can run it.
        container.afterPropertiesSet();
        container.start();
        listenerContainers.add(container);
    }

    private static List<Object> impl_key(RT2CliendUidType clientUid, RT2DocUidType docUid) {
        return Arrays.asList(clientUid, docUid);
    }
}
