package ru.tallevik.telephonytest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.DeviceStub;

/** Starts the device stand-in on loopback, points the settings at it and starts the app's logic anew. */
final class Devices {
	static final String USER = "operator";
	static final String PW = "secret";

	static DeviceStub start() throws IOException {
		DeviceStub stub = new DeviceStub(0, USER, PW, "Gate", "Yard", "Attic!");
		String login = "\"user\":\"" + USER + "\",\"pw\":\"" + PW + "\"";
		String url = "http://127.0.0.1:" + stub.port() + "/cam";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("cams_list", "[{\"name\":\"Gate\",\"url\":\"" + url + "0/video?jpeg\"," + login + "},"
						+ "{\"name\":\"Yard\",\"url\":\"" + url + "1/video?jpeg\"," + login + "}]")
				.putString("nums_list", "[{\"number\":\"+7100\",\"camera\":\"Yard\"}]")
				.putString("live_video_list", "[{\"host\":\"127.0.0.1\",\"port\":" + stub.port() + "," + login + "}]")
				.putString("blazer_addr", "127.0.0.1").putString("blazer_port", "" + stub.port())
				.putString("blazer_user", USER).putString("blazer_pw", PW)
				.commit();
		restartApp();
		return stub;
	}

	/** App.onCreate again, so that BusinessLogic loads the settings as at a start. */
	static void restartApp() {
		RuntimeEnvironment.getApplication().onCreate();
		MainActivity.bLiveVideoCamsDownloading = false;
	}

	/** Runs the main looper, its clock in step, until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Sets the activity up with the frame tasks held back, runs the first one, pauses and resumes
	 * before its result comes, and gives the number of frame tasks that are then started.
	 */
	static int frameTasksAfterAPauseInFlight(ActivityController<?> controller) {
		List<Runnable> tasks = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		controller.setup();
		tasks.remove(0).run();
		tasks.clear();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return tasks.size();
	}

	static int frameWidth(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}
}
