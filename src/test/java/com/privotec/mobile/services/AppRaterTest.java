/*
 * Robolectric tests of when AppRaterService shows its rate dialog, driven by counted launches and
 * an advanced main-looper clock.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.privotec.mpandroid.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

public class AppRaterTest extends AppTestBase {

	@Test
	public void rateDialogComesAfterDaysAndLaunchesAndNeverAfterRating() {
		MainActivity activity = startMain().get();
		// One launch at once shows nothing; two more after four days do.
		launches(1, Duration.ZERO);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		launches(2, Duration.ofDays(4));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// Button 1 rates: the dialog closes, the store page opens and the choice is logged; later
		// launches never show it again.
		button(dialog, 1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("https://play.google.com/store/apps/details?id=", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(logged("FlurryAgent", "logEvent App Rater Google Play"));
		launches(3, Duration.ofDays(10));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void noPromptWithoutNetworkAndRemindLaterWaitsItsDays() {
		startMain();
		ConnectivityManager connectivityManager = (ConnectivityManager) get(ApplicationService.class).getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
		launches(1, Duration.ZERO);
		// Without a network, even enough launches and days show no dialog.
		connectivity.setActiveNetworkInfo(null);
		launches(3, Duration.ofDays(4));
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		connectivity.setActiveNetworkInfo(network);
		launches(1, Duration.ZERO);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Button 2 asks to be reminded: three launches a day later show nothing, and one more
		// launch three days after that shows the dialog again.
		button(dialog, 2).performClick();
		assertFalse(dialog.isShowing());
		launches(3, Duration.ofDays(1));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		launches(1, Duration.ofDays(3));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Advances the main looper clock by the given time, then starts the rater count times and
	 * idles.
	 */
	private static void launches(int count, Duration after) {
		shadowOf(Looper.getMainLooper()).idleFor(after);
		for (int i = 0; i < count; i++) get(AppRaterService.class).start();
		idle();
	}

	private static android.view.View button(Dialog dialog, int index) {
		// Finds buttons by position in the dialog's first content child, so it follows that
		// layout's order.
		return ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}
}
