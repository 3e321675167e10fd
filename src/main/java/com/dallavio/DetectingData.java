/*
 * Builds, stores and loads a detection template made of per-frame lists of AmpInfo (FFT bin index
 * and amplitude). Recordings are gathered as ProcessData objects through scanDirectory or
 * addProcessData. ExtractDetectingData averages bin values across them, keeps bins present in at
 * least two thirds of the recordings, then trims and caps the frames. SaveDetectData and
 * LoadDetectData share a tab-separated text form. Both building and loading end by locating the
 * strongest entry.
 */
package com.dallavio;

import android.content.Context;
import android.util.Log;

import com.evvinor.info.AmpInfo;
import com.evvinor.snoredetect.SoundEngine;
import com.uc.prjcmn.PRJCONST;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DetectingData {
    private final String TAG = "_DetectingData";
    public static int DETECT_IDX = 0;

    /**
     * One element per frame, each an ArrayList<AmpInfo> stored as Object, so every reader casts.
     * Null means no template is held.
     */
    public ArrayList<Object> m_lstCommonData = null;
    /**
     * Total AmpInfo entries across all frames, recomputed on extraction and on load.
     */
    public int m_nTotalValidCnt = 0;
    /**
     * Frame index and bin number of the largest amplitude, set by GetPostionOfMax; -1 until a
     * positive amplitude is found.
     */
    public int m_nFrameIdxOfMax = -1;
    public int m_nFreqIdxOfMax = -1;
    /**
     * Shared bin range: bin m_nMinIdx + i sits at index i of each ProcessData frame array.
     */
    private int m_nMinIdx, m_nMaxIdx;
    private int m_nSoundType = 0, m_nDoorbellType = 0;

    private ArrayList<ProcessData> m_listProcessData = new ArrayList<ProcessData>();

    public void setDoorbellType(int p_nDoorbellType)
    {
        m_nDoorbellType = p_nDoorbellType;
    }

    public int getDoorbellType()
    {
        return m_nDoorbellType;
    }

    public void setSoundType(int p_nSoundType)
    {
        m_nSoundType = p_nSoundType;
    }

    public int getSoundType()
    {
        return m_nSoundType;
    }

    public boolean isDetectable()
    {
        return (m_lstCommonData != null && m_lstCommonData.size() > 0);
    }

    public static String getFilePath(String p_strDir, int p_nIdx) {
        return SoundEngine.RECORD_DIR + "/Doorbell_rec" + String.valueOf(p_nIdx) + ".dat";
    }

    public int scanDirectory(String p_strDir) {
        m_listProcessData.clear();
        int idx;
        for (idx = 0; idx < SoundEngine.MAX_RECORD_TIMES; idx ++) {
            String strRecordFileName = getFilePath(p_strDir, idx);
            ProcessData processData = new ProcessData();
            if (!processData.processFile(strRecordFileName)) {
                break;
            }
            m_listProcessData.add(processData);
        }

        return idx;
    }

    /**
     * Returns false without loading while a template exists; resetProcessData must clear it first.
     */
    public boolean addProcessData(String p_strFile)
    {
        if(m_lstCommonData != null)
            return false;

        ProcessData processData = new ProcessData();
        if (processData.processFile(p_strFile)) {
            m_listProcessData.add(processData);
            return true;
        }
        return false;
    }

    public void resetProcessData()
    {
        m_listProcessData.clear();
        m_lstCommonData = null;
    }

    public int getRecordedCnt()
    {
        return m_listProcessData.size();
    }

    public boolean ExtractDetectingData()
    {
        int nFrameCnt;
        int nValidCnt;
        float fSum, fVal;

        // Too few recordings returns false before anything is reset, so an earlier template
        // survives.
        if(m_listProcessData.size() < SoundEngine.MAX_RECORD_TIMES)
            return false;

        m_nTotalValidCnt = 0;
        // Cleared before the range check so a mismatch below leaves no template.
        m_lstCommonData = null;

        nFrameCnt = m_listProcessData.get(0).m_listFreqVals.size();
        m_nMinIdx = m_listProcessData.get(0).m_minIdx;
        m_nMaxIdx = m_listProcessData.get(0).m_maxIdx;

        // The frame count shrinks to the shortest recording, and every recording must share the
        // first one's bin range or extraction fails.
        for(int i = 1; i < m_listProcessData.size(); i++)
        {
            if(nFrameCnt > m_listProcessData.get(i).m_listFreqVals.size())
                nFrameCnt = m_listProcessData.get(i).m_listFreqVals.size();

            if(m_nMinIdx != m_listProcessData.get(i).m_minIdx)
                return false;
            if(m_nMaxIdx != m_listProcessData.get(i).m_maxIdx)
                return false;
        }

        // Generate Common Data..
        m_lstCommonData = new ArrayList<Object>();

        // Inclusive count: bins 10 to 40 give 31 per frame.
        int nFreqCnt = m_nMaxIdx-m_nMinIdx+1;
        for(int nPos = 0; nPos < nFrameCnt; nPos++)
        {
            ArrayList<AmpInfo> ampInfos = new ArrayList<AmpInfo>();
            for(int i = 0; i < nFreqCnt; i++)
            {
                fSum = 0;
                nValidCnt = 0;
                for(int idx = 0; idx < m_listProcessData.size(); idx++)
                {
                    fVal = m_listProcessData.get(idx).m_listFreqVals.get(nPos)[i];
                    if(fVal > 0)
                    {
                        fSum += fVal;
                        nValidCnt++;
                    }
                }
                // With three recordings 3*2/3 = 2, so two of three must be positive. nValidCnt > 0
                // matters when the integer quotient is 0, as with one recording. Zeros stay out of
                // the mean: 0.4, 0.6 and 0 give 0.5.
                if(nValidCnt > 0 && nValidCnt >= (m_listProcessData.size()*2/3))
                {
                    fSum /= nValidCnt;

                    AmpInfo ampInfo = new AmpInfo();
                    ampInfo.fAmpVal = fSum;
                    ampInfo.nFFtIdx = m_nMinIdx + i;
                    ampInfos.add(ampInfo);
                }
            }
            m_lstCommonData.add(ampInfos);
        }

        // 0 인 부분은 삭제..
        while(!m_lstCommonData.isEmpty())
        {
            // Leading frames with no kept bins are dropped so the template starts on sound.
            ArrayList<AmpInfo> ampInfos = (ArrayList<AmpInfo>) m_lstCommonData.get(0);
            if(ampInfos.size() > 0)
                break;

            m_lstCommonData.remove(0);
        }

        // Removes from the end every frame at index MAX_MATCH_FRAME_CNT (45) or above, then any
        // trailing empty frames, so the template never exceeds 45 frames.
        for(int i = m_lstCommonData.size()-1; i >= 0; i--)
        {
            ArrayList<AmpInfo> ampInfos = (ArrayList<AmpInfo>) m_lstCommonData.get(i);
            if(ampInfos.size() > 0 && i < SoundEngine.MAX_MATCH_FRAME_CNT)
                break;

            m_lstCommonData.remove(i);
        }

        // An all-empty result goes back to null so isDetectable reports false.
        if(m_lstCommonData.size() == 0)
        {
            m_lstCommonData = null;
            return false;
        }

        // -1 means no cap. Sound type is tested before doorbell type, so intercom, line phone and
        // smoke alarm recordings ignore the doorbell setting. The cap removes frames from the end.
        int nMaxFrameCnt = -1;

        // 소리 종류에 따라 최대 프레임수를 제한
        if(m_nSoundType == PRJCONST.REC_SOUND_TYPE_INTERCOM)
            nMaxFrameCnt = SoundEngine.MAX_INTERCOM_FRAME_CNT;
        else if(m_nSoundType == PRJCONST.REC_SOUND_TYPE_LINEPHONE)
            nMaxFrameCnt = SoundEngine.MAX_TELEPHONE_FRAME_CNT;
        else if(m_nSoundType == PRJCONST.REC_SOUND_TYPE_SMOKEALARM)
            nMaxFrameCnt = SoundEngine.MAX_SMOKE_FRAME_CNT;
        else if(m_nDoorbellType == PRJCONST.SOUND_METABELL
                || m_nDoorbellType == PRJCONST.SOUND_BUZZER)
            nMaxFrameCnt = SoundEngine.MAX_METABELL_FRAME_CNT;

        if(nMaxFrameCnt > 0)
        {
            while(m_lstCommonData.size() > nMaxFrameCnt)
            {
                m_lstCommonData.remove(m_lstCommonData.size()-1);
            }
        }

        // Counted after every trim, so it matches what is saved.
        for(int i = 0; i < m_lstCommonData.size(); i++)
        {
            ArrayList<AmpInfo> ampInfos = (ArrayList<AmpInfo>) m_lstCommonData.get(i);
            m_nTotalValidCnt += ampInfos.size();
        }

        GetPostionOfMax();

        return true;
    }

    public void SaveDetectData(String p_strDir, String p_strFile) {
        File fileDir = new File(p_strDir);
        if (!fileDir.exists())
            fileDir.mkdirs();

        File file = new File(p_strDir, p_strFile);
        try (FileOutputStream fos = new FileOutputStream(file))
        {
            // Header line: min bin, max bin, doorbell type, sound type; LoadDetectData reads them
            // in this order.
            String str = String.valueOf(m_nMinIdx) + "\t" + String.valueOf(m_nMaxIdx)
                    + "\t" + String.valueOf(m_nDoorbellType) + "\t" + String.valueOf(m_nSoundType) + "\n";
            byte [] data = str.getBytes();
            fos.write(data);

            for(int i = 0; i < m_lstCommonData.size(); i++)
            {
                ArrayList<AmpInfo> ampInfos = (ArrayList<AmpInfo>) m_lstCommonData.get(i);
                // Each frame line starts with its index, which LoadDetectData skips, then
                // bin|amplitude pairs.
                str = String.format("%d", i);
                for(int j = 0; j < ampInfos.size(); j++)
                    str += "\t" + ampInfos.get(j).nFFtIdx + "|" + ampInfos.get(j).fAmpVal;
                str += "\n";
                data = str.getBytes();
                fos.write(data);
            }
            fos.flush();
        }catch(Exception e){
        }
    }

    /**
     * Reads from the app's bundled assets through the Context's AssetManager; exceptions are
     * logged at info level, not thrown.
     */
    public void LoadDetectAssetData(Context pContext, String p_strFile) {
        try {
            // get input stream
            InputStream is = pContext.getAssets().open(p_strFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            LoadDetectData(br);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    public void LoadDetectData(String p_strDir, String p_strFile) {
        File filenew = new File(p_strDir, p_strFile);
        try {
            BufferedReader br = new BufferedReader(new FileReader(filenew));
            LoadDetectData(br);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    public void LoadDetectData(BufferedReader br)
    {
        try
        {
            m_lstCommonData = null;
            m_nTotalValidCnt = 0;

            m_lstCommonData = new ArrayList<Object>();
            String line;

            // AmpInfo 단위로 읽기
            line = br.readLine();
            if(line != null)
            {
                String[] strValues = line.split("\t");
                m_nMinIdx = Integer.valueOf(strValues[0]);
                m_nMaxIdx = Integer.valueOf(strValues[1]);
                // Older headers with two or three fields load with the missing types set to 0.
                if(strValues.length > 2)
                    m_nDoorbellType = Integer.valueOf(strValues[2]);
                else
                    m_nDoorbellType = 0;

                m_nSoundType = 0;
                if(strValues.length > 3)
                    m_nSoundType = Integer.valueOf(strValues[3]);

                // Reads frame lines until end of file or until MAX_MATCH_FRAME_CNT frames are
                // held; later lines are ignored.
                do {
                    line = br.readLine();
                    if(line == null)
                        break;

                    // Scratch array indexed by bin number, so each bin must lie between 0 and
                    // m_nMaxIdx.
                    float[] fVals = new float[m_nMaxIdx + 1];
                    ArrayList<AmpInfo> ampInfos = new ArrayList<AmpInfo>();
                    for(int j = 0; j < fVals.length; j++)
                        fVals[j] = 0;
                    String[] strValues1 = line.split("\t");
                    for (int i = 1; i < strValues1.length; i++) {
                        String[] strSubValues = strValues1[i].split("[|]");
                        int nFFTIdx = Integer.valueOf(strSubValues[0]);
                        fVals[nFFTIdx] = Float.valueOf(strSubValues[1]);

                        AmpInfo ampInfo = new AmpInfo();
                        ampInfo.nFFtIdx = nFFTIdx;
                        ampInfo.fAmpVal = fVals[nFFTIdx];
                        ampInfos.add(ampInfo);
                        m_nTotalValidCnt++;
                    }
                    m_lstCommonData.add(ampInfos);
                } while(m_lstCommonData.size() < SoundEngine.MAX_MATCH_FRAME_CNT);
            }
            br.close();

            GetPostionOfMax();
        }
        catch (IOException e) {
            // A read error discards the partial template, while a missing header line leaves an
            // empty, non-null list.
            m_lstCommonData = null;
        }
    }


    /**
     * Ties keep the first entry found. fMax starts at 0, so if no amplitude is positive both index
     * fields keep their previous values.
     */
    public void GetPostionOfMax()
    {
        float fMax = 0;
        if(m_lstCommonData == null || m_lstCommonData.size() == 0)
            return;

        for(int i = 0; i < m_lstCommonData.size(); i++)
        {
            ArrayList<AmpInfo> ampInfos = (ArrayList<AmpInfo>) m_lstCommonData.get(i);
            for(int j = 0; j < ampInfos.size(); j++)
            {
                AmpInfo ampInfo = ampInfos.get(j);

                if(ampInfo.fAmpVal > fMax) {
                    fMax = ampInfo.fAmpVal;
                    m_nFrameIdxOfMax = i;
                    m_nFreqIdxOfMax = ampInfo.nFFtIdx;
                }
            }
        }
    }
}
