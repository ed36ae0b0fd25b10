/*
 * On start, afterPropertiesSet registers the disposal handlers with the RT2DocStateNotifier, reads
 * the local member uuid and only then starts the JMS listener, so the uuid is set before any
 * message arrives. onMessage parses each message, times it by type and passes it to impl_handle,
 * which routes it to the processor held in docProcessors and creates a processor only for a join.
 * Disposal comes back through docProcessorDisposed, which drops the processor from both the local
 * map and the cluster's doc-on-node map. Error replies built here and processor replies both leave
 * through sendResponse.
 */
package com.calralia.office.rt2.core.doc;

import com.calralia.office.rt2.core.DocProcessorMessageLoggerService;
import com.calralia.office.rt2.core.exception.RT2TypedException;
import com.calralia.office.rt2.core.jms.RT2JmsDestination;
import com.calralia.office.rt2.core.jms.RT2JmsProperties;
import com.calralia.office.rt2.core.logging.IMessagesLoggable;
import com.calralia.office.rt2.core.logging.IMessagesObjectManager;
import com.calralia.office.rt2.core.metric.DocProcessorMetricService;
import com.calralia.office.rt2.hazelcast.HzDocOnNodeMap;
import com.calralia.office.rt2.protocol.RT2Message;
import com.calralia.office.rt2.protocol.RT2MessageFactory;
import com.calralia.office.rt2.protocol.RT2MessageGetSet;
import com.calralia.office.rt2.protocol.RT2Protocol;
import com.calralia.office.rt2.protocol.value.RT2CliendUidType;
import com.calralia.office.rt2.protocol.value.RT2DocUidType;
import com.calralia.office.rt2.protocol.value.RT2MessageType;
import com.calralia.office.tools.common.error.ErrorCode;
import com.calralia.office.tools.doc.ApplicationType;
import com.calralia.office.tools.jms.JmsTemplateWithoutTtl;
import com.calralia.office.tools.jms.LoggingJmsDestination;
import com.calralia.office.tools.jms.PooledConnectionFactoryProxy;
import com.codahale.metrics.Timer;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.validation.ValidationException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.stereotype.Service;

/**
 * The document processors of this node. It listens on this node's documents queue
 * (documents-queue-<Hazelcast member uuid>), creates the processor of a document on its first
 * join request (by the document type, text or spreadsheet), records the document as held by this
 * node in the cluster's doc-on-node map until the processor is disposed, hands each message to the
 * document's processor and sends the processors' responses and broadcasts to the client response
 * topic, addressed by the recipients header. A request that fails gets an error response; errors
 * also go to the logging topic, disposed processors to theirs.
 */
@Service
public class RT2DocProcessorManager implements IDocNotificationHandler, IMessagesObjectManager, MessageListener, InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(RT2DocProcessorManager.class);

    /**
     * Processors keyed by document uid; a concurrent map because the listener adds entries while
     * disposal callbacks remove them and callers copy the values.
     */
    private final Map<RT2DocUidType, RT2DocProcessor> docProcessors = new ConcurrentHashMap<>();

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Autowired
    private HzDocOnNodeMap docOnNodeMap;

    @Autowired
    private PooledConnectionFactoryProxy connectionFactoryProxy;

    @Autowired
    private JmsTemplateWithoutTtl jmsTemplate;

    @Autowired
    private RT2DocStateNotifier docStateNotifier;

    @Autowired(required = false)
    private List<IDocNotificationHandler> docNotificationHandlers = Collections.emptyList();

    @Autowired
    private DocProcessorMessageLoggerService messageLoggerService;

    @Autowired
    private DocProcessorMetricService metricService;

    /**
     * Local Hazelcast member uuid, used both as the queue name suffix and as the node value stored
     * in the doc-on-node map.
     */
    private String nodeUuid;

    private DefaultMessageListenerContainer listenerContainer;

    @Override
    public void afterPropertiesSet() throws Exception {
        // this manager drops a disposed processor, the background save saves the others
        docStateNotifier.addDocNotificationHandler(this);
        // Extra handlers are optional; when no such beans exist, the empty default list registers
        // nothing more.
        docNotificationHandlers.forEach(docStateNotifier::addDocNotificationHandler);
        nodeUuid = hazelcastInstance.getCluster().getLocalMember().getUuid();
        listenerContainer = new DefaultMessageListenerContainer();
        listenerContainer.setConnectionFactory(connectionFactoryProxy.getPooledConnectionFactory());
        listenerContainer.setDestinationName(RT2JmsProperties.DOCUMENT_QUEUE_NAME + nodeUuid);
        listenerContainer.setMessageListener(this);
        // The container is created here rather than as a Spring bean, so its own initialisation
        // must be called by hand before start begins consuming.
        listenerContainer.afterPropertiesSet();
        listenerContainer.start();
        log.info("RT2: document processors listen on {}{}", RT2JmsProperties.DOCUMENT_QUEUE_NAME, nodeUuid);
    }

    @Override
    public void destroy() throws Exception {
        // The listener stops first so that no join can create a new mapping during the cleanup;
        // the two-argument remove then deletes a document's entry only while it still names this
        // node.
        listenerContainer.shutdown();
        // the documents of this node's processors are held nowhere once it stops
        docProcessors.keySet().forEach(docUid -> docOnNodeMap.getDocNodeMapping().remove(docUid.getValue(), nodeUuid));
    }

    public Collection<RT2DocProcessor> getDocProcessors() {
        // A copy, so callers can iterate while processors are added or disposed.
        return new ArrayList<>(docProcessors.values());
    }

    @Override
    public Collection<IMessagesLoggable> getManagedCollection() {
        // The same processors, exposed as loggable objects, again as a copy.
        return new ArrayList<>(docProcessors.values());
    }

    @Override
    public void onMessage(Message jmsMessage) {
        final RT2Message msg;
        try {
            msg = RT2MessageFactory.fromJmsMessage(jmsMessage);
        } catch (Exception e) {
            // Without a parsed message, the error reply is built from the raw JMS properties, any
            // of which may be null.
            log.warn("RT2: message {} refused: {}", jmsMessage, e.getMessage());
            try {
                sendResponse(impl_newErrorResponse(jmsMessage.getStringProperty(RT2Protocol.HEADER_CLIENT_UID), jmsMessage.getStringProperty(RT2Protocol.HEADER_DOC_UID),
                    jmsMessage.getStringProperty(RT2Protocol.HEADER_MSG_ID), jmsMessage.getStringProperty(RT2Protocol.HEADER_MSG_TYPE), ErrorCode.GENERAL_ARGUMENTS_ERROR, e));
            } catch (Exception ex) {
                // If even the error reply cannot be sent, the failure is only logged and the
                // message is dropped.
                log.error("RT2: error response to message {} not sent", jmsMessage, ex);
            }
            // Returns before the timer is started, so messages that cannot be parsed are not
            // timed.
            return;
        }
        // One timer per message type; the finally block stops it whether the handling succeeds or
        // fails.
        final Timer.Context timer = metricService.startTimer(msg.getType().getValue());
        try {
            impl_handle(msg);
        } catch (RT2TypedException e) {
            // A typed exception carries its own error code, for example
            // GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR for a message to an unknown document.
            impl_sendError(msg, e.getError(), e);
        } catch (ValidationException | IllegalArgumentException e) {
            impl_sendError(msg, ErrorCode.GENERAL_ARGUMENTS_ERROR, e);
        } catch (Exception e) {
            // Only unexpected exceptions are logged at error level; the expected ones are logged
            // at debug level in impl_sendError.
            log.error("RT2: message {} failed", msg, e);
            impl_sendError(msg, ErrorCode.GENERAL_UNKNOWN_ERROR, e);
        } finally {
            timer.stop();
        }
    }

    /**
     * Sends a response or broadcast of a processor to the client response topic; an error also
     * to the logging topic.
     */
    public void sendResponse(RT2Message response) {
        final RT2DocUidType docUid = new RT2DocUidType(response.getHeaderUnchecked(RT2Protocol.HEADER_DOC_UID));
        // The header may be missing, as in an error reply to a message that could not be parsed;
        // then no log entry is made, but the reply is still sent.
        if (docUid.getValue() != null) {
            messageLoggerService.add(docUid, RT2DocProcessorLogInfo.Direction.TO_CLIENT, "RT2DocProcessorManager::sendResponse", response);
        }
        jmsTemplate.send(RT2JmsDestination.clientResponseTopic, session -> RT2MessageFactory.toJmsMessage(session, response));
        if (RT2MessageGetSet.isError(response)) {
            // An error reply is sent twice: to the client on the response topic and, unchanged, to
            // the logging error topic.
            jmsTemplate.send(LoggingJmsDestination.loggingErrorOccuredTopic, session -> RT2MessageFactory.toJmsMessage(session, response));
        }
    }

    private void impl_handle(RT2Message msg) throws Exception {
        // every header must be allowed by the flags of the message type
        for (String header : msg.listHeader()) {
            // The value is thrown away; the call is made only for its check, and anything it
            // throws reaches the catch blocks of onMessage.
            msg.getHeader(header);
        }
        if (!msg.isDocMessage()) {
            throw new RT2TypedException(ErrorCode.GENERAL_ARGUMENTS_ERROR, null);
        }
        final RT2DocUidType docUid = msg.getDocUID();
        RT2DocProcessor docProcessor = docProcessors.get(docUid);
        if (docProcessor == null) {
            // Only a join may create a processor; any other message for a uid with no processor,
            // such as an open request after disposal, is answered as already disposed.
            if (!msg.isType(RT2MessageType.REQUEST_JOIN)) {
                throw new RT2TypedException(ErrorCode.GENERAL_DOCUMENT_ALREADY_DISPOSED_ERROR, null);
            }
            docProcessor = impl_createDocProcessor(msg.getDocType().getValue(), docUid);
        }
        // A processor that refuses to queue the message causes an arguments error reply.
        if (!docProcessor.enqueueMessage(msg)) {
            throw new RT2TypedException(ErrorCode.GENERAL_ARGUMENTS_ERROR, null);
        }
    }

    /**
     * Only the text and spreadsheet types are known; any other type fails before anything is
     * registered, so a rejected join leaves no entry behind.
     */
    private RT2DocProcessor impl_createDocProcessor(String docType, RT2DocUidType docUid) throws Exception {
        final RT2DocProcessor docProcessor;
        if (ApplicationType.APP_TEXT_STRING.equals(docType)) {
            docProcessor = new TextDocProcessor();
        } else if (ApplicationType.APP_SPREADSHEET_STRING.equals(docType)) {
            docProcessor = new SpreadsheetDocProcessor();
        } else {
            throw new RT2TypedException(ErrorCode.GENERAL_ARGUMENTS_ERROR, null);
        }
        // The processor is created with new, so Spring injects its dependencies only through this
        // call.
        beanFactory.autowireBean(docProcessor);
        docProcessor.setDocUID(docUid);
        docProcessors.put(docUid, docProcessor);
        // The document is recorded in the cluster map right after the local map, so the cluster
        // sees this node as its holder from now on.
        docOnNodeMap.getDocNodeMapping().put(docUid.getValue(), nodeUuid);
        return docProcessor;
    }

    /**
     * Nothing to do, because impl_createDocProcessor has already recorded the processor.
     */
    @Override
    public void docProcessorCreated(RT2DocProcessor aCreatedInstance) {
        // recorded by impl_createDocProcessor
    }

    @Override
    public void docProcessorDisposed(RT2DocProcessor aDisposedInstance) {
        impl_removeDocProcessor(aDisposedInstance);
    }

    private void impl_removeDocProcessor(RT2DocProcessor docProcessor) {
        final RT2DocUidType docUid = docProcessor.getDocUID();
        docProcessors.remove(docUid);
        // Unlike in destroy, this one-argument remove deletes the entry whatever node it names.
        docOnNodeMap.getDocNodeMapping().remove(docUid.getValue());
        final List<String> logLines = docProcessor.formatMsgsLogInfo();
        // The processor's formatted message log is published as one newline-joined text message,
        // with the document uid as a property for receivers to filter on.
        jmsTemplate.send(LoggingJmsDestination.docProcDisposedTopic, session -> {
            final Message disposed = session.createTextMessage(String.join("\n", logLines));
            disposed.setStringProperty(RT2Protocol.HEADER_DOC_UID, docUid.getValue());
            return disposed;
        });
        messageLoggerService.remove(docUid);
        log.debug("RT2: document processor of {} disposed", docUid);
    }

    /**
     * Called only after parsing succeeded, so the message id and type are available; the uids are
     * read unchecked because they may be absent.
     */
    private void impl_sendError(RT2Message msg, ErrorCode errorCode, Exception e) {
        log.debug("RT2: message {} answered with {}", msg, errorCode, e);
        sendResponse(impl_newErrorResponse(msg.getHeaderUnchecked(RT2Protocol.HEADER_CLIENT_UID), msg.getHeaderUnchecked(RT2Protocol.HEADER_DOC_UID),
            msg.getMessageID().getValue(), msg.getType().getValue(), errorCode, e));
    }

    /**
     * The error response to the client of a request: the error code in the error header and
     * the body, with the request's id and type. Built from the request's raw values, because the
     * request itself may break the protocol's rules.
     */
    private static RT2Message impl_newErrorResponse(String clientUid, String docUid, String requestId, String requestType, ErrorCode errorCode, Exception e) {
        // The error reply goes to the request's client and document; either uid may be null.
        final RT2Message response = RT2MessageFactory.newMessage(RT2MessageType.RESPONSE_GENERIC_ERROR, new RT2CliendUidType(clientUid), new RT2DocUidType(docUid));
        RT2MessageGetSet.setError(response, errorCode);
        final JSONObject body = new JSONObject();
        body.put("error", errorCode.getAsJSON());
        // A missing id or type becomes JSON null, and String.valueOf turns an exception without a
        // message into the text "null".
        body.put("requestMsgId", (requestId == null) ? JSONObject.NULL : requestId);
        body.put("requestType", (requestType == null) ? JSONObject.NULL : requestType);
        body.put("message", String.valueOf(e.getMessage()));
        response.setBody(body);
        // Without a client uid, no recipients header is set.
        if (clientUid != null) {
            RT2MessageGetSet.setRecipients(response, Collections.singletonList(clientUid));
        }
        return response;
    }
}
