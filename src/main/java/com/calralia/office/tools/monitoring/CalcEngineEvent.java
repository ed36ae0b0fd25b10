/*
 * Records a spreadsheet calculation-engine event, always typed SPREADSHEET and CALCENGINE, with an
 * optional duration in milliseconds.
 */
package com.calralia.office.tools.monitoring;

import com.calralia.office.tools.DocumentType;

public class CalcEngineEvent extends DocumentEvent {
    /**
     * Leaves the duration at -1, so hasCalcEngineEventDuration returns false.
     */
    public CalcEngineEvent(CalcEngineEventType engineEventType) {
        super(DocumentType.SPREADSHEET, EventType.CALCENGINE);
        m_engineEventType = engineEventType;
    }

	public CalcEngineEvent(CalcEngineEventType engineEventType, long engineEventDuration) {
		super(DocumentType.SPREADSHEET, EventType.CALCENGINE);
		m_engineEventType = engineEventType;
		m_engineEventDurationMilliseconds = engineEventDuration;
	}

    public CalcEngineEventType getCalcEngineEventType() {
    	return m_engineEventType;
    }

	/**
	 * Any value of 0 or more counts as set, so a 0 ms duration returns true, while a negative
	 * argument reads as unset.
	 */
	public boolean hasCalcEngineEventDuration() {
		return (m_engineEventDurationMilliseconds >= 0);
	}

	public long getCalcEngineEventDuration() {
		return m_engineEventDurationMilliseconds;
	}

    CalcEngineEventType m_engineEventType = CalcEngineEventType.NONE;

	// -1 = no duration is set
	long m_engineEventDurationMilliseconds = -1;
}
