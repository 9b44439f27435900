package ru.tallevik.telephonytest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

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

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static int frameWidth(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}
}
