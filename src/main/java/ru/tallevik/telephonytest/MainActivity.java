/*
 * Shows a live stream from one configured camera by polling single JPEG-style frames over HTTP and
 * placing each one into an ImageView. It also fetches the camera lists of all configured live
 * video servers into BusinessLogic, and pulses a door output over HTTP. Every request goes through
 * one static Apache HttpClient. `onResume` picks the camera, sets credentials and the proxy on
 * that client, and starts a chain of frame tasks that renews itself until `onPause` clears
 * `bPlaying`. A finish broadcast, the permission result and the context menu can finish the
 * activity or switch cameras.
 */
package ru.tallevik.telephonytest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import ru.tallevik.telephonytest.BusinessLogic.Camera;
import ru.tallevik.telephonytest.BusinessLogic.DomofonCommandTask;
import ru.tallevik.telephonytest.BusinessLogic.LiveVideoCamInfo;
import ru.tallevik.telephonytest.BusinessLogic.LiveVideoServerInfo;

public class MainActivity extends Activity {
	
	/**
	 * Fetches one frame in the background; when it finishes it starts the next request, which
	 * gives continuous polling.
	 */
	public class LiveVideoCamTask extends AsyncTask <String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			
			Bitmap bm = null;
			// Expects exactly url, user and password; any other count returns a null frame without
			// a request.
			if (urls.length == 3) {
				String encoding = "";
				try {
					// Builds a Basic header from "user:password" bytes, for example "a:b" becomes
					// "YTpi". If encoding fails, the header is sent with an empty token.
					encoding = Base64.encodeToString((urls[1] + ":" + urls[2]).getBytes("windows-1251"), Base64.NO_WRAP);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				HttpGet request = null;
				try {
					request = new HttpGet(urls[0]);
					request.setHeader("Authorization", "Basic " + encoding);
					HttpResponse response = httpClient.execute(request);

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			        	byte[] data = EntityUtils.toByteArray(response.getEntity());
			        	bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			        }
				} catch (Exception e) {
					// the frame is skipped; the next request follows from onPostExecute
				}
				finally {
					// Aborting in `finally` releases the shared client's connection on every path,
					// including errors.
					if (request != null)
						request.abort();
				}
			}		
			return bm;
		}
		
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				MainActivity.this.cam.setImageBitmap(result);
			}

			// The next frame reads the current fields, so a camera chosen from the context menu
			// takes effect on the following request.
			if (MainActivity.this.bPlaying)
				MainActivity.this.cam_task = new LiveVideoCamTask().execute(MainActivity.this.cam_url, MainActivity.this.cam_user, MainActivity.this.cam_pw);
			
		}
	}
	
	/**
	 * Queries each configured server for its camera list and merges the results in server order;
	 * servers that fail or return a non-200 status add nothing.
	 */
	public class LiveVideoCamsDownloadTask extends AsyncTask <Void, Void, GoalCityObjects> {

		@Override
		protected GoalCityObjects doInBackground(Void... inputUrls) {
			
			GoalCityObjects gsObjs = new GoalCityObjects();
			ArrayList<LiveVideoCamInfo> cams = new ArrayList<LiveVideoCamInfo>();

			final BusinessLogic bl = App.getInstance().getBusinessLogic();
			ArrayList<LiveVideoServerInfo> servers = bl.getLiveVideoServers(); 
			for (int i = 0; i < servers.size(); i++) {
				LiveVideoServerInfo lvs = servers.get(i);
				String host = "http://" + lvs.toString() + "/enum/all";
				String user = lvs.getUser();
				String pw = lvs.getPw();				
				String encoding = "";
				try {
					encoding = Base64.encodeToString((user + ":" + pw).getBytes("windows-1251"), Base64.NO_WRAP);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				HttpGet request = null;
				try {
					request = new HttpGet(host);
					request.setHeader("Accept", "text/xml");
					request.setHeader("Authorization", "Basic " + encoding);
					HttpResponse response = httpClient.execute(request);
					
					final int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) { //ошибка
						continue;
					}

		        	byte[] data = EntityUtils.toByteArray(response.getEntity());
		        	ByteArrayInputStream is = new ByteArrayInputStream(data);

		        	// The server's string form is passed to the parser along with the XML.
		        	ArrayList<LiveVideoCamInfo> camsTmp = bl.parseLiveVideoCamXml(is, lvs.toString());
		        	cams.addAll(camsTmp);
				
				} catch (Exception e) {
					// an unreachable server is skipped
				}
				finally {
					if (request != null)
						request.abort();
				}
			}

			gsObjs.camsInfo =cams;
			return gsObjs;
		}
		
		protected void onPostExecute(GoalCityObjects result) {
			final BusinessLogic bl = App.getInstance().getBusinessLogic();
			// Clears the static guard so a later `onResume` may start another download.
			bLiveVideoCamsDownloading = false;
			bl.updateLiveVideoCams(result.camsInfo);
		}
	}	
	
	public static final int REQUEST_PERMISSIONS = 1;
	/**
	 * Static so that only one camera-list download runs at a time, even across activity instances.
	 */
	public static boolean bLiveVideoCamsDownloading = false;
	public static final String[] PERMISSIONS = new String[] {
		Manifest.permission.READ_PHONE_STATE
	};

	private BroadcastReceiver broadcast_reciever;

	/**
	 * One client is shared by all tasks and activities, so credentials and proxy settings set in
	 * `onResume` apply to every request, the server downloads included.
	 */
	private static final AbstractHttpClient httpClient = new DefaultHttpClient();
	private ImageView cam;
	private String cam_url;
	private String cam_user;
	private String cam_pw;
	private String cam_name;
	private boolean bPlaying;
	private AsyncTask<String, Void, Bitmap> cam_task;
	
	public static AbstractHttpClient getHttpClient() {
		return httpClient;
	}
	
	/**
	 * Carries the merged camera list from the background thread to `onPostExecute`.
	 */
	private class GoalCityObjects {
        public ArrayList<LiveVideoCamInfo> camsInfo;
      }	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        broadcast_reciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any component that sends the "finish_activity" broadcast closes this screen; the
                // receiver is removed in `onDestroy`.
                if (action.equals("finish_activity")) {
                    finish();
                }
            }
        };
        registerReceiver(broadcast_reciever, new IntentFilter("finish_activity"));
        
        cam = (ImageView)findViewById(R.id.video_main);
        HttpParams httpParams = httpClient.getParams();
        // Both connect and read timeouts are 10000 ms, so a dead camera holds up the frame loop
        // for about that long per attempt.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        
        registerForContextMenu(cam);
        
        // The camera is chosen by name from the launching intent; if the extra is absent, the
        // first configured camera is used.
        cam_name = getIntent().getStringExtra("phone_camera");
        
        if (!hasPermissionsGranted(this, PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
	@Override
	protected void onResume() {
		
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final BusinessLogic bl = App.getInstance().getBusinessLogic();
		ArrayList<Camera> cams = bl.getCams();
		// If no camera matches, `cam_url` stays empty and the frame request fails inside the task,
		// which yields a null frame.
		cam_url = "";
		String user = "";
		String pw = "";
		if (cam_name != null) {
			for (int i = 0; i < cams.size(); i++) {
				Camera cam = cams.get(i);
				if (cam.getName().equals(cam_name)) {
					cam_url = cam.getUrl();
					user = cam.getUser();
					cam_user = user;
					pw = cam.getPw();
					cam_pw = pw;
					break;
				}
			}
		}	
		else {
			if (cams.size() > 0) {
				Camera cam = cams.get(0);
				cam_url = cam.getUrl();
				user = cam.getUser();
				cam_user = user;
				pw = cam.getPw();
				cam_pw = pw;
			}
		}
		boolean bUseProxy = settings.getBoolean("use_proxy", false);
		String proxy_url = settings.getString("proxy_addr", "");
		String proxy_port_str = settings.getString("proxy_port", "8080");
		int port = 8080;
		try {
			// A port that cannot be parsed falls back to 8080.
			port = Integer.parseInt(proxy_port_str);
		} catch (NumberFormatException e) {
		}
		String proxy_user = settings.getString("proxy_user", "");
		String proxy_pw = settings.getString("proxy_pw", "");
		
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pw);
		// Camera credentials are set for any host; the proxy entry below is added for its own host
		// and port.
		MainActivity.httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds); 
		HttpHost proxy = null;
		if (bUseProxy) {
			creds = new UsernamePasswordCredentials(proxy_user, proxy_pw);
			MainActivity.httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxy_url, port), creds); 
			proxy = new HttpHost(proxy_url, port);	
		} 
		// Setting null when the proxy is off removes a proxy left over from an earlier resume.
		MainActivity.httpClient.getParams().setParameter("http.route.default-proxy", proxy);		
		
		bPlaying = true;
		cam_task = new LiveVideoCamTask().execute(cam_url, cam_user, cam_pw);
		// Starts the camera-list download only if none is already running.
		if (bLiveVideoCamsDownloading == false) {
			bLiveVideoCamsDownloading = true;
			new LiveVideoCamsDownloadTask().execute();
		}
	}
	
	@Override
	protected void onPause() {
	
		super.onPause();
		bPlaying = false;		
		// Cancelling without interrupt lets the current request finish; a cancelled AsyncTask
		// skips `onPostExecute`, so the chain stops.
		cam_task.cancel(false);
	}    
	
	@Override	
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcast_reciever);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_settings:
            startActivity(new Intent(this, Preferences.class));
            break;
        }
        return false;
    }


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		final BusinessLogic bl = App.getInstance().getBusinessLogic();
		ArrayList<Camera> cams = bl.getCams();
		
		if (cams.size() > 0) {
			for (int i = 0; i < cams.size(); i++) {
				// The item id is the camera's index in `getCams()`, which `onContextItemSelected`
				// uses to look it up.
				menu.add(0, i, 0, cams.get(i).getName());
			}
		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int pos = item.getItemId();
		final BusinessLogic bl = App.getInstance().getBusinessLogic();
		ArrayList<Camera> cams = bl.getCams();
		// This assumes the list has not changed since the menu was built, because the id is used
		// directly as an index.
		Camera cam = cams.get(pos);
		cam_url = cam.getUrl();
		String user = cam.getUser();
		String pw = cam.getPw();
		cam_user = user;
		cam_pw = pw;		
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pw);
		MainActivity.httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
		return true;
	}

	public void doOpenDoor(View v) {

		Context context = App.getInstance().getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		String b_ip = settings.getString("blazer_addr", "");
		String b_port = settings.getString("blazer_port", "80");
		String host = "http://" + b_ip + ":" + b_port + "/SetGPIO.cgi?Output_Mode=0&Out1STA=1";
		// The door credentials go into static fields of BusinessLogic before the command tasks
		// start.
		BusinessLogic.blazer_user = settings.getString("blazer_user", "1");
		BusinessLogic.blazer_pw = settings.getString("blazer_pw", "1");
		
		App.getInstance().getBusinessLogic();
		new DomofonCommandTask().execute(host);
		final String host_off = "http://" + b_ip + ":" + b_port + "/SetGPIO.cgi?Output_Mode=0&Out1STA=0";
		// The output is set to 1 and then, 1000 ms later, back to 0, which gives a one-second
		// pulse.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new DomofonCommandTask().execute(host_off);
			}
		}, 1000L);
	}
	
	/**
	 * Returns false at the first permission that is not granted; an empty array yields true.
	 */
	public static boolean hasPermissionsGranted(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS: {
				boolean canContinue = true;
				// Continuing needs one result per requested permission, all granted. A length
				// mismatch, such as an interrupted request with no results, counts as a denial.
				if (grantResults.length == PERMISSIONS.length) {
					for (int i=0; i<grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							canContinue = false;
							break;
						}
					}
				} else {
					canContinue = false;
				}

				if (!canContinue) {
					// The dialog cannot be cancelled, and its only button finishes the activity.
					AlertDialog.Builder dlg =  new AlertDialog.Builder(this);
					dlg.setTitle(R.string.attention);
					dlg.setCancelable(false);
					dlg.setMessage(R.string.no_continuation);
					dlg.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					AlertDialog alert = dlg.create();
					alert.show();
				}
				break;
			}
		}
	}
}
