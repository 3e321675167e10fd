/*
 * Runs the app from its launcher intent. It follows each screen that a screen starts and prints
 * every visible text on the way, which is why its output shows the app starting. launchAndFollow
 * opens the splash screen, advances one second of looper time and follows what the splash started.
 * follow takes the last screen started by a given screen, and open builds it and prints it. The
 * first run has to pass the terms screen, while a later launch in the same test goes straight to
 * home.
 */
package com.evvinor.snoredetect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvinor.service.SnoreDetectService;
import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as Android would: the launcher activity of the manifest, then whatever it opens.
 * Each screen reached is printed with its texts, so this is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsTermsThenAgreeOpensHome() {
		Application app = RuntimeEnvironment.getApplication();
		// Starting the application starts SnoreDetectService before any screen is opened.
		assertEquals(SnoreDetectService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		Activity terms = launchAndFollow(app);
		assertEquals(TermsActivity.class, terms.getClass());

		// Prints the label of the button tapped next, so the output reads like the steps a user
		// would take.
		System.out.println("-> tap \"" + ((TextView) terms.findViewById(R.id.tv_agree)).getText() + "\"");
		terms.findViewById(R.id.tv_agree).performClick();
		Activity home = follow(terms);
		assertEquals(HomeActivity.class, home.getClass());

		// Once agreed, the app starts on the home screen.
		System.out.println("-> start the app again");
		// This is the second launch in the same test, so the agreement made above is why it skips
		// the terms.
		assertEquals(HomeActivity.class, launchAndFollow(app).getClass());
	}

	@Test
	public void theExpiryCheckFollowsTheLimitedBuild() {
		// The limit date has passed, so only a limited build stops.
		assertEquals(PRJCONST.IsLimitedVersion, PRJFUNC.isPastLimitDate());
	}

	private static Activity launchAndFollow(Application app) {
		// Asks the package manager for the launcher intent, which is what the home screen launcher
		// uses.
		Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertEquals(_SplashActivity.class, splash.getClass());
		// The splash screen's start of the next screen runs only when looper time passes, so one
		// second is advanced before following.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("-> one second later");
		return follow(splash);
	}

	/** Opens the screen that the given one started last. */
	private static Activity follow(Activity from) {
		return open(shadowOf(from).getNextStartedActivity());
	}

	private static Activity open(Intent intent) {
		Activity activity = TestSupport.open(intent);
		show(activity);
		return activity;
	}

	private static void show(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// Only TextViews that are shown and not empty are printed. Buttons count as well, since
		// they are TextViews.
		if (view instanceof TextView && view.isShown()
				&& ((TextView) view).getText().length() > 0)
			texts.append("\n  | ").append(((TextView) view).getText());
		// Visits children depth first in the order they were added, so texts print in layout
		// order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
