/*
 * Bare data holder with two public fields and no behaviour.
 */
package com.evvinor.info;

/**
 * One spectral peak: frequency in Hz and amplitude.
 */
public class FreqInfo {
	public float fFreq;
	public float fAmp;
}
