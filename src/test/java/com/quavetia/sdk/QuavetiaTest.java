/*
 * Tests the ad SDK end to end against a loopback AdServer under Robolectric. Each test starts the
 * SDK, which registers the device and schedules an alarm. Some tests then fire that alarm and run
 * Serv by hand to inspect the notification and the next alarm. Server fields are changed between
 * deliveries to produce empty answers, out-of-hours windows or no answer at all.
 */
package com.quavetia.sdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import java.util.Calendar;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class QuavetiaTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private AdServer server;

	@Before
	public void startServer() throws Exception {
		// A 60000 ms interval with hours 0 to 24 puts every hour inside the window, so a delivered
		// ad is always shown.
		server = new AdServer(60000, 0, 24, new String[] {"Title", "Body", "http://ad.example/1"});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Sets up the SDK as an app does and waits until the server has the device. */
	private Map<String, String> start(Quavetia quavetia) throws Exception {
		quavetia.startQuavetia();
		// Registration arrives over HTTP on the server's thread and is queued only after the
		// answer is written, so this waits up to ten seconds for it.
		Map<String, String> registration = server.registrations.poll(10, SECONDS);
		assertTrue(registration != null);
		return registration;
	}

	/** Fires the next alarm, runs the service that AlarmReceiver starts and returns the notification shown. */
	private Notification deliver() throws Exception {
		// The alarm is taken off the schedule here, so a later empty schedule shows that Serv
		// added none.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Calling onHandleIntent directly runs the request synchronously on the test thread
		// instead of on the service's worker thread.
		Robolectric.buildService(Serv.class, started).create().get().onHandleIntent(started);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void startRegistersTheDeviceAndSchedulesTheFirstRequest() throws Exception {
		Map<String, String> registration = start(new Quavetia(app, "app7", "Game", 5000));
		assertEquals(StaticData.getDeviceId(app), registration.get("devid"));
		assertEquals("app7", registration.get("appid"));
		assertEquals("" + StaticData.getTZoneDifference(), registration.get("tzone"));
		assertEquals(SystemClock.elapsedRealtime() + 5000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void laterRunsWaitWhatRemainsOfTheIntervalAndTestModeTwoSeconds() throws Exception {
		// Last request 2000 ms ago with a 5000 ms interval leaves about 3000 ms. The range below
		// allows for time passing before scheduling.
		DataStorage.setLastRequestTime(app, Calendar.getInstance().getTimeInMillis() - 2000);
		DataStorage.setRequestInterval(app, 5000);
		start(new Quavetia(app, "app7", "Game", 9000));
		long wait = alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue("waits " + wait, wait <= 3000 && wait > 2000);

		// With test mode on, the expected wait is 2000 ms even though the stored interval and last
		// request time are unchanged.
		start(new Quavetia(app, "app7", "", 0, 9000, true));
		assertEquals(SystemClock.elapsedRealtime() + 2000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void alarmDeliversTheAdAsANotificationAndSchedulesTheNextRequest() throws Exception {
		start(new Quavetia(app, "app7", "Game", 5000));
		Notification notification = deliver();
		assertEquals("Title", shadowOf(notification).getContentTitle());
		assertEquals("Game: Body", shadowOf(notification).getContentText());
		assertEquals("http://ad.example/1", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
		// The next request uses the server's 60000 ms interval, which Serv stored, not the 5000 ms
		// start delay.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(1, server.adRequests.get());
	}

	@Test
	public void disabledNotificationsRequestNothingUntilEnabled() throws Exception {
		start(new Quavetia(app, "app7", "Game", 5000));
		Quavetia.disableNotifications(app);
		assertNull(deliver());
		assertEquals(0, server.adRequests.get());
		// Serv returned before requesting, so nothing was rescheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		Quavetia.enableNotifications(app);
		// Enabling again is expected to register the device anew and restart the alarm chain.
		assertTrue(server.registrations.poll(10, SECONDS) != null);
		assertEquals("Title", shadowOf(deliver()).getContentTitle());
	}

	@Test
	public void answerWithNoAdOrOutsideTheHoursShowsNothing() throws Exception {
		start(new Quavetia(app, "app7", "Game", 5000));
		// With no ads the server answers result 0, but its interval is still stored.
		server.ads = new String[0][];
		assertNull(deliver());
		assertEquals(60000, DataStorage.getRequestInterval(app));

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		server.ads = new String[][] {{"Title", "Body", "http://ad.example/1"}};
		// Even late at night, when these go past 23, the current hour stays below startTime, so
		// the window never contains it.
		server.startTime = hour + 2;
		server.endTime = hour + 3;
		assertNull(deliver());
		assertEquals(2, server.adRequests.get());
	}

	@Test
	public void noAnswerShowsNothingAndCountsAnError() throws Exception {
		start(new Quavetia(app, "app7", "Game", 5000));
		server.stop();
		// The stopped server makes the request throw, which Serv counts as one error.
		assertNull(deliver());
		assertEquals(1, DataStorage.getErrorCounter(app));
		// With no answer to replace it, the stored 5000 ms interval schedules the retry.
		assertEquals(SystemClock.elapsedRealtime() + 5000, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void parseResponseKeepsDefaultsForMissingOptionalTags() {
		// Missing reqinterval and endtime parse as 0. Serv then keeps its old interval, and treats
		// any hour as inside the window.
		AdResponse ad = new HTTPClient().parseResponse("<result>1</result><code>0</code><title>T</title>");
		assertEquals(1, ad.result);
		assertEquals("T", ad.title);
		assertEquals(0, ad.requestInterval);
		assertEquals(0, ad.endTime);
	}
}
