// Stands in for the message base of the maker's JMS request/reply library: result code and body.
package com.calralia.office_communication.jms.core.plain;

import java.io.Serializable;

public class JMSMessageBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private EErrorCode m_eErrorCode = EErrorCode.E_OK;

    private Serializable m_aBody = null;

    public EErrorCode getErrorCode() {
        return m_eErrorCode;
    }

    public void setErrorCode(EErrorCode eErrorCode) {
        m_eErrorCode = eErrorCode;
    }

    public Serializable getBody() {
        return m_aBody;
    }

    public void setBody(Serializable aBody) {
        m_aBody = aBody;
    }
}
