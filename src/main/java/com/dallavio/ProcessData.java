/*
 * Loads a saved spectrum recording into rows of bin values and scales them against the file's
 * loudest value. The bin range from the first line sizes every row. A failed read or parse returns
 * false, and any rows read before the failure stay in the list unscaled.
 */
package com.dallavio;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a recording written by SoundEngine.RecordStart / Recording: a "min\tmax" line, a "Pos"
 * line, then one row per frame (sample offset, then the values of bins min..max).
 */
public class ProcessData {
    public int m_minIdx;
    public int m_maxIdx;
    /** One row per frame, index 0 = bin m_minIdx, scaled so the loudest value of the file is 1. */
    public ArrayList<float[]> m_listFreqVals = new ArrayList<float[]>();

    /**
     * Values under a twentieth of the file's loudest are set to 0. Returns false for an
     * unreadable file or one without frame rows.
     */
    public boolean processFile(String p_strFile) {
        m_listFreqVals.clear();
        float fMax = 0.0f;

        try (BufferedReader br = new BufferedReader(new FileReader(p_strFile))) {
            String[] strRange = br.readLine().split("\t");
            m_minIdx = Integer.parseInt(strRange[0].trim());
            m_maxIdx = Integer.parseInt(strRange[1].trim());
            // The Pos header is skipped; column 0 of each row is the sample offset, so bin i sits
            // in column i + 1.
            br.readLine();

            String line;
            while ((line = br.readLine()) != null) {
                String[] strValues = line.split("\t");
                float[] fVals = new float[m_maxIdx - m_minIdx + 1];
                // A short row leaves its last bins at 0, and extra columns are ignored.
                for (int i = 0; i < fVals.length && i + 1 < strValues.length; i++) {
                    fVals[i] = Float.parseFloat(strValues[i + 1]);
                    fMax = Math.max(fMax, fVals[i]);
                }
                m_listFreqVals.add(fVals);
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }

        if (m_listFreqVals.isEmpty())
            return false;

        // With fMax 40 the cut is 2: a value of 1.5 becomes 0 and a value of 10 becomes 0.25. In
        // an all-zero file every value stays 0.
        for (float[] fVals : m_listFreqVals) {
            for (int i = 0; i < fVals.length; i++)
                fVals[i] = (fMax > 0.0f && fVals[i] >= fMax / 20) ? fVals[i] / fMax : 0.0f;
        }
        return true;
    }
}
