/*
 * Bare data holder; callers fill both public fields directly.
 */
package com.evvinor.info;

/**
 * One template bin: its absolute FFT index and its amplitude.
 */
public class AmpInfo {
	public int nFFtIdx;
	public float fAmpVal;
}
