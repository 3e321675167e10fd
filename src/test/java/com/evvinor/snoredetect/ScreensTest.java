/*
 * Tests which screens open from the home screen and the help menu, the right-to-left help layout
 * in Arabic, the checks that feedback makes before sending, the photo slider, and the detection
 * and watch status icons that every screen shows. tapAndOpen clicks a view, takes the intent the
 * click started from the activity's shadow and turns it into a running screen. Calling it again on
 * the same screen, such as help, works because each call takes the next started intent out of the
 * shadow's queue. The static GlobalValues.m_bDetect is set before the screens are built, so each
 * new screen shows its state.
 */
package com.evvinor.snoredetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinor.photoslider.PhotoSliderActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The help screens, the photo slider from home, and the status icons of every screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * A new folder for each test, deleted afterwards. reset receives its root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		TestSupport.reset(tmp.getRoot());
	}

	/** Taps a view and opens the screen that the tap started. */
	private static Activity tapAndOpen(Activity from, int id) {
		from.findViewById(id).performClick();
		// getNextStartedActivity takes the intent out of the queue, so each tap is paired with the
		// screen that this tap started.
		return TestSupport.open(shadowOf(from).getNextStartedActivity());
	}

	@Test
	public void homeOpensHelpWhoseMenuOpensEachPage() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The help screen is kept so its menu rows can be tapped one after another, and again
		// below.
		Activity help = tapAndOpen(home, R.id.frm_help);
		assertEquals(HelpMainActivity.class, help.getClass());
		assertEquals(HelpHowtouseActivity.class, tapAndOpen(help, R.id.tv_how_to_use).getClass());
		assertEquals(HelpAboutUsActivity.class, tapAndOpen(help, R.id.tv_about_us).getClass());
		assertEquals(HelpFeedbackActivity.class, tapAndOpen(help, R.id.tv_feedback).getClass());
		// Settings and the watch test screen are opened from home, not from help.
		assertEquals(SettingMainActivity.class, tapAndOpen(home, R.id.frm_settings).getClass());
		assertEquals(TestNotificationsActivity.class, tapAndOpen(home, R.id.iv_pebble_state).getClass());

		Activity howTo = tapAndOpen(help, R.id.tv_how_to_use);
		// Gravity also holds vertical bits, so the mask keeps only the horizontal part. For
		// example, LEFT|TOP masked gives LEFT.
		assertEquals(Gravity.LEFT, ((TextView) howTo.findViewById(R.id.tv_content1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.ic_help_image2,
				shadowOf(howTo.findViewById(R.id.iv_image2).getBackground()).getCreatedFromResId());
	}

	@Test
	@Config(qualifiers = "ar")
	public void howToUseInArabicIsRightAlignedWithItsOwnImage() {
		Activity howTo = Robolectric.buildActivity(HelpHowtouseActivity.class).setup().get();
		assertEquals(Gravity.RIGHT, ((TextView) howTo.findViewById(R.id.tv_content1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.ic_help_image2_ar,
				shadowOf(howTo.findViewById(R.id.iv_image2).getBackground()).getCreatedFromResId());
	}

	@Test
	public void feedbackNeedsANameAndCommentsThenStartsAnEmail() {
		HelpFeedbackActivity feedback = Robolectric.buildActivity(HelpFeedbackActivity.class).setup().get();
		EditText name = feedback.findViewById(R.id.et_name);
		EditText comments = feedback.findViewById(R.id.et_comments);
		View send = feedback.findViewById(R.id.tv_send);

		// Comments are filled in but the name is empty, so only the name check can fail.
		comments.setText("Works well.");
		send.performClick();
		// Each failed check shows a toast and starts nothing, which the null intents below
		// confirm.
		assertEquals("Please input your name.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(feedback).getNextStartedActivity());

		name.setText("Ann");
		comments.setText("");
		send.performClick();
		assertEquals("Please input comments.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(feedback).getNextStartedActivity());

		comments.setText("Works well.");
		send.performClick();
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		// The email is wrapped in a chooser, so the send intent is found under EXTRA_INTENT and
		// not on the chooser itself.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The subject is "From " followed by the name typed, here "Ann".
		assertEquals("From Ann", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Works well.", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void updateToProShowsThePicturesInTurn() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Activity slider = tapAndOpen(home, R.id.tv_update_to_pro);
		assertEquals(PhotoSliderActivity.class, slider.getClass());
		ImageView photo = slider.findViewById(R.id.iv_photo);
		// Each tap on the picture moves it to the next slide.
		assertEquals(R.drawable.photo_slide1, shadowOf(photo.getDrawable()).getCreatedFromResId());
		photo.performClick();
		assertEquals(R.drawable.photo_slide2, shadowOf(photo.getDrawable()).getCreatedFromResId());
		slider.onBackPressed();
		// Back closes the slider instead of going to another slide.
		assertTrue(slider.isFinishing());
	}

	@Test
	public void everyScreenShowsTheDetectionAndWatchState() {
		// Set before any screen is built, so each screen reads it while its views are set up.
		GlobalValues.m_bDetect = true;
		List<Class<? extends Activity>> screens = Arrays.asList(HomeActivity.class, SettingMainActivity.class,
				PhoneNumberActivity.class, TakePhotoActivity.class, TestNotificationsActivity.class,
				HelpMainActivity.class, HelpHowtouseActivity.class, HelpAboutUsActivity.class,
				HelpFeedbackActivity.class, DoorbellDetectedActivity.class);
		for (Class<? extends Activity> screen : screens) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			// The screen's simple name is the failure message, so a failure names the screen that
			// showed the wrong state.
			assertTrue(screen.getSimpleName(), activity.findViewById(R.id.iv_detecting_state).isSelected());
			// No watch is connected here.
			assertFalse(screen.getSimpleName(), activity.findViewById(R.id.iv_pebble_state).isSelected());
		}
	}
}
