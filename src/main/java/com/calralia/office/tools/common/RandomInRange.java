package com.calralia.office.tools.common;

import java.util.Random;

public class RandomInRange {
	
	// - Members ---------------------------------------------------------------
	
	private int m_nMin = Integer.MIN_VALUE;
	private int m_nMax = Integer.MAX_VALUE;
	private Random m_aGenerator = null;

	// - Implementation --------------------------------------------------------
	
	public RandomInRange() {
		// empty
		} // RandomInRange()

	public RandomInRange(int nMin, int nMax) {
		
		// store values
		setMinRange(nMin);
		setMaxRange(nMax);

		} // RandomInRange()
	
	public void setMinRange(int nMin) {
		m_nMin = nMin;
		} // setMinRange()
	
	public void setMaxRange(int nMax) {
		m_nMax = nMax;
		} // setMaxRange()
	
	public int next() {
		
		Random aGenerator = mem_Generator();

		long nRange = (long) m_nMax - m_nMin + 1;
		if (nRange > Integer.MAX_VALUE) {
			// range does not fit into an int: draw until the value lies inside
			int nRandom;
			do {
				nRandom = aGenerator.nextInt();
				} while (nRandom < m_nMin || nRandom > m_nMax);
			return nRandom;
			}
		return aGenerator.nextInt((int) nRange) + m_nMin;
		
		} // next()
	
	private Random mem_Generator() {
		
		if (m_aGenerator == null) {
			m_aGenerator = new Random();
			}
		
		return m_aGenerator;
		
		} // mem_Generator()
	
	} // class RandomInRange
