/*
 * Decides which step numbers in a range count as samples, so that about a given percentage of the
 * range is picked at even intervals. The three-argument constructor derives the interval from
 * range and percentage; isSample then accepts a step lying at least one interval past the last
 * accepted step and records it as the new last.
 */
package com.calralia.office.tools.common;

public class RangeSampleSelector {

	private double m_fMin = 0.0;
	private double m_fMax = 100.0;
	private double m_fRange = m_fMax - m_fMin;
	private double m_fPercentage = 0.0;
	private double m_fSamples = 0.0;
	private double m_fFrequency = 0.0;
	private double m_fLast = 0.0;
	
	// - Implementation --------------------------------------------------------

	public RangeSampleSelector(int nPercentage) {
		} // RangeSampleSelector()
	
	public RangeSampleSelector(int nMin, int nMax, int nPercentage) {
		
		// store values
		m_fMin = (double) nMin;
		m_fMax = (double) nMax;
		m_fPercentage = (double) nPercentage;
		
		impl_calculate();

		} // RangeSampleSelector()

	public boolean isSample(int nStep) {
		
		double fCurrent = (double) nStep;
		
		// Stateful: steps are expected in increasing order; a step below the last sample gives a
		// negative difference and is never picked.
		double fDiff = fCurrent - m_fLast;
		if (fDiff >= m_fFrequency) {
			m_fLast = fCurrent;
			return true;
			}
		
		return false;
		} // isSample ()

	// - Implementation --------------------------------------------------------
	
	private void impl_calculate() {
		
		double fRange = m_fMax - m_fMin;
		// For min 0, max 200 and 10 percent: range 200, samples 20, interval round(200/20) = 10,
		// so steps 10 and 20 are picked and 15 is not.
		double fSamples = (fRange * m_fPercentage) / 100;
		double fSamplesNormed2Int = Math.round(fSamples);
		
		double fFrequency = 0.0;
		if (fSamplesNormed2Int > 0) {
			fFrequency = Math.round(fRange / fSamplesNormed2Int);
			}
		else {
			// With no whole sample, the interval exceeds the range, so no step up to max is picked
			// after starting from min.
			fFrequency = fRange + 1;
			}

		m_fRange = fRange;
		m_fSamples = fSamplesNormed2Int;
		m_fFrequency = fFrequency;
		m_fLast = m_fMin;
		
		} // impl_calculate()
	
	} // class RangeSampleSelector
