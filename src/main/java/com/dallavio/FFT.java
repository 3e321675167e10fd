/*
 * Turns a real frame into bin magnitudes: forward loads the samples in bit-reversed order, runs
 * the butterfly stages in place over the real and imaginary arrays, then stores the magnitudes of
 * bins 0 to N/2. getBand reads what the latest forward call left, and the two index converters use
 * the size and rate fixed at construction.
 */
package com.dallavio;

/**
 * Radix-2 forward FFT of a real frame. getBand gives the unnormalised magnitude of a bin, so a
 * full-scale sine of amplitude A over N samples gives about A * N / 2 at its bin.
 */
public class FFT {
    private final int m_nTimeSize;
    private final float m_fSampleRate;
    private final float[] m_fReal;
    private final float[] m_fImag;
    private final float[] m_fSpectrum;
    private final int[] m_nReverse;

    public FFT(int p_nTimeSize, float p_fSampleRate) {
        // Only powers of two from 2 up pass: 8 & 7 is 0 but 6 & 5 is 4, and 0, 1 and negatives
        // fail the second test.
        if ((p_nTimeSize & (p_nTimeSize - 1)) != 0 || p_nTimeSize < 2)
            throw new IllegalArgumentException("FFT size must be a power of two.");

        m_nTimeSize = p_nTimeSize;
        m_fSampleRate = p_fSampleRate;
        m_fReal = new float[p_nTimeSize];
        m_fImag = new float[p_nTimeSize];
        m_fSpectrum = new float[p_nTimeSize / 2 + 1];

        m_nReverse = new int[p_nTimeSize];
        // For N = 8, nBits is 3, so index 1 (binary 001) maps to 4 (100): reversing all 32 bits
        // and shifting down by 32 - nBits leaves only the low bits, reversed.
        int nBits = Integer.numberOfTrailingZeros(p_nTimeSize);
        for (int i = 0; i < p_nTimeSize; i++)
            m_nReverse[i] = Integer.reverse(i) >>> (32 - nBits);
    }

    public void forward(float[] p_fBuffer) {
        for (int i = 0; i < m_nTimeSize; i++) {
            // The bit-reversed load lets the in-place stages below leave their results in natural
            // bin order; the buffer must hold at least N samples.
            m_fReal[i] = p_fBuffer[m_nReverse[i]];
            m_fImag[i] = 0.0f;
        }

        // Each stage merges pairs nHalf apart, using the twiddle angle -pi * k / nHalf.
        for (int nHalf = 1; nHalf < m_nTimeSize; nHalf <<= 1) {
            double dStep = -Math.PI / nHalf;
            for (int k = 0; k < nHalf; k++) {
                float fWr = (float) Math.cos(dStep * k);
                float fWi = (float) Math.sin(dStep * k);
                for (int i = k; i < m_nTimeSize; i += 2 * nHalf) {
                    int j = i + nHalf;
                    float fTr = fWr * m_fReal[j] - fWi * m_fImag[j];
                    float fTi = fWr * m_fImag[j] + fWi * m_fReal[j];
                    m_fReal[j] = m_fReal[i] - fTr;
                    m_fImag[j] = m_fImag[i] - fTi;
                    m_fReal[i] += fTr;
                    m_fImag[i] += fTi;
                }
            }
        }

        for (int i = 0; i < m_fSpectrum.length; i++)
            m_fSpectrum[i] = (float) Math.sqrt(m_fReal[i] * m_fReal[i] + m_fImag[i] * m_fImag[i]);
    }

    /**
     * Valid indices run from 0 to N/2; before the first forward call every band is 0.
     */
    public float getBand(int p_nIdx) {
        return m_fSpectrum[p_nIdx];
    }

    /**
     * The nearest bin to the frequency, clamped to 0..timeSize/2.
     */
    public int freqToIndex(float p_fFreq) {
        int nIdx = Math.round(p_fFreq * m_nTimeSize / m_fSampleRate);
        return Math.max(0, Math.min(m_nTimeSize / 2, nIdx));
    }

    public float indexToFreq(int p_nIdx) {
        return p_nIdx * m_fSampleRate / m_nTimeSize;
    }
}
