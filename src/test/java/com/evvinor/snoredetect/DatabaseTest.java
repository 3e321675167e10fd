/*
 * Robolectric test of SqlUtilities on the sample database. Opening copies the file into the app's
 * database folder, inserts return row ids, getDetectData writes one type's blobs to numbered
 * files, and initTable empties the table.
 */
package com.evvinor.snoredetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.uc.prjcmn.PRJFUNC;
import com.uc.sqlite.SqlUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The sample database copied from assets. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.reset(tmp.getRoot());
	}

	@Test
	public void samplesAreStoredCountedWrittenOutAndCleared() throws IOException {
		SqlUtilities db = new SqlUtilities(app);
		assertTrue(db.isOpen());
		assertTrue(app.getDatabasePath("detect_rel.ta").isFile());
		assertEquals(0, db.getCount("t_detect"));

		// Row ids run 1, 2, 3; a missing asset gives -1 and adds no row.
		assertEquals(1, db.insertData("baby_crying", "tone.wav"));
		assertEquals(2, db.insertData("baby_crying", "OpenSans-Light.ttf"));
		assertEquals(3, db.insertData("doorbell", "tone.wav"));
		assertEquals(-1, db.insertData("doorbell", "no-such-asset"));
		assertEquals(3, db.getCount("t_detect"));

		// Only the two baby_crying rows are written, in insert order, as Detect0.dat and
		// Detect1.dat under DetectTemp/baby_crying.
		db.getDetectData(PRJFUNC.Signal.BABY_CRYING);
		File dir = new File(SoundEngine.RECORD_DIR, PRJFUNC.DETECT_TEMP_PATH + "/"
				+ PRJFUNC.SIGNAL_NAMES[PRJFUNC.ConvSignalToInt(PRJFUNC.Signal.BABY_CRYING)]);
		assertArrayEquals(asset("tone.wav"), Files.readAllBytes(new File(dir, "Detect0.dat").toPath()));
		assertArrayEquals(asset("OpenSans-Light.ttf"), Files.readAllBytes(new File(dir, "Detect1.dat").toPath()));
		assertFalse(new File(dir, "Detect2.dat").exists());

		// NONE has no key, so nothing more is written.
		db.getDetectData(PRJFUNC.Signal.NONE);
		// Only the baby_crying folder exists under DetectTemp.
		assertEquals(1, new File(SoundEngine.RECORD_DIR, PRJFUNC.DETECT_TEMP_PATH).list().length);

		// After initTable the table is empty and ids start again at 1.
		db.initTable();
		assertEquals(0, db.getCount("t_detect"));
		assertEquals(1, db.insertData("doorbell", "tone.wav"));
		db.close();
	}

	private byte[] asset(String name) throws IOException {
		// Reads an asset whole, for comparison with the written files.
		try (InputStream is = app.getAssets().open(name)) {
			return is.readAllBytes();
		}
	}
}
