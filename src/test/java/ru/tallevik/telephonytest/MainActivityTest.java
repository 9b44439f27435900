/*
 * Robolectric tests of the main activity against a DeviceStub on loopback that Devices starts
 * before each test, with the preferences pointing at it, and that is stopped after each test. The
 * tests cover the launcher start and the settings menu, switching cameras from the long-press
 * menu, keeping one frame loop across a pause, pulsing output 1 with the door button, the dialog
 * shown after a refused permission, importing the video server's cameras through the cameras
 * dialog, and fetching frames through the proxy. Frames are told apart by bitmap width, since each
 * camera's frame from the stub has a width of its own.
 */
package ru.tallevik.telephonytest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A new server is made in each setUp and stopped in tearDown, on a port the system picks,
	 * since Devices passes port 0.
	 */
	private DeviceStub stub;

	@Before
	public void setUp() throws IOException {
		stub = Devices.start();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void launcherShowsVideoAndDoorButtonAndSettingsOpenPreferences() {
		// The launch intent from the package manager makes the test start whichever activity is
		// declared as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ImageView video = activity.findViewById(R.id.video_main);
		// Waits until the shown bitmap is 64 pixels wide, the width of camera 0, which is Gate,
		// the first entry of cams_list.
		Devices.waitFor(() -> Devices.frameWidth(video) == DeviceStub.frameWidth(0));
		assertEquals(activity.getString(R.string.open_door), ((Button) activity.findViewById(R.id.btn)).getText().toString());

		// The settings item must start an activity, and that intent builds Preferences, whose
		// screen must hold every key listed below.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent next = shadowOf(activity).getNextStartedActivity();
		Preferences prefs = Robolectric.buildActivity(Preferences.class, next).setup().get();
		for (String key : new String[] {"cams_list", "nums_list", "live_video_list", "blazer_addr", "blazer_port",
				"blazer_user", "blazer_pw", "use_proxy", "proxy_addr", "proxy_port", "proxy_user", "proxy_pw"}) {
			assertNotNull(key, prefs.findPreference(key));
		}
	}

	@Test
	public void contextMenuSwitchesTheCamera() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView video = activity.findViewById(R.id.video_main);
		Devices.waitFor(() -> Devices.frameWidth(video) == DeviceStub.frameWidth(0));

		// The long click opens a menu of the two configured cameras, Gate and Yard; picking item 1
		// must bring Yard's frames, which are 64 + 16 = 80 pixels wide.
		video.performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		assertEquals(2, items.getAdapter().getCount());
		assertEquals("Yard", items.getAdapter().getItem(1).toString());
		items.performItemClick(null, 1, 1);
		Devices.waitFor(() -> Devices.frameWidth(video) == DeviceStub.frameWidth(1));
	}

	@Test
	public void aPauseAndResumeWithAFrameInFlightLeaveOneFrameLoop() {
		// Exactly one frame task started after the resume means a single frame loop remains after
		// the paused task's result.
		assertEquals(1, Devices.frameTasksAfterAPauseInFlight(Robolectric.buildActivity(MainActivity.class)));
	}

	@Test
	public void doorButtonSetsOutputOneThenClearsIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The stub records each change of output 1, so a click must give two changes, to 1 and
		// then back to 0.
		activity.findViewById(R.id.btn).performClick();
		Devices.waitFor(() -> stub.out1Changes.size() == 2);
		assertEquals(Arrays.asList(1, 0), stub.out1Changes);
	}

	@Test
	public void refusedPhoneStateShowsAttentionWhoseButtonCloses() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Setup must request the PERMISSIONS set. One DENIED result must show the no_continuation
		// message, and its positive button must finish the activity once the looper has run.
		assertArrayEquals(MainActivity.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSIONS, MainActivity.PERMISSIONS,
				new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_continuation), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoServerCamerasBecomeCamerasWhoseFramesShow() {
		// With cams_list empty, the cameras must come from the video server's /enum/all listing.
		// The stub lists Gate, Yard and Attic!, and Attic! has no signal, so two cameras are
		// expected.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cams_list", "[]").commit();
		Devices.restartApp();
		BusinessLogic bl = App.getInstance().getBusinessLogic();
		Robolectric.buildActivity(MainActivity.class).setup();
		Devices.waitFor(() -> bl.getLiveVideoCams().size() == 2);

		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// Item 0 of the settings list opens the cameras dialog; clicking goalcity_btn and then OK
		// must store the video server cameras as the cameras.
		prefs.getListView().performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ((CamListPreference) prefs.findPreference("cams_list")).getDialog();
		dialog.findViewById(R.id.goalcity_btn).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gate@Door.Stub", bl.getCams().get(0).getName());
		assertEquals("Yard@Door.Stub", bl.getCams().get(1).getName());

		// A new activity must then show camera 0's 64-pixel frame, fetched from the imported URL.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView video = activity.findViewById(R.id.video_main);
		Devices.waitFor(() -> Devices.frameWidth(video) == DeviceStub.frameWidth(0));
	}

	@Test
	public void framesOfAnUnresolvableHostComeThroughTheProxy() {
		// Both activities are started once while proxy_port is empty, and these starts must
		// complete before the real proxy settings are stored.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("proxy_port", "").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(OverlayActivity.class).setup();
		// camera.invalid cannot be resolved, because .invalid is a reserved domain. The frame can
		// only come through the proxy at the stub, which answers absolute-form requests after
		// checking Proxy-Authorization.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("cams_list", "[{\"name\":\"Far\",\"url\":\"http://camera.invalid/cam1/video?jpeg\","
						+ "\"user\":\"" + Devices.USER + "\",\"pw\":\"" + Devices.PW + "\"}]")
				.putBoolean("use_proxy", true).putString("proxy_addr", "127.0.0.1").putString("proxy_port", "" + stub.port())
				.putString("proxy_user", Devices.USER).putString("proxy_pw", Devices.PW).commit();
		Devices.restartApp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView video = activity.findViewById(R.id.video_main);
		// Width 80 is cam1's frame, the path named in the proxied URL.
		Devices.waitFor(() -> Devices.frameWidth(video) == DeviceStub.frameWidth(1));
	}
}
