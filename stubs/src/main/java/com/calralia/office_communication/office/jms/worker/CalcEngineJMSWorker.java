// Stands in for the maker's JMS calc-engine worker: consumes the calc-engine requests of
// CalcEngineClientJMS from the request queue and answers them by running the calc engine
// stand-in (CalcEngineClientNative). With -b (or start(true)) it first starts an embedded
// ActiveMQ broker on the broker URL (office_communication.jms.broker-url, 127.0.0.1).
// Start: java -cp "target/classes:target/lib/*" com.calralia.office_communication.office.jms.worker.CalcEngineJMSWorker [-b]
package com.calralia.office_communication.office.jms.worker;

import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.calcengine.client.impl.CalcEngineClientNative;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office_communication.configuration.configitems.CalcEngineConfig;
import com.calralia.office_communication.jms.core.plain.EErrorCode;
import com.calralia.office_communication.jms.core.plain.JMSClientBase;
import com.calralia.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.calralia.office_communication.office.jms.messages.ECalcEngineMethod;
import com.calralia.office_communication.office.jms.messages.ECalcEngineResult;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalcEngineJMSWorker implements MessageListener {

    private static final Logger LOG = LoggerFactory.getLogger(CalcEngineJMSWorker.class);

    private CalcEngineJMSWorker() {
    }

    public static void main(String[] lArgs) throws Exception {
        LogFactory.establishLogBackStdOutMode();
        start(Arrays.asList(lArgs).contains("-b"));
        Thread.currentThread().join();
    }

    public static CalcEngineJMSWorker start(boolean bEmbeddedBroker) throws Exception {
        final CalcEngineJMSWorker aWorker = new CalcEngineJMSWorker();
        if (bEmbeddedBroker) {
            aWorker.m_aBroker = new BrokerService();
            aWorker.m_aBroker.setPersistent(false);
            aWorker.m_aBroker.setUseJmx(false);
            aWorker.m_aBroker.addConnector(JMSClientBase.getBrokerURL());
            aWorker.m_aBroker.start();
        }
        aWorker.m_iEngine = CalcEngineClientNative.create();
        aWorker.m_aConnection = JMSClientBase.newConnectionFactory().createConnection();
        aWorker.m_aSession = aWorker.m_aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        aWorker.m_aProducer = aWorker.m_aSession.createProducer(null);
        aWorker.m_aSession.createConsumer(aWorker.m_aSession.createQueue(CalcEngineConfig.access().getInQueue())).setMessageListener(aWorker);
        aWorker.m_aConnection.start();
        LOG.info("JMS calc engine worker listens on " + JMSClientBase.getBrokerURL() + " queue " + CalcEngineConfig.access().getInQueue());
        return aWorker;
    }

    public void stop() throws Exception {
        m_aConnection.close();
        m_iEngine.dispose();
        if (m_aBroker != null) {
            m_aBroker.stop();
            m_aBroker.waitUntilStopped();
        }
    }

    @Override
    public void onMessage(Message aMessage) {
        try {
            final CalcEngineMessageBean aRequest = (CalcEngineMessageBean) ((ObjectMessage) aMessage).getObject();
            final CalcEngineMessageBean aAnswer = new CalcEngineMessageBean();
            aAnswer.setMethod(aRequest.getMethod());
            aAnswer.setDocHandle(aRequest.getDocHandle());
            try {
                impl_run(aRequest, aAnswer);
            } catch (Exception ex) {
                LOG.error(aRequest.getMethod() + " failed", ex);
                aAnswer.setErrorCode(EErrorCode.E_ERROR);
                aAnswer.setBody(ex.getMessage());
            }
            final ObjectMessage aReply = m_aSession.createObjectMessage(aAnswer);
            aReply.setJMSCorrelationID(aMessage.getJMSCorrelationID());
            m_aProducer.send(aMessage.getJMSReplyTo(), aReply);
        } catch (Exception ex) {
            LOG.error("request not answered", ex);
        }
    }

    /** The client names the document handle; it is mapped to the engine's own one. */
    private void impl_run(CalcEngineMessageBean aRequest, CalcEngineMessageBean aAnswer) throws Exception {
        final String sHandle = aRequest.getDocHandle();
        if (aRequest.getMethod() == ECalcEngineMethod.E_CREATE_DOCUMENT) {
            m_lHandles.put(sHandle, m_iEngine.createDocument());
        } else if (aRequest.getMethod() == ECalcEngineMethod.E_DESTROY_DOCUMENT) {
            final String sEngineHandle = m_lHandles.remove(sHandle);
            if (sEngineHandle != null) {
                m_iEngine.destroyDocument(sEngineHandle);
            }
        } else if (aRequest.getMethod() == ECalcEngineMethod.E_EXECUTE_OPERATION) {
            final String sEngineHandle = m_lHandles.get(sHandle);
            final StringBuffer sResult = new StringBuffer();
            final ECalcEngineError eError = (sEngineHandle == null) ? ECalcEngineError.E_DOCUMENT_LOST
                : m_iEngine.executeOperation(sEngineHandle, (String) aRequest.getBody(), sResult);
            if (eError == ECalcEngineError.E_DOCUMENT_LOST) {
                aAnswer.setErrorCode(EErrorCode.E_CUSTOM);
                aAnswer.setBody(ECalcEngineResult.E_UNKNOWN_HANDLE);
            } else if (eError == ECalcEngineError.E_TIMEOUT) {
                aAnswer.setErrorCode(EErrorCode.E_TIMEOUT);
            } else {
                aAnswer.setBody(sResult.toString());
            }
        } else {
            throw new UnsupportedOperationException("No support for '" + aRequest.getMethod() + "'.");
        }
    }

    private BrokerService m_aBroker = null;

    private ICalcEngineClient m_iEngine = null;

    private Connection m_aConnection = null;

    private Session m_aSession = null;

    private MessageProducer m_aProducer = null;

    private final Map<String, String> m_lHandles = new ConcurrentHashMap<>();
}
