/*
 * Bare data holder; the peak list starts empty and callers append to it.
 */
package com.evvinor.info;

import java.util.ArrayList;

/**
 * The peaks of one frame and the frame's position in its recording.
 */
public class FFTInfo {
	public int nFramePos;
	public ArrayList<FreqInfo> freqInfos = new ArrayList<FreqInfo>();
}
