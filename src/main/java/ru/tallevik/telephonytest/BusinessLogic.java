/*
 * Holds the app's data in memory: user cameras, phone numbers paired with camera names, video
 * servers and cameras found on a server. The constructor loads the first three lists from default
 * SharedPreferences as JSON strings and adds a default server when none are stored. The
 * AsJSONstring methods produce strings in the same format for saving. parseLiveVideoCamXml turns a
 * server's camera XML into LiveVideoCamInfo entries, and DomofonCommandTask sends one
 * authenticated GET in the background.
 */
package ru.tallevik.telephonytest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Бизнес-логика приложения.
 **/
public class BusinessLogic {
	/**
	 * Credentials for every DomofonCommandTask request; the task reads them when it runs, so they
	 * must be set before it is executed.
	 */
	public static String blazer_user;
	public static String blazer_pw;
	/** Внутренний класс для хранения параметров телефонного номера **/
	public class PhoneNumber {
		/**
		 * The camera value is a camera name, saved under the JSON key camera.
		 */
		private String number;
		private String camera_name;
		
		/**
		 * Конструктор параметров телефонного номера
		 * @param number Телефонный номер
		 * @param cameraName Имя камеры
		 **/
		public PhoneNumber(String number, String cameraName) {
			this.number = number;
			this.camera_name = cameraName;
		}
		/**
		 * Конструктор параметров телефонного номера
		 * @param jsonObject JSON-представление номера
		 **/
		public PhoneNumber(JSONObject jsonObject) throws JSONException {
			// getString throws when either key is missing, which ends getNumbersFromJSONstring at
			// this entry.
			this.number = jsonObject.getString("number");
			this.camera_name = jsonObject.getString("camera");
		}
		public void setNumber(String number) {
			this.number = number;
		}
		public String getNumber() {
			return number;
		}

		public void setCamera(String cameraName) {
			this.camera_name = cameraName;
		}
		public String getCamera() {
			return camera_name;
		}
		
		/**
		 * Преобразование полей в JSON
		 * @return JSON-представление параметров номера
		 **/
		public JSONObject toJSON() {
			// Returns null instead of throwing; the list serializers drop null results, so a
			// failing entry is left out of the saved string.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("number", number);
				jsonObject.put("camera", camera_name);
			} catch (JSONException e) {
				jsonObject = null;
			}
			return jsonObject;
		}
	}

	/** Внутренний класс для хранения параметров камеры **/
	public class Camera {
		private String name;
		private String url;
		private String user;
		private String pw;
		
		/**
		 * Конструктор параметров камеры
		 * @param name Имя камеры
		 * @param url URL для получения кадра с камеры
		 * @param user Имя пользователя для аутентификации на камере
		 * @param pw Пароль для аутентификации на камере
		 **/
		public Camera(String name, String url, String user, String pw) {
			this.name = name;
			this.url = url;
			this.user = user;
			this.pw = pw;
		}

		/**
		 * Конструктор параметров камеры
		 * @param jsonObject JSON-представление камеры
		 **/
		public Camera(JSONObject jsonObject) throws JSONException {
			// All four keys are required; a missing one throws and ends getCamsFromJSONstring,
			// keeping only the cameras read before it.
			this.name = jsonObject.getString("name");
			this.url = jsonObject.getString("url");
			this.user = jsonObject.getString("user");
			this.pw = jsonObject.getString("pw");
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getUser() {
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getPw() {
			return pw;
		}
		public void setPw(String pw) {
			this.pw = pw;
		}

		/**
		 * Writes the same keys the JSON constructor reads, so a saved camera loads back with the
		 * same values.
		 */
		public JSONObject toJSON() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("name", name);
				jsonObject.put("user", user);
				jsonObject.put("pw", pw);
				jsonObject.put("url", url);
			} catch (JSONException e) {
				jsonObject = null;
			}
			return jsonObject;
		}
	}
	
	/** Внутренний класс для хранения параметров камеры на видеосервере **/
	public class LiveVideoCamInfo {
		private String host; /** имя или ip-адрес "серверного ящика" **/
		private String moniker; /** полное имя камеры **/
		private String moniker_hash; /** хэш моникера, используется в URL кадра **/
		private String description; /** Человекочитаемое имя камеры вида Антресоль@Терраса.Вышка **/
		public LiveVideoCamInfo(String host, String moniker, String moniker_hash, String description) {
			this.host = host;
			this.moniker = moniker;
			this.moniker_hash = moniker_hash;
			this.description = description;
		}
		public String getHost() { return host; }
		public String getMoniker() { return moniker; } 
		public String getMonikerHash() { return moniker_hash; } 
		public String getDescription() { return description; }
		public String getUrl() { return "http://" + host + "/" + moniker_hash + "/video?jpeg"; }
		@Override
		public boolean equals(Object obj) {
			// Two entries are equal when their descriptions match; host, moniker and hash are not
			// compared.
			if (!(obj instanceof LiveVideoCamInfo)) {
				return false;
			}

			LiveVideoCamInfo other = (LiveVideoCamInfo) obj;
			return other.getDescription().equals(this.getDescription());
		}		
	}
	
	/** Внутренний класс для хранения информации о "серверном ящике" **/
	public class LiveVideoServerInfo {
		private String host; // Имя или ip-адрес сервера
		private int port; // По умолчанию 80
		private String user;
		private String pw;
		public LiveVideoServerInfo(String host, int port, String user, String pw) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.pw = pw;
		}
		public String getHost() { return host; }
		public int getPort() { return port; }
		public String getUser() { return this.user; }
		public String getPw() { return this.pw; }
		public JSONObject toJSON() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("host", host);
				jsonObject.put("port", port);
				jsonObject.put("user", user);
				jsonObject.put("pw", pw);
			} catch (JSONException e) {
				jsonObject = null;
			}
			return jsonObject;
		}
		
		public String toString() {
			return host + ":" + Integer.toString(port);
		}
		public String toPrefString() {
			// Same address text followed by " - " and the user name.
			return host + ":" + Integer.toString(port) + " - " + user;
		}
	}

	/**
	 * Replaced in the constructor by the list loaded from settings.
	 */
	private ArrayList<Camera> m_cams = new ArrayList<Camera>();
	public ArrayList<Camera> getCams() { return m_cams; }
	/**
	 * Adopts the caller's list as the held one. The old list is cleared first unless it is the
	 * same object, so any other reference to it sees an empty list afterwards; the other update
	 * methods follow the same rule.
	 */
	public void updateCams(ArrayList<Camera> list) {
		if (m_cams != list) m_cams.clear();
		m_cams = list;
	}
	
	/**
	 * Serializes the held cameras into a JSON array string in the format getCamsFromJSONstring
	 * reads; entries whose toJSON returned null are dropped.
	 */
	String getCamsAsJSONstring() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < m_cams.size(); i++) {
			JSONObject jobj = m_cams.get(i).toJSON();
			if (jobj != null)  {
				jsonArray.put(jobj);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Parses a stored JSON array into new Camera objects. Any JSONException ends parsing quietly:
	 * an empty or invalid string gives an empty list, and a bad entry keeps only the cameras
	 * before it.
	 */
	ArrayList<Camera> getCamsFromJSONstring(String jstr) {
		ArrayList<Camera> cams = new ArrayList<Camera>();
		try {
			JSONArray jsonArray = new JSONArray(jstr);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i); 
				Camera cam = new Camera(jobj);
				cams.add(cam);
			}
		} catch (JSONException e) {
		}
		return cams;
	}
	
	/**
	 * Set by the constructor; updateNumbers and getNumbersAsJSONstring call methods on it, so they
	 * rely on it being non-null.
	 */
	private ArrayList<PhoneNumber> m_numbers;
	public ArrayList<PhoneNumber> getNumbers() { return m_numbers; }

	public void updateNumbers(ArrayList<PhoneNumber> list) {
		if (m_numbers != list) m_numbers.clear();
		m_numbers = list;
	}
	
	/**
	 * Serializes the phone numbers under the same rules as getCamsAsJSONstring.
	 */
	String getNumbersAsJSONstring() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < m_numbers.size(); i++) {
			JSONObject jobj = m_numbers.get(i).toJSON();
			if (jobj != null)  {
				jsonArray.put(jobj);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * A missing number or camera key ends parsing and keeps the entries read so far; an empty or
	 * invalid string gives an empty list.
	 */
	ArrayList<PhoneNumber> getNumbersFromJSONstring(String jstr) {
		ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		try {
			JSONArray jsonArray = new JSONArray(jstr);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i); 
				PhoneNumber number = new PhoneNumber(jobj);
				numbers.add(number);
			}
		} catch (JSONException e) {
		}
		return numbers;
	}
	
	/** Список видеосерверов **/
	private ArrayList<LiveVideoServerInfo> liveVideoServers;
	public ArrayList<LiveVideoServerInfo> getLiveVideoServers() { return liveVideoServers; }
	public void updateLiveVideoServers(ArrayList<LiveVideoServerInfo> list) {
		if (liveVideoServers != list) liveVideoServers.clear();
		liveVideoServers = list;
	}
	/**
	 * Returns null when a key is missing or port is not a number, so the caller skips just that
	 * entry instead of stopping the whole list as the camera and number parsers do.
	 */
	private LiveVideoServerInfo createLiveVideoServerInfoFromJSON(JSONObject jsonObject) {
		LiveVideoServerInfo info = null;
		try {
			String jhost = jsonObject.getString("host");
			int jport = jsonObject.getInt("port");
			String juser = jsonObject.getString("user");
			String jpw = jsonObject.getString("pw");
			
			info = new LiveVideoServerInfo(jhost, jport, juser, jpw);
		} catch (JSONException e) {
		}
		return info;
	}
	/**
	 * Writes each server with host, port, user and pw, the keys createLiveVideoServerInfoFromJSON
	 * reads back.
	 */
	String getLiveVideoServersAsJSONstring() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < liveVideoServers.size(); i++) {
			JSONObject jobj = liveVideoServers.get(i).toJSON();
			if (jobj != null)  {
				jsonArray.put(jobj);
			}
		}
		return jsonArray.toString();
	}
	/**
	 * A bad server entry is skipped and later entries are still read; only an invalid array or a
	 * non-object element stops parsing.
	 */
	ArrayList<LiveVideoServerInfo> getLiveVideoServersFromJSONstring(String jstr) {
		ArrayList<LiveVideoServerInfo> servers = new ArrayList<LiveVideoServerInfo>();
		try {
			JSONArray jsonArray = new JSONArray(jstr);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i); 
				LiveVideoServerInfo lvsi = createLiveVideoServerInfoFromJSON(jobj);
				if (lvsi != null) {
					servers.add(lvsi);
				}
			}
		} catch (JSONException e) {
		}
		return servers;
	}

	/** Список камер на текущем видеосервере **/
	private ArrayList<LiveVideoCamInfo> liveVideoCams;
	/**
	 * Starts empty in the constructor and is filled only through updateLiveVideoCams.
	 */
	public ArrayList<LiveVideoCamInfo> getLiveVideoCams() { return liveVideoCams; }
	public void updateLiveVideoCams(ArrayList<LiveVideoCamInfo> list) {
		if (liveVideoCams != list) liveVideoCams.clear();
		liveVideoCams = list;
	}
	/**
	 * Парсит XML со списком камер с сервера.
	 * @param xml Поток XML
	 * @param host Имя или ip-адрес сервера
	 * @return Список камер с видеосигналом
	 **/
	public ArrayList<LiveVideoCamInfo> parseLiveVideoCamXml(InputStream xml, String host) 
	{
		// Hold the current server's clsid and description and the current child's description;
		// each grandchild read later is labelled with the values of the nearest preceding server
		// and child.
		String strClsid = "", strServer = "", strChild = "";
		ArrayList<LiveVideoCamInfo> cams = new ArrayList<LiveVideoCamInfo>();
		try 
		{
			// A new pull parser on each call, reading the stream as UTF-8.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(xml, "UTF-8");
			int event = xpp.getEventType();
			while(event != XmlPullParser.END_DOCUMENT)
			{
				// getName is null for text and other non-tag events, hence the null check below.
				String tagname = xpp.getName();
				switch(event)
				{
				    case XmlPullParser.START_TAG:
				    	if (tagname != null) 
				    	{
				    		if (tagname.equals("server")) 
				    		{
				    			// skipToTag stops on the named tag, then nextText returns its text
				    			// and leaves the parser on the matching end tag, so clsid must
				    			// come before description inside a server.
				    			skipToTag(xpp, "clsid"); strClsid = xpp.nextText();
				    			skipToTag(xpp, "description"); strServer = xpp.nextText();
				    		}
				    		else if (tagname.equals("child")) 
				    		{
				    			skipToTag(xpp, "description"); strChild = xpp.nextText();
				    		}
				    		else if (tagname.equals("grandchild")) 
				    		{
				    			// A grandchild is read as description, moniker, moniker_hash and
				    			// type in that order; videosignal is read only when type is video.
				    			skipToTag(xpp, "description"); String strGrandChild = xpp.nextText();
				    			skipToTag(xpp, "moniker"); String strMoniker = xpp.nextText();
				    			skipToTag(xpp, "moniker_hash"); String strMonikerHash = xpp.nextText();
				    			skipToTag(xpp, "type"); String strType = xpp.nextText();
				    			if (strType.equals("video")) 
				    			{
				    				skipToTag(xpp,  "videosignal"); String strVideoSignal = xpp.nextText();
				    				// Adds the camera only when it has a live signal and its
				    				// server's clsid differs from the fixed excluded value.
				    				if (strVideoSignal.equals("true") && !strClsid.equals("{0B3EF755-295D-11D8-823E-0008C7B3416D}")) 
				    				{
				    					String strDescription = strGrandChild + "@" + strChild + "." + strServer;
				    					LiveVideoCamInfo lvci = new LiveVideoCamInfo(host, strMoniker, strMonikerHash, strDescription);
				    					cams.add(lvci);
				    				}
								}
							}
						}
				    	// Steps on from wherever the reads above left the parser, which may
				    	// already be past this start tag.
				    	event = xpp.next();
				    	break;
				    default:
				    	event = xpp.next();
				    	break;
				}
			}
		} catch (XmlPullParserException e) {
			// Parse and read errors are printed, and the cameras collected before the error are
			// still returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cams;
	}

    /**
     * Advances until the current event's name equals tagName or the document ends; if the parser
     * already sits on that tag it does not move.
     */
    private void skipToTag(XmlPullParser xpp, String tagName) throws XmlPullParserException, IOException {
        int event = xpp.getEventType();
        while (event != XmlPullParser.END_DOCUMENT && !tagName.equals(xpp.getName())) { event = xpp.next(); }
	}

	/**
	 * В конструкторе загружаем сохранённые данные
	 **/
	public BusinessLogic() {
		// Relies on App.onCreate setting the singleton before it constructs this object.
		Context context = App.getInstance().getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		/** Камеры **/
		String sjson = settings.getString("cams_list", "");
		// A missing key defaults to an empty string, which the parsers turn into an empty list.
		m_cams = getCamsFromJSONstring(sjson);
		/** Номера **/
		sjson = settings.getString("nums_list", "");
		m_numbers = getNumbersFromJSONstring(sjson);
		liveVideoServers = new ArrayList<LiveVideoServerInfo>();
		// Live cameras start empty on each launch; they are not loaded from settings.
		liveVideoCams = new ArrayList<LiveVideoCamInfo>();
		/** Видеосерверы **/
		sjson = settings.getString("live_video_list", "");
		liveVideoServers = getLiveVideoServersFromJSONstring(sjson);
		/** Если серверов нет, добавляем сервер по умолчанию **/
		if (liveVideoServers.size() == 0) {
			// Added only in memory and not written back here, so it is added again on each launch
			// until a server list is stored.
			LiveVideoServerInfo lvsi = new LiveVideoServerInfo("m.camserver.example", 80, "1", "1");
			liveVideoServers.add(lvsi);
		}
	}
	
	
     /**
      * Sends one GET to the given URL in the background and returns nothing; a call with any
      * number of URLs other than one does nothing.
      */
     public static class DomofonCommandTask extends AsyncTask<String, Void, Void> 
     {
         @Override
         protected Void doInBackground(String... urls) 
         {
        	 if (urls.length == 1) {
        		 AbstractHttpClient httpClient = new DefaultHttpClient();
        		 HttpParams httpParams = httpClient.getParams();
        		 // Ten-second limits both for connecting and for waiting on data.
        		 HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        		 HttpConnectionParams.setSoTimeout(httpParams, 10000);
        		 UsernamePasswordCredentials creds = new UsernamePasswordCredentials(blazer_user, blazer_pw);
        		 // The credentials go both to the client's provider for any host and realm and
        		 // into a Basic header set below, so the first request already carries them.
        		 httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
        		 String enc = blazer_user + ":" + blazer_pw;
        		 String encoding = "";
				try {
					// user:pw is turned into windows-1251 bytes before Base64; if that charset
					// were unavailable, the header would be "Basic " with an empty value.
					encoding = Base64.encodeToString(enc.getBytes("windows-1251"), Base64.NO_WRAP);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
        		 HttpGet request = null;
        		 try {
        			 request = new HttpGet(urls[0]);
        			 request.setHeader("Authorization", "Basic " + encoding);
        			 HttpResponse response = httpClient.execute(request);
        			 // The status code is read and discarded; it does not affect the task's
        			 // result.
        			 response.getStatusLine().getStatusCode();
                 } catch (Exception e) 
                 {
                 	// ошибка запроса игнорируется, запрос прерывается ниже
                 } finally {
                	// Abort runs whether execute succeeded or threw, and the connection manager is
                	// shut down after it.
                	if (null != request) request.abort();
                 }
                 httpClient.getConnectionManager().shutdown();
        	 }
        	 return null;
         }

     }
 
}
