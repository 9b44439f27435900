/*
 * Robolectric tests that open each list dialog from the settings screen by clicking its position
 * in the preference list. They edit the list through add, delete and long click, then check what
 * OK stores in shared preferences and in BusinessLogic, and that Cancel stores nothing.
 * Devices.start stores two cameras, one number and one video server, so the lists start with those
 * counts.
 */
package ru.tallevik.telephonytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DeviceStub;

/** The list dialogs, opened from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private DeviceStub stub;
	/**
	 * The settings activity, built anew in each setUp after the preferences are stored.
	 */
	private Preferences screen;
	private SharedPreferences settings;

	@Before
	public void setUp() throws IOException {
		stub = Devices.start();
		screen = Robolectric.buildActivity(Preferences.class).setup().get();
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private AlertDialog open(int position, String key) {
		// The position is the item's index in the settings list: 0 is cameras, 1 is numbers and 2
		// is video servers. The click shows the preference's dialog, which getDialog then returns.
		screen.getListView().performItemClick(null, position, position);
		return (AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog();
	}

	/** Clicks add, types the texts into the given fields of the new dialog, and its OK. */
	private AlertDialog add(AlertDialog list, int[] ids, String... texts) {
		list.findViewById(R.id.add_btn).performClick();
		// The entry dialog is the latest one shown, since add opens it over the list dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// texts[i] goes into field ids[i], so texts needs at least as many entries as ids.
		for (int i = 0; i < ids.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
		}
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so the work posted by the button handler runs before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void check(ListView list, int position) {
		// Checks the entry at the position, and only a checked entry enables del_btn.
		list.performItemClick(null, position, position);
	}

	@Test
	public void camerasDialogAddsDeletesMovesToTopStoresAndCancels() throws JSONException {
		AlertDialog dialog = open(0, "cams_list");
		ListView list = dialog.findViewById(R.id.camlist);
		click(add(dialog, new int[] {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4},
				"Porch", "http://127.0.0.1:" + stub.port() + "/cam2/video?jpeg", "u", "p"), AlertDialog.BUTTON_POSITIVE);
		// The stored Gate and Yard plus the new Porch make three.
		assertEquals(3, list.getCount());
		assertFalse(dialog.findViewById(R.id.del_btn).isEnabled());
		check(list, 0);
		assertTrue(dialog.findViewById(R.id.del_btn).isEnabled());
		// Deleting the checked Gate leaves Yard and Porch, and the long click on position 1 moves
		// Porch to the top, so OK stores Porch before Yard, with Porch's password.
		dialog.findViewById(R.id.del_btn).performClick();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		JSONArray stored = new JSONArray(settings.getString("cams_list", ""));
		assertEquals(2, stored.length());
		assertEquals("Porch", stored.getJSONObject(0).getString("name"));
		assertEquals("p", stored.getJSONObject(0).getString("pw"));
		assertEquals("Yard", stored.getJSONObject(1).getString("name"));
		assertEquals("Porch", App.getInstance().getBusinessLogic().getCams().get(0).getName());

		// Adding Shed and then cancelling must leave the stored JSON as it was, and a reopened
		// dialog must show two entries again.
		dialog = open(0, "cams_list");
		click(add(dialog, new int[] {R.id.editText1}, "Shed"), AlertDialog.BUTTON_POSITIVE);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(stored.toString(), settings.getString("cams_list", ""));
		assertEquals(2, ((ListView) open(0, "cams_list").findViewById(R.id.camlist)).getCount());
	}

	@Test
	public void numbersDialogAddsWithACameraDeletesAndStores() throws JSONException {
		AlertDialog dialog = open(1, "nums_list");
		AlertDialog number = add(dialog, new int[] {R.id.editText1}, "+7200");
		Spinner cameras = number.findViewById(R.id.camList);
		// The spinner offers the two configured cameras, so selection 1 is Yard.
		assertEquals(2, cameras.getCount());
		cameras.setSelection(1);
		click(number, AlertDialog.BUTTON_POSITIVE);
		// Checking entry 0, the stored +7100, and deleting it leaves only +7200, stored as the
		// JSON below.
		check(dialog.findViewById(R.id.numlist), 0);
		dialog.findViewById(R.id.del_btn).performClick();
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		assertEquals("[{\"number\":\"+7200\",\"camera\":\"Yard\"}]", settings.getString("nums_list", ""));
		assertEquals("+7200", App.getInstance().getBusinessLogic().getNumbers().get(0).getNumber());
	}

	@Test
	public void videoServersDialogAddsDeletesAndFallsBackToTheDefault() throws JSONException {
		AlertDialog dialog = open(2, "live_video_list");
		AlertDialog server = add(dialog, new int[] {R.id.server_url, R.id.server_user, R.id.server_pw}, "127.0.0.2", "u", "p");
		// A new server dialog fills in port 3107, and the list shows each entry as host:port -
		// user.
		assertEquals("3107", ((EditText) server.findViewById(R.id.server_port)).getText().toString());
		click(server, AlertDialog.BUTTON_POSITIVE);
		ListView list = dialog.findViewById(R.id.urllist);
		assertEquals("127.0.0.2:3107 - u", list.getItemAtPosition(1));
		// An entry with every field empty adds nothing, so the count stays at two.
		click(add(dialog, new int[] {R.id.server_port}, ""), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, list.getCount());
		check(list, 0);
		dialog.findViewById(R.id.del_btn).performClick();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		JSONArray stored = new JSONArray(settings.getString("live_video_list", ""));
		assertEquals(1, stored.length());
		assertEquals(3107, stored.getJSONObject(0).getInt("port"));

		dialog = open(2, "live_video_list");
		// Deleting the last server and clicking OK must store the same JSON that a new
		// BusinessLogic gives for its server list. The key is removed before that instance is
		// built.
		check(dialog.findViewById(R.id.urllist), 0);
		dialog.findViewById(R.id.del_btn).performClick();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		String fallback = settings.getString("live_video_list", "");
		settings.edit().remove("live_video_list").commit();
		assertEquals(new BusinessLogic().getLiveVideoServersAsJSONstring(), fallback);
	}
}
