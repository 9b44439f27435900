/*
 * Robolectric tests of the BusinessLogic that App holds. They check which lists it loads from the
 * default shared preferences at application start, that each update method keeps its entries when
 * passed the list it already holds, and which cameras the video server enumeration parser keeps.
 * Stored lists are JSON arrays under cams_list, nums_list and live_video_list, and calling the
 * application's onCreate again makes App load them anew.
 */
package ru.tallevik.telephonytest;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessLogicTest {

	@Test
	public void startLoadsTheStoredListsAndADefaultServerWhenThereIsNone() {
		// With nothing stored there are no cameras and exactly one video server, on port 80.
		BusinessLogic bl = App.getInstance().getBusinessLogic();
		assertEquals(0, bl.getCams().size());
		assertEquals(1, bl.getLiveVideoServers().size());
		assertEquals(80, bl.getLiveVideoServers().get(0).getPort());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("cams_list", "[{\"name\":\"Gate\",\"url\":\"http://127.0.0.1/g\",\"user\":\"u\",\"pw\":\"p\"}]")
				.putString("nums_list", "[{\"number\":\"+7100\",\"camera\":\"Gate\"}]")
				.putString("live_video_list", "[{\"host\":\"127.0.0.1\",\"port\":3107,\"user\":\"u\",\"pw\":\"p\"}]")
				.commit();
		// Runs the application start again after the commit, so App builds its logic from these
		// values; bl is fetched again on the next line to read the logic App now holds.
		RuntimeEnvironment.getApplication().onCreate();
		bl = App.getInstance().getBusinessLogic();
		assertEquals("http://127.0.0.1/g", bl.getCams().get(0).getUrl());
		assertEquals("Gate", bl.getNumbers().get(0).getCamera());
		assertEquals("127.0.0.1:3107 - u", bl.getLiveVideoServers().get(0).toPrefString());
	}

	@Test
	public void updatingAListWithTheListItHoldsKeepsTheEntries() {
		BusinessLogic bl = App.getInstance().getBusinessLogic();
		// bl.new builds each inner-class entry bound to this BusinessLogic instance.
		bl.getCams().add(bl.new Camera("Gate", "http://127.0.0.1/g", "u", "p"));
		bl.getNumbers().add(bl.new PhoneNumber("+7100", "Gate"));
		bl.getLiveVideoCams().add(bl.new LiveVideoCamInfo("127.0.0.1:3107", "m", "h", "Gate@Yard.Home"));
		// Each list is passed back to its own update method. The four sizes stay at one only if an
		// update that reads from the very list it replaces keeps that list's entries; the server
		// list holds the one default from the start.
		bl.updateCams(bl.getCams());
		bl.updateNumbers(bl.getNumbers());
		bl.updateLiveVideoServers(bl.getLiveVideoServers());
		bl.updateLiveVideoCams(bl.getLiveVideoCams());
		assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(bl.getCams().size(), bl.getNumbers().size(),
				bl.getLiveVideoServers().size(), bl.getLiveVideoCams().size()));
	}

	/**
	 * Builds one grandchild element the way the enumeration XML lists a camera, with the moniker
	 * hash written as h followed by the name.
	 */
	private static String camera(String name, String type, boolean signal) {
		return "<grandchild><description>" + name + "</description><moniker>m-" + name + "</moniker><moniker_hash>h" + name
				+ "</moniker_hash><type>" + type + "</type><videosignal>" + signal + "</videosignal></grandchild>";
	}

	@Test
	public void parserKeepsVideoCamerasWithASignalOutsideTheExcludedClsid() {
		// Of four cameras, Dark has no signal, Mic is audio and Lamp sits under the server with
		// the excluded clsid, so only Gate is kept.
		String xml = "<enum><server><clsid>{1}</clsid><description>Home</description><child><description>Yard</description>"
				+ camera("Gate", "video", true) + camera("Dark", "video", false) + camera("Mic", "audio", true)
				+ "</child></server><server><clsid>{0B3EF755-295D-11D8-823E-0008C7B3416D}</clsid><description>Old</description>"
				+ "<child><description>Hall</description>" + camera("Lamp", "video", true) + "</child></server></enum>";
		ArrayList<BusinessLogic.LiveVideoCamInfo> cams = App.getInstance().getBusinessLogic()
				.parseLiveVideoCamXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "127.0.0.1:3107");
		assertEquals(1, cams.size());
		assertEquals("Gate@Yard.Home", cams.get(0).getDescription());
		// The URL is built from the host:port passed in, the moniker hash hGate and /video?jpeg.
		assertEquals("http://127.0.0.1:3107/hGate/video?jpeg", cams.get(0).getUrl());
	}
}
