/*
 * Checks two paths from sound to a saved template: scripted microphone audio becomes recordings
 * that DetectingData merges, and text peak files become a Detect.dat that DetectData writes and
 * AnalyzeData reads back. setUp must run before every test, since it resets the app statics and
 * points RECORD_DIR at this test's fresh temporary folder, so no test sees another's files. record
 * drives the engine and the looper. file writes hand-made inputs into the same folder, where
 * scanDirectory and analyzeData find them. handler gathers the message codes that the engine
 * sends.
 */
package com.evvinor.snoredetect;

import static com.evvinor.snoredetect.TestSupport.binFreq;
import static com.evvinor.snoredetect.TestSupport.hear;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallavio.AnalyzeData;
import com.dallavio.DetectData;
import com.dallavio.DetectingData;
import com.dallavio.ProcessData;
import com.evvinor.info.AmpInfo;
import com.uc.prjcmn.PRJCONST;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Recordings, sound templates made from them, and the common peaks of peak files. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
	/**
	 * A new empty folder for each test, made RECORD_DIR by setUp.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Message codes in the order they arrive; the handler runs on the main looper, so codes only
	 * arrive while hear idles it.
	 */
	private final List<Integer> reported = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			reported.add(msg.what);
		}
	};

	@Before
	public void setUp() {
		TestSupport.reset(tmp.getRoot());
	}

	/**
	 * Writes the text into RECORD_DIR with the default charset, replacing any file of that name.
	 */
	private File file(String name, String text) throws IOException {
		File f = new File(SoundEngine.RECORD_DIR, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** The engine records MAX_RECORD_TIMES recordings of a loud tone that starts after silence. */
	private SoundEngine record() {
		// Six silent frames, then 200 frames of amplitude 0.05 on bin 93 (about 1001.3 Hz), so the
		// tone sits on one FFT bin.
		ShadowAudioRecord.setSource(TestSupport.frames(TestSupport.concat(
				TestSupport.repeat(6, 0, 0), TestSupport.repeat(200, binFreq(93), 0.05f))));
		SoundEngine engine = new SoundEngine();
		GlobalValues._soundEngine = engine;
		// Each pass starts one recording and plays 50 frames; the test below expects every
		// recording to have stopped by itself within that time.
		for (int i = 0; i < SoundEngine.MAX_RECORD_TIMES; i++) {
			assertTrue(engine.RecordStart("Doorbell_rec" + i + ".dat", handler));
			hear(50);
		}
		return engine;
	}

	@Test
	public void aRecordingHasItsHeadersThenARowAFrameOnceLoud() throws IOException {
		SoundEngine engine = record();
		assertFalse(engine.isRecording());
		assertEquals(SoundEngine.MAX_RECORD_TIMES,
				(int) reported.stream().filter(w -> w == PRJCONST.RECORD_STOPPED).count());

		List<String> lines = Files.readAllLines(new File(SoundEngine.RECORD_DIR, "Doorbell_rec0.dat").toPath());
		// Header line one is the bin range; line two is "Pos" followed by the frequency of each
		// bin from minIdx on.
		assertEquals(engine.minIdx + "\t" + engine.maxIdx, lines.get(0));
		assertTrue(lines.get(1).startsWith("Pos\t" + engine.fft.indexToFreq(engine.minIdx) + "\t"));
		// 163840 samples are 40 frames; the recording stops after the 41st.
		assertEquals(2 + 41, lines.size());
		// A data row is a frame position and then one value per bin from minIdx to maxIdx, hence
		// two more columns than maxIdx - minIdx.
		assertTrue(lines.get(2).startsWith("0\t"));
		assertEquals(engine.maxIdx - engine.minIdx + 2, lines.get(2).split("\t").length);

		ProcessData data = new ProcessData();
		assertTrue(data.processFile(new File(SoundEngine.RECORD_DIR, "Doorbell_rec0.dat").getPath()));
		assertEquals(41, data.m_listFreqVals.size());
		float[] row = data.m_listFreqVals.get(0);
		// Read back, the tone's bin is near 1.0 and bin 200 is exactly 0, which needs minIdx <= 93
		// and maxIdx >= 200.
		assertEquals(1.0f, row[93 - engine.minIdx], 0.01f);
		assertEquals(0.0f, row[200 - engine.minIdx], 0.0f);
		// A file that does not exist gives false, not an exception.
		assertFalse(data.processFile(new File(SoundEngine.RECORD_DIR, "missing.dat").getPath()));
	}

	@Test
	public void threeRecordingsMakeATemplateThatSavesAndLoadsBackTheSame() throws IOException {
		record();
		DetectingData template = new DetectingData();
		template.setSoundType(2);
		template.setDoorbellType(1);
		// scanDirectory returns how many recordings it took from the folder.
		assertEquals(SoundEngine.MAX_RECORD_TIMES, template.scanDirectory(SoundEngine.RECORD_DIR));
		assertTrue(template.ExtractDetectingData());
		assertEquals(41, template.m_lstCommonData.size());
		assertEquals(93, ((ArrayList<AmpInfo>) template.m_lstCommonData.get(0)).get(0).nFFtIdx);

		// Saved and then loaded into a new object; amplitudes are compared with zero tolerance, so
		// the file format must keep them exactly.
		template.SaveDetectData(SoundEngine.RECORD_DIR, SoundEngine.DETECT_FILE);
		DetectingData loaded = new DetectingData();
		loaded.LoadDetectData(SoundEngine.RECORD_DIR, SoundEngine.DETECT_FILE);
		assertEquals(2, loaded.getSoundType());
		assertEquals(1, loaded.getDoorbellType());
		assertEquals(template.m_nTotalValidCnt, loaded.m_nTotalValidCnt);
		assertEquals(template.m_lstCommonData.size(), loaded.m_lstCommonData.size());
		for (int i = 0; i < template.m_lstCommonData.size(); i++) {
			ArrayList<AmpInfo> a = (ArrayList<AmpInfo>) template.m_lstCommonData.get(i);
			ArrayList<AmpInfo> b = (ArrayList<AmpInfo>) loaded.m_lstCommonData.get(i);
			assertEquals(a.size(), b.size());
			for (int j = 0; j < a.size(); j++) {
				assertEquals(a.get(j).nFFtIdx, b.get(j).nFFtIdx);
				assertEquals(a.get(j).fAmpVal, b.get(j).fAmpVal, 0.0f);
			}
		}

		// A recording over another bin range, or a missing one, makes no template.
		File last = new File(SoundEngine.RECORD_DIR, "Doorbell_rec2.dat");
		List<String> lines = Files.readAllLines(last.toPath());
		// The header claims bins 38..464 instead of the engine's range.
		lines.set(0, "38\t464");
		// Drops the first value of each data row: "0\t0.2\t0.3" becomes "0\t0.3"; the header has
		// no tab after its second field and the Pos line does not start with digits, so both stay
		// as they are.
		lines.replaceAll(l -> l.replaceFirst("^(\\d+\\t)[^\\t]*\\t", "$1"));
		Files.write(last.toPath(), lines);
		// Rescans so that the edited file is read again before extracting.
		template.scanDirectory(SoundEngine.RECORD_DIR);
		assertFalse(template.ExtractDetectingData());

		assertTrue(last.delete());
		assertEquals(2, template.scanDirectory(SoundEngine.RECORD_DIR));
		assertFalse(template.ExtractDetectingData());
	}

	/** Recordings of bins 10..12 whose rows are given per recording. */
	private DetectingData template(int soundType, int doorbellType, String... rows) throws IOException {
		DetectingData data = new DetectingData();
		data.setSoundType(soundType);
		data.setDoorbellType(doorbellType);
		for (int i = 0; i < rows.length; i++)
			assertTrue(data.addProcessData(file("t" + i, "10\t12\nPos\t1\t2\t3\n" + rows[i]).getPath()));
		assertTrue(data.ExtractDetectingData());
		return data;
	}

	/**
	 * Frame 0 is all zeros, followed by frames 1..n that all hold the same values.
	 */
	private static String frames(int n, String values) {
		StringBuilder rows = new StringBuilder("0\t0\t0\t0\n");
		for (int i = 1; i <= n; i++)
			rows.append(i).append('\t').append(values).append('\n');
		return rows.toString();
	}

	@Test
	public void aBinStaysWhenInTwoThirdsOfTheRecordings() throws IOException {
		// Bin 10 is nonzero in all three recordings, bin 11 in two and bin 12 in one, so bins 10
		// and 11 stay and two bins count as valid.
		DetectingData data = template(0, 0, "0\t1\t0.5\t0.5\n", "0\t1\t0.5\t0\n", "0\t1\t0\t0\n");
		ArrayList<AmpInfo> bins = (ArrayList<AmpInfo>) data.m_lstCommonData.get(0);
		assertEquals(2, bins.size());
		assertEquals(10, bins.get(0).nFFtIdx);
		assertEquals(11, bins.get(1).nFFtIdx);
		assertEquals(0.5f, bins.get(1).fAmpVal, 0.0f);
		assertEquals(2, data.m_nTotalValidCnt);
	}

	@Test
	public void templatesAreTrimmedAndCappedByType() throws IOException {
		String rows = frames(60, "1\t1\t1");
		// The empty first frame goes; 45 frames at most, 15 for sound type 1 or doorbell types 2, 3.
		assertEquals(45, template(0, 0, rows, rows, rows).m_lstCommonData.size());
		assertEquals(15, template(1, 0, rows, rows, rows).m_lstCommonData.size());
		assertEquals(15, template(0, 3, rows, rows, rows).m_lstCommonData.size());
		assertEquals(45, template(2, 3, rows, rows, rows).m_lstCommonData.size());
		// The first recording has only 10 frames, below the cap of 15, and the template has just
		// 10.
		assertEquals(10, template(0, 2, frames(10, "1\t1\t1"), rows, rows).m_lstCommonData.size());
	}

	@Test
	public void emptyFramesAtTheHeadAllGo() throws IOException {
		// Recordings whose first four of six frames are empty make a template of the last two.
		String rows = "0\t0\t0\t0\n1\t0\t0\t0\n2\t0\t0\t0\n3\t0\t0\t0\n4\t1\t1\t1\n5\t1\t1\t1\n";
		assertEquals(2, template(0, 0, rows, rows, rows).m_lstCommonData.size());

		// A peak file starts at its first frame with the main frequency, 880 Hz.
		StringBuilder peaks = new StringBuilder();
		// Frames 0..5 are 3000 Hz at 10 and frames 6..9 are 880 Hz at 100; the first frame kept is
		// 6, at 6 * 4096 = 24576.
		for (int i = 0; i < 10; i++)
			peaks.append(i * 4096).append(i < 6 ? "|3000|10\n" : "|880|100\n");
		AnalyzeData data = new AnalyzeData();
		assertTrue(data.analyzeFile(file("a", peaks.toString()).getPath()));
		assertEquals(24576, data.m_fftInfos.get(0).nFramePos);

		// Only the first file has 1000 Hz, in its first four frames: Detect.dat starts at 500 Hz.
		String common = "16384|500|100\n20480|500|100\n";
		file("Doorbell_rec0.dat", "0|1000|100\n4096|1000|100\n8192|1000|100\n12288|1000|100\n" + common);
		String other = "0|2000|100\n4096|2000|100\n8192|2000|100\n12288|2000|100\n" + common;
		file("Doorbell_rec1.dat", other);
		file("Doorbell_rec2.dat", other);
		DetectData detect = new DetectData();
		detect.analyzeData(SoundEngine.RECORD_DIR);
		assertTrue(detect.makeDetectData());
		List<String> lines = Files.readAllLines(new File(SoundEngine.RECORD_DIR, "Detect.dat").toPath());
		// Frequencies are written with two decimals and amplitudes with four.
		assertEquals("16384|500.00|100.0000", lines.get(0));
	}

	@Test
	public void commonPeaksOfThreeFilesAreSavedAndReadBack() throws IOException {
		file("Doorbell_rec0.dat", "0|1000|10|2000|8|3000|6\n1|1000|10|2000|8\n");
		file("Doorbell_rec1.dat", "0|1000|10|2020|8\n1|1000|10|2010|8\n");
		file("Doorbell_rec2.dat", "0|1000|10|2020|8\n1|1000|10|2000|8\n");
		DetectData detect = new DetectData();
		// analyzeData returns the number of peak files it read.
		assertEquals(SoundEngine.MAX_RECORD_TIMES, detect.analyzeData(SoundEngine.RECORD_DIR));
		assertTrue(detect.makeDetectData());

		// 3000 Hz is in one file only; 2000 Hz is 20 Hz off in the others' first frames, within
		// 15 Hz in their second.
		List<String> lines = Files.readAllLines(new File(SoundEngine.RECORD_DIR, "Detect.dat").toPath());
		assertEquals("0|1000.00|10.0000", lines.get(0));
		assertEquals("1|1000.00|10.0000|2000.00|8.0000", lines.get(1));

		AnalyzeData read = new AnalyzeData();
		assertTrue(read.analyzeFile(SoundEngine.RECORD_DIR, "Detect.dat"));
		// The main frequencies of the Detect.dat read back, in the order they appear.
		assertEquals(1000.0f, read.m_mainFreqs[0].fFreq, 0.0f);
		assertEquals(2000.0f, read.m_mainFreqs[1].fFreq, 0.0f);
		assertEquals(2, read.mainFreqCnt);

		// An empty third file leaves two readable files, too few for makeDetectData.
		file("Doorbell_rec2.dat", "");
		assertEquals(2, detect.analyzeData(SoundEngine.RECORD_DIR));
		assertFalse(detect.makeDetectData());
	}

	@Test
	public void peaksWithin15HzMergeAndPeaksUnderATwentiethGo() throws IOException {
		AnalyzeData data = new AnalyzeData();
		// One frame: 1000 Hz at 100, 1010 Hz at 80, 2000 Hz at 4, 3000 Hz at 5.
		assertTrue(data.analyzeFile(file("a", "0|1000|100|1010|80|2000|4|3000|5\n").getPath()));
		// 1010 Hz joins 1000 Hz; the fourth peak of a frame is no candidate.
		assertEquals(2, data.mainFreqCnt);
		assertEquals(1000.0f, data.m_mainFreqs[0].fFreq, 0.0f);
		assertEquals(2000.0f, data.m_mainFreqs[1].fFreq, 0.0f);
		// 4 is under 100 / 20 and goes; 5 stays.
		float[] kept = new float[data.m_fftInfos.get(0).freqInfos.size()];
		for (int i = 0; i < kept.length; i++)
			kept[i] = data.m_fftInfos.get(0).freqInfos.get(i).fFreq;
		assertArrayEquals(new float[] { 1000, 1010, 3000 }, kept, 0.0f);
	}
}
