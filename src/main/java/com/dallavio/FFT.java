package com.dallavio;

/**
 * Radix-2 forward FFT of a real frame. getBand gives the unnormalised magnitude of a bin, so a
 * full-scale sine of amplitude A over N samples gives about A * N / 2 at its bin.
 */
public class FFT {
	private final int timeSize;
	private final float sampleRate;
	private final float[] real;
	private final float[] imag;
	private final float[] spectrum;
	private final int[] reverse;

	public FFT(int timeSize, float sampleRate) {
		if ((timeSize & (timeSize - 1)) != 0 || timeSize < 2)
			throw new IllegalArgumentException("FFT size must be a power of two.");

		this.timeSize = timeSize;
		this.sampleRate = sampleRate;
		real = new float[timeSize];
		imag = new float[timeSize];
		spectrum = new float[timeSize / 2 + 1];

		reverse = new int[timeSize];
		int bits = Integer.numberOfTrailingZeros(timeSize);
		for (int i = 0; i < timeSize; i++)
			reverse[i] = Integer.reverse(i) >>> (32 - bits);
	}

	public void forward(float[] buffer) {
		for (int i = 0; i < timeSize; i++) {
			real[i] = buffer[reverse[i]];
			imag[i] = 0.0f;
		}

		for (int half = 1; half < timeSize; half <<= 1) {
			double step = -Math.PI / half;
			for (int k = 0; k < half; k++) {
				float wr = (float) Math.cos(step * k);
				float wi = (float) Math.sin(step * k);
				for (int i = k; i < timeSize; i += 2 * half) {
					int j = i + half;
					float tr = wr * real[j] - wi * imag[j];
					float ti = wr * imag[j] + wi * real[j];
					real[j] = real[i] - tr;
					imag[j] = imag[i] - ti;
					real[i] += tr;
					imag[i] += ti;
				}
			}
		}

		for (int i = 0; i < spectrum.length; i++)
			spectrum[i] = (float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
	}

	public float getBand(int i) {
		return spectrum[i];
	}

	/**
	 * The nearest bin to the frequency, clamped to 0..timeSize/2.
	 */
	public int freqToIndex(float freq) {
		int idx = Math.round(freq * timeSize / sampleRate);
		return Math.max(0, Math.min(timeSize / 2, idx));
	}

	public float indexToFreq(int i) {
		return i * sampleRate / timeSize;
	}
}
