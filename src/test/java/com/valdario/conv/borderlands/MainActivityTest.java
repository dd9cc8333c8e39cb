/*
 * Tests the app's launch and its back-button rating dialog under Robolectric, with a loopback
 * AdServer standing in for the ad backend. Launch is checked to register the app id and to
 * schedule the first request 20000 ms out. The back press is checked to show a dialog whose three
 * buttons open the store, open a mail draft, or close. Only the last button finishes the activity,
 * and only when the dialog was built with true.
 */
package com.valdario.conv.borderlands;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private AdServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Map<String, String> registration;
	private long launched;

	@Before
	public void launch() throws Exception {
		server = new AdServer(60000, 0, 0, new String[] {"Title", "Body", "http://ad.example/1"});
		// Taken before setup, so the exact 20000 ms match expects elapsed time not to move while
		// the activity starts.
		launched = SystemClock.elapsedRealtime();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// This is null if no registration arrives within ten seconds, and the first test would
		// then fail on it.
		registration = server.registrations.poll(10, SECONDS);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Clicks a button of the dialog shown by the last back press, and checks that the dialog closed. */
	private void click(int id) {
		// The dialog fragment is shown through a fragment transaction that runs on the main
		// looper, so it must be idled first.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void launchStartsTheAdSdk() {
		assertEquals("borderlands", registration.get("appid"));
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(launched + 20000, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void backPressShowsTheRateDialogAndItsButtonsWork() {
		activity.onBackPressed();
		click(R.id.loveit);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store link carries the app's own package name.
		assertEquals("market://details?id=com.valdario.conv.borderlands", intent.getDataString());

		activity.onBackPressed();
		click(R.id.hate);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto", intent.getData().getScheme());
		assertTrue(intent.getDataString().contains("?subject="));
		// Only the close button is expected to finish the activity.
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		click(R.id.nothanks);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noThanksLeavesTheActivityOpenWhenBuiltWithFalse() {
		new RateItFragment(false).show(activity.getSupportFragmentManager(), "rate");
		click(R.id.nothanks);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rateDialogOutlivesRecreationWithItsExitFlag() {
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The recreated activity gets its dialog back from the fragment manager, and the test
		// expects the true exit flag to survive this.
		activity = controller.recreate().get();
		click(R.id.nothanks);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateButtonsWithNoAppToOpenThemOnlyCloseTheDialog() {
		// With this check on, starting an activity that nothing resolves fails, and both buttons
		// are expected only to close the dialog.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.onBackPressed();
		click(R.id.loveit);
		activity.onBackPressed();
		click(R.id.hate);
		assertFalse(activity.isFinishing());
	}
}
