/*
 * Robolectric tests that broadcast phone state changes to the application, run the main looper and
 * check which activity is started next, with DeviceStub serving the frames and the door output.
 * Ringing from a listed number opens the overlay on that number's camera. Off-hook opens the main
 * activity with a phone_camera extra and posts an ongoing notification with id 999, and idle
 * finishes both activities and clears the notifications. An unlisted number, or no stored numbers,
 * starts nothing, and a number whose camera is missing falls back to the first camera.
 */
package ru.tallevik.telephonytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.DeviceStub;

/** Incoming calls, through the receiver that the manifest registers, and the overlay that they open. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateChangedReceiverTest {
	private DeviceStub stub;
	private Application app;
	/**
	 * Shadow of the system notification manager, read to fetch notification 999 and to count what
	 * is left.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws IOException {
		stub = Devices.start();
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/**
	 * Sends the broadcast and idles the looper so the receiver runs, then returns the next
	 * activity the application started, or null when none was started.
	 */
	private Intent call(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void ringingOpensOverlayOffhookMainAndNotificationIdleClosesBoth() {
		// nums_list maps +7100 to Yard, so the overlay must show the gsm text followed by the
		// number, and camera 1's 80-pixel frame.
		Intent ringing = call(TelephonyManager.EXTRA_STATE_RINGING, "+7100");
		assertEquals(OverlayActivity.class.getName(), ringing.getComponent().getClassName());
		OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class, ringing).setup().get();
		assertEquals(app.getString(R.string.gsm) + "+7100", ((TextView) overlay.findViewById(R.id.textView)).getText().toString());
		ImageView video = overlay.findViewById(R.id.video_overlay);
		Devices.waitFor(() -> Devices.frameWidth(video) == DeviceStub.frameWidth(1));

		// The off-hook broadcast carries no number, yet the main activity must still receive Yard,
		// the camera of the ringing number.
		Intent offhook = call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals(MainActivity.class.getName(), offhook.getComponent().getClassName());
		assertEquals("Yard", offhook.getStringExtra("phone_camera"));
		Notification posted = notifications.getNotification(999);
		assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, offhook).setup().get();
		ImageView mainVideo = main.findViewById(R.id.video_main);
		Devices.waitFor(() -> Devices.frameWidth(mainVideo) == DeviceStub.frameWidth(1));

		// Idle must finish both activities and remove the notification.
		call(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(overlay.isFinishing());
		assertTrue(main.isFinishing());
		assertEquals(0, notifications.size());
	}

	@Test
	public void overlayPausedAndResumedWithAFrameInFlightKeepsOneFrameLoop() {
		assertEquals(1, Devices.frameTasksAfterAPauseInFlight(Robolectric.buildActivity(OverlayActivity.class)));
	}

	@Test
	public void unlistedNumberOrNoNumbersStartNothing() {
		// +7999 is not in nums_list, so neither ringing nor the off-hook after it starts anything.
		// After nums_list is removed and the app restarted, even +7100 starts nothing, and no
		// notification is posted.
		assertNull(call(TelephonyManager.EXTRA_STATE_RINGING, "+7999"));
		assertNull(call(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("nums_list").commit();
		Devices.restartApp();
		assertNull(call(TelephonyManager.EXTRA_STATE_RINGING, "+7100"));
		assertEquals(0, notifications.size());
	}

	@Test
	public void overlayShowsTheFirstCameraForAMissingOneItsDoorButtonPulsesOutputOneAndATapCloses() {
		// Gone names no configured camera, so the overlay must fall back to camera 0, Gate, which
		// is 64 pixels wide.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("nums_list", "[{\"number\":\"+7300\",\"camera\":\"Gone\"}]").commit();
		Devices.restartApp();
		OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class, call(TelephonyManager.EXTRA_STATE_RINGING, "+7300"))
				.setup().get();
		ImageView video = overlay.findViewById(R.id.video_overlay);
		Devices.waitFor(() -> Devices.frameWidth(video) == DeviceStub.frameWidth(0));
		// The door button must switch output 1 to 1 and then back to 0, and a tap on the video
		// must finish the overlay.
		overlay.findViewById(R.id.btn).performClick();
		Devices.waitFor(() -> stub.out1Changes.size() == 2);
		assertEquals(Arrays.asList(1, 0), stub.out1Changes);
		video.performClick();
		assertTrue(overlay.isFinishing());
	}
}
