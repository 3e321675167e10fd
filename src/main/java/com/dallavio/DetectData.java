/*
 * Builds a detection template from a full set of recordings. analyzeData runs AnalyzeData on each
 * numbered recording file. makeDetectData then keeps, frame by frame, only those peaks of the
 * first recording that have a counterpart within 15 in the other recordings. The result is trimmed
 * of empty frames at both ends and written to Detect.dat in the position|frequency|amplitude line
 * format AnalyzeData reads. makeDetectData needs analyzeData to have loaded all
 * SoundEngine.MAX_RECORD_TIMES files first.
 */
package com.dallavio;

import com.evvinor.info.FFTInfo;
import com.evvinor.info.FreqInfo;
import com.evvinor.snoredetect.SoundEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class DetectData {
    private ArrayList<AnalyzeData> m_listAnalyzeData = new ArrayList<AnalyzeData>();
    ArrayList<FFTInfo> m_fftInfos = new ArrayList<FFTInfo>();

    /**
     * Index 2 gives Doorbell_rec2.dat inside SoundEngine.RECORD_DIR.
     */
    public static String getFilePath(String p_strDir, int p_nIdx) {
        return SoundEngine.RECORD_DIR + "/Doorbell_rec" + String.valueOf(p_nIdx) + ".dat";
    }

    /**
     * Stops at the first file that fails, so the result is the count of consecutive files loaded
     * from index 0, at most MAX_RECORD_TIMES.
     */
    public int analyzeData(String p_strDir) {
        m_listAnalyzeData.clear();
        int idx;
        for (idx = 0; idx < SoundEngine.MAX_RECORD_TIMES; idx ++) {
            String strRecordFileName = getFilePath(p_strDir, idx);
            AnalyzeData analyzeData = new AnalyzeData();
            if (!analyzeData.analyzeFile(strRecordFileName)) {
                break;
            }
            m_listAnalyzeData.add(analyzeData);
        }

        return idx;
    }

    public boolean makeDetectData()
    {
        if(m_listAnalyzeData.size() < SoundEngine.MAX_RECORD_TIMES)
            return false;

        m_fftInfos.clear();

        AnalyzeData defaultData = m_listAnalyzeData.get(0);
        if(defaultData.m_fftInfos == null || defaultData.m_fftInfos.size() == 0)
            return false;

        // Frame positions follow the first recording. The walk ends at the first position another
        // recording lacks, so the template is no longer than the shortest recording.
        for(int fftIdx = 0; fftIdx < defaultData.m_fftInfos.size(); fftIdx++)
        {
            boolean bEnd = false;
            for(int l = 1; l < m_listAnalyzeData.size(); l++)
            {
                if(m_listAnalyzeData.get(l).m_fftInfos.size() <= fftIdx)
                {
                    bEnd = true;
                    break;
                }
            }
            if(bEnd)
                break;

            FFTInfo fftInfo = defaultData.m_fftInfos.get(fftIdx);
            FFTInfo fftNewInfo = new FFTInfo();
            fftNewInfo.nFramePos = fftInfo.nFramePos;

            for (int i = 0; i < fftInfo.freqInfos.size(); i++) {
                FreqInfo freqInfo = fftInfo.freqInfos.get(i);
                int idx;
                for (idx = 1; idx < m_listAnalyzeData.size(); idx++) {
                    boolean bFound = false;
                    // range steps over recordings idx-1, idx and idx+1 at the same frame position.
                    // Recording idx is satisfied if the peak lies strictly within 15 of a peak in
                    // it or a neighbor; when idx is 1, recording 0 counts as a neighbor.
                    for(int range = -1; range <= 1; range++)
                    {
                        if(idx + range < 0)
                            continue;
                        if(idx + range >= m_listAnalyzeData.size())
                            break;
                        FFTInfo fftOtherInfo = m_listAnalyzeData.get(idx + range).m_fftInfos.get(fftIdx);
                        for (int j = 0; j < fftOtherInfo.freqInfos.size(); j++) {
                            FreqInfo fOtherFreq = fftOtherInfo.freqInfos.get(j);
                            if (freqInfo.fFreq > fOtherFreq.fFreq - 15 && freqInfo.fFreq < fOtherFreq.fFreq + 15) {
                                bFound = true;
                                break;
                            }
                        }
                        if(bFound)
                            break;
                    }

                    // One recording without a match ends the check early, leaving idx below the
                    // list size.
                    if(!bFound)
                        break;
                }
                // 모든 녹음에서 같은 주파수가 나타난 경우만 보관
                if (idx == m_listAnalyzeData.size()) {
                    // The first recording's FreqInfo object is added by reference, not copied.
                    fftNewInfo.freqInfos.add(freqInfo);
                }
            }
            // Empty frames are added too, keeping positions aligned; only the ends are trimmed
            // afterwards.
            m_fftInfos.add(fftNewInfo);
        }

        if (m_fftInfos.size() == 0)
            return false;

        // FFT 주파수 값이 0이였던 부분들을 삭제
        while (!m_fftInfos.isEmpty()){
            FFTInfo fftInfo = m_fftInfos.get(0);
            if(fftInfo.freqInfos.size() != 0)
                break;
            m_fftInfos.remove(0);
        }
        for (int i = m_fftInfos.size()-1; i >= 0; i--){
            FFTInfo fftInfo = m_fftInfos.get(i);
            if(fftInfo.freqInfos.size() != 0)
                break;
            m_fftInfos.remove(i);
        }
        SaveDetectedData(SoundEngine.RECORD_DIR, "Detect.dat");
        return true;
    }

    public void SaveDetectedData(String p_strDir, String p_strFile) {
        File fileDirectory = new File(p_strDir);
        if (!fileDirectory.exists())
            fileDirectory.mkdirs();

        File file = new File(p_strDir, p_strFile);
        try (FileOutputStream fos = new FileOutputStream(file))
        {
            for(int i = 0; i < m_fftInfos.size(); i++)
            {
                FFTInfo fftInfo = m_fftInfos.get(i);
                String str = String.format("%d", fftInfo.nFramePos);
                for(int j = 0; j < fftInfo.freqInfos.size(); j++)
                {
                    // Locale.US keeps the decimal separator a period so Float.parseFloat can read
                    // it back.
                    str += String.format(Locale.US, "|%.2f|%.4f", fftInfo.freqInfos.get(j).fFreq, fftInfo.freqInfos.get(j).fAmp);
                }
                str += "\n";
                byte [] data = str.getBytes();
                fos.write(data);
            }
            fos.flush();
        }catch(Exception e){
        }
    }


}
