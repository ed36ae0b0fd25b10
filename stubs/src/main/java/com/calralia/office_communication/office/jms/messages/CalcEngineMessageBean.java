// Stands in for the calc-engine request/answer message of the maker's JMS message library.
package com.calralia.office_communication.office.jms.messages;

import com.calralia.office_communication.jms.core.plain.JMSMessageBean;

public class CalcEngineMessageBean extends JMSMessageBean {

    private static final long serialVersionUID = 1L;

    private ECalcEngineMethod m_eMethod = null;

    private String m_sDocHandle = null;

    public ECalcEngineMethod getMethod() {
        return m_eMethod;
    }

    public void setMethod(ECalcEngineMethod eMethod) {
        m_eMethod = eMethod;
    }

    public String getDocHandle() {
        return m_sDocHandle;
    }

    public void setDocHandle(String sDocHandle) {
        m_sDocHandle = sDocHandle;
    }
}
