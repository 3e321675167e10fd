/*
 * Parses one recorded peak file into a list of FFTInfo frames and derives a profile of the
 * recording. Each line holds a frame position followed by frequency|amplitude pairs. analyzeFile
 * picks up to three dominant frequencies from the leading peaks of every frame, then drops weak
 * peaks. It trims the frame list to run from the first frame containing the strongest frequency to
 * the last non-empty frame, and records which frame has the largest amplitude sum. The public
 * fields are only meaningful after analyzeFile returns true.
 */
package com.dallavio;

import com.evvinor.info.FFTInfo;
import com.evvinor.info.FreqInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class AnalyzeData {
    /**
     * Only the length (three) is used here: it limits how many leading peaks per frame are
     * considered and how many main frequencies are kept.
     */
    final float[] ORDER_WEIGHTS = new float[]{1, 0.8f, 0.6f};

    public ArrayList<FFTInfo> m_fftInfos;           // 모든 축적데이터 파일읽기
    public FreqInfo[] m_mainFreqs;                  // 소리의 3가지 주파수값들
    public int m_nMaxFFTIdx;                        // 진폭합이 최대인 FFTInfo Pos.
    /**
     * Number of leading m_mainFreqs slots holding a real frequency, from 1 to 3 after a successful
     * analysis.
     */
    public int mainFreqCnt = 0;

    public boolean analyzeFile(String strDir, String strFile)
    {
        return analyzeFile(strDir +"/" +strFile);
    }
    // 녹음화일들을 읽고 FFT 값들을 얻는다.
    public boolean analyzeFile(String strPath) {
        File filenew = new File(strPath);
        StringBuilder text = new StringBuilder();
        // Largest amplitude in the whole file; it later sets the one-twentieth cutoff for weak
        // peaks.
        float fMaxAmp = 0;

        try {
            BufferedReader br = new BufferedReader(new FileReader(filenew));
            m_fftInfos = new ArrayList<FFTInfo>();
            String line;
            // FFT 값들을 읽고 fftInfos 배렬에 모두 보관한다.
            while ((line = br.readLine()) != null) {            // 매 FFT 단위로 하나의 배렬로 구성한다.
                // split takes a regex, so the bar is wrapped in a character class.
                // "7|440|2.5|880|1.0" gives five fields: position 7, then two frequency/amplitude
                // pairs.
                String[] strValues = line.split("[|]");
                FFTInfo fftInfo = new FFTInfo();
                fftInfo.nFramePos = Integer.parseInt(strValues[0]);
                if (strValues.length > 1) {
                    for(int i = 0; i < strValues.length/2; i++)
                    {
                        FreqInfo freqInfo = new FreqInfo();
                        freqInfo.fFreq = Float.parseFloat(strValues[i*2 + 1]);
                        freqInfo.fAmp = Float.parseFloat(strValues[i*2 + 2]);

                        fftInfo.freqInfos.add(freqInfo);
                        if(fMaxAmp < freqInfo.fAmp)
                            fMaxAmp = freqInfo.fAmp;
                    }
                }
                m_fftInfos.add(fftInfo);
            }
            br.close();
        }
        catch (IOException e) {
            // Only read failures land here; an unparsable number throws NumberFormatException,
            // which passes through.
            return false;
        }

        // FFT 값들에서 3가지 주요 주파수값들을 찾는다.
        if (m_fftInfos.size() == 0)
            return false;

        // Candidate frequencies: a peak within 15 of an existing candidate replaces it only when
        // louder, taking over both frequency and amplitude.
        ArrayList<FreqInfo> freqs = new ArrayList<FreqInfo>();
        for (int i = 0; i < m_fftInfos.size(); i++) {
            FFTInfo fftInfo = m_fftInfos.get(i);
            if (fftInfo.freqInfos == null)
                continue;
            for(int times = 0; times < ORDER_WEIGHTS.length && times < fftInfo.freqInfos.size(); times++) {
                int idx = getIndexFromFreqs(freqs, fftInfo.freqInfos.get(times).fFreq);
                if (idx < 0) {
                    FreqInfo freqInfo = new FreqInfo();
                    freqInfo.fFreq = fftInfo.freqInfos.get(times).fFreq;
                    freqInfo.fAmp = fftInfo.freqInfos.get(times).fAmp;

                    freqs.add(freqInfo);
                    idx = freqs.size() - 1;
                } else {
                    if (freqs.get(idx).fAmp < fftInfo.freqInfos.get(times).fAmp) {
                        freqs.get(idx).fAmp = fftInfo.freqInfos.get(times).fAmp;
                        freqs.get(idx).fFreq = fftInfo.freqInfos.get(times).fFreq;
                    }
                }
            }
        }
        if(freqs.size() == 0)
            return false;

        // 3가지 주파수값들을 얻는다.
        m_mainFreqs = new FreqInfo[ORDER_WEIGHTS.length];
        for(int i = 0; i < m_mainFreqs.length; i++)
            m_mainFreqs[i] = new FreqInfo();

        // Descending insertion into the three slots; entries shift down and the last falls off.
        // With fresh slots below them, amplitudes 5, 9, 7 end as 9, 7, 5.
        for(int i = 0; i < freqs.size(); i++)
        {
            for(int j = 0; j < m_mainFreqs.length; j++)
            {
                if(freqs.get(i).fAmp > m_mainFreqs[j].fAmp)
                {
                    for(int k = m_mainFreqs.length-1; k > j; k--)
                    {
                        m_mainFreqs[k].fAmp = m_mainFreqs[k-1].fAmp;
                        m_mainFreqs[k].fFreq = m_mainFreqs[k-1].fFreq;
                    }
                    m_mainFreqs[j].fAmp = freqs.get(i).fAmp;
                    m_mainFreqs[j].fFreq = freqs.get(i).fFreq;
                    break;
                }
            }
        }

        mainFreqCnt = m_mainFreqs.length;
        // Starts at slot 1, so slot 0 always counts; frequencies 440, 880, 0 give a count of 2.
        for(int i = 1; i < m_mainFreqs.length; i++)
        {
            if(m_mainFreqs[i].fFreq < 1)
            {
                mainFreqCnt = i;
                break;
            }
        }

        // m_fftInfos 에서 작은 값들은 삭제한다.
        float fThreashold = fMaxAmp/20;
        // A maximum of 2.0 drops peaks under 0.1. Stepping j back rechecks the element that
        // shifted into slot j after a removal.
        for (int i = 0; i < m_fftInfos.size(); i++){
            FFTInfo fftInfo = m_fftInfos.get(i);

            for(int j = 0; j < fftInfo.freqInfos.size(); j++)
            {
                if(fftInfo.freqInfos.get(j).fAmp < fThreashold) {
                    fftInfo.freqInfos.remove(j);
                    j--;
                }
            }
        }

        // 가장 큰 값을 가지는 주파수(가장 강한 소리의 주파수)가 나타나는 처음부분에서 동기한다.
        while (!m_fftInfos.isEmpty()){
            // Leading frames are dropped until one holds, by exact float equality, the frequency
            // in m_mainFreqs[0]. Empty frames go on the way, and if no frame matches the list ends
            // empty.
            FFTInfo fftInfo = m_fftInfos.get(0);

            if(fftInfo.freqInfos.size() == 0)
            {
                m_fftInfos.remove(0);
                continue;
            }

            boolean bFound = false;
            for(int j = 0; j < fftInfo.freqInfos.size(); j++)
            {
                if(fftInfo.freqInfos.get(j).fFreq == m_mainFreqs[0].fFreq)
                {
                    bFound = true;
                    break;
                }
            }
            if(bFound)
                break;

            m_fftInfos.remove(0);
        }

        // FFT 주파수 값이 0이였던 부분들을 삭제
        for (int i = m_fftInfos.size()-1; i >= 0; i--){
            FFTInfo fftInfo = m_fftInfos.get(i);
            if(fftInfo.freqInfos.size() != 0)
                break;

            m_fftInfos.remove(i);
        }

        // 진폭합이 가장 큰 fft 를 검출
        float fMaxWeightSum = 0;
        // Refers to the trimmed list; stays 0 when the list is empty or no sum is positive.
        m_nMaxFFTIdx = 0;
        for(int i = 0; i < m_fftInfos.size(); i++)
        {
            FFTInfo fftInfo = m_fftInfos.get(i);
            if(fftInfo.freqInfos == null)
                continue;

            float fWeightSum = 0;
            for(int k = 0; k < fftInfo.freqInfos.size(); k++)
            {
                fWeightSum += fftInfo.freqInfos.get(k).fAmp;
            }

            if(fWeightSum > fMaxWeightSum) {
                fMaxWeightSum = fWeightSum;
                m_nMaxFFTIdx = i;
            }
        }
        return true;
    }

    /**
     * Returns the first candidate strictly within 15 of findFreq: with 440 stored, 452 matches but
     * 455 does not. Returns -1 when nothing matches or freqs is null.
     */
    int getIndexFromFreqs(ArrayList<FreqInfo> freqs, float findFreq)
    {
        if(freqs != null)
            for(int i = 0; i < freqs.size(); i++)
            {
                if(freqs.get(i).fFreq > findFreq-15 && freqs.get(i).fFreq < findFreq+15)
                    return i;
            }

        return -1;
    }

}
