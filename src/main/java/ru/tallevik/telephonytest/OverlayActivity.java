/*
 * Shows a full-screen camera image for a matching call and refreshes it by fetching one image
 * after another over HTTP. onCreate reads the caller's number and camera name from the launching
 * intent and sets client timeouts. onResume resolves that camera's URL and credentials, sets up
 * auth and proxy, and starts a chain of fetch tasks; onPause stops the chain. The screen closes on
 * a finish_activity broadcast or a tap on the image, and doOpenDoor sends an on and then an off
 * GPIO command to a configured device.
 */
package ru.tallevik.telephonytest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class OverlayActivity extends Activity{
	
	private ImageView cam;
	private TextView status;
	/**
	 * True between onResume and onPause; onPostExecute checks it to decide whether to start the
	 * next fetch.
	 */
	private boolean bPlaying;
	/**
	 * The fetch in flight, replaced by each onPostExecute so that onPause cancels the latest one.
	 */
	private AsyncTask<String, Void, Bitmap> cam_task;
	private String cam_name;
	private BroadcastReceiver broadcast_reciever;

	private AbstractHttpClient httpClient;
	
	private String cam_url;
	private String cam_user;
	private String cam_pw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_overlay);    
	    
		// Closes this screen when a call ends and finish_activity is broadcast; it is registered
		// until onDestroy, so it also fires while the activity is paused or stopped.
		broadcast_reciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("finish_activity")) {
						finish();
				}
			}
		};
		registerReceiver(broadcast_reciever, new IntentFilter("finish_activity"));	    
	    
	    cam = (ImageView)findViewById(R.id.video_overlay);      
	    status = (TextView)findViewById(R.id.textView);
	    
	    cam.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				OverlayActivity.this.finish();				
			}	    	
	    });
	    
		String s = getString(R.string.gsm);
		
		status.setText(s+getIntent().getStringExtra("phone_number"));	    
	    
		cam_name = getIntent().getStringExtra("phone_camera");

		httpClient = MainActivity.getHttpClient();

		HttpParams httpParams = httpClient.getParams();	        
	        // Connect and socket read timeouts of 10000 ms, that is 10 s, bound each image fetch.
	        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);        
	        HttpConnectionParams.setSoTimeout(httpParams, 10000);
	}
    @Override
    protected void onResume() {    	
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        BusinessLogic bl = App.getInstance().getBusinessLogic();      
	    ArrayList<BusinessLogic.Camera> cams = bl.getCams();
	    
	    // Uses the first camera whose name equals the intent's phone_camera. If none matches, or
	    // the match has an empty URL, it falls back to the first camera in the list. With no
	    // cameras at all, the URL stays empty.
	    cam_url="";
	    cam_user="";
	    cam_pw="";
	    for(int i=0;i<cams.size();i++){
	    	BusinessLogic.Camera cam = cams.get(i);
	    	if(cam.getName().equals(cam_name)){
	    		cam_url = cam.getUrl();
	    		cam_user = cam.getUser();
	    		cam_pw = cam.getPw();
	    		break;
	    	}	    	
	    }
	    if(cam_url.equals("")){
	    	if(cams.size()>0){
		    	BusinessLogic.Camera cam = cams.get(0);
		    	cam_url = cam.getUrl();
		    	cam_user = cam.getUser();
		    	cam_pw = cam.getPw();    		
	    	}
	    }	    

	    boolean bUseProxy = settings.getBoolean("use_proxy", false);
	    String proxy_url = settings.getString("proxy_addr", "");
	    String proxy_port_str = settings.getString("proxy_port", "8080");
	    // A proxy_port that is not a decimal integer leaves the default 8080.
	    int port = 8080;
	    try {
	    	port = Integer.parseInt(proxy_port_str);
	    } catch (NumberFormatException e) {
	    }
	    String proxy_user = settings.getString("proxy_user", "");
	    String proxy_pw = settings.getString("proxy_pw", "");

	    // Camera credentials apply to any host; when a proxy is used, a more specific scope for
	    // the proxy host and port carries the proxy credentials.
	    UsernamePasswordCredentials creds = new UsernamePasswordCredentials(cam_user, cam_pw);
	    httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);

	    HttpHost proxy = null;
	    if(bUseProxy){
	    	UsernamePasswordCredentials creds2 = new UsernamePasswordCredentials(proxy_user, proxy_pw);
	    	httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxy_url, port), creds2);
	    	proxy = new HttpHost(proxy_url, port);
	    }
	    // A null proxy when the proxy is off clears any proxy set by an earlier resume on the same
	    // client.
	    httpClient.getParams().setParameter("http.route.default-proxy", proxy);

	    // Each finished task starts the next one while bPlaying is true. onPause clears it and
	    // cancels the task in flight, so the loop stops and starts anew here.
	    bPlaying=true;
	    cam_task = new LiveVideoCamTask().execute(cam_url, cam_user, cam_pw);
	}	
	@Override
	protected void onPause() {
		super.onPause();
		bPlaying=false;
		// cancel(false) lets a running request finish, but its onPostExecute is skipped, and
		// bPlaying is already false anyway.
		cam_task.cancel(false);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		unregisterReceiver(broadcast_reciever);
	}
	
	public void doOpenDoor(View v){
		Context context = App.getInstance().getApplicationContext();				
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String b_ip = settings.getString("blazer_addr", "");
		String b_port = settings.getString("blazer_port", "80");
		String host = "http://"+b_ip+":"+b_port+"/SetGPIO.cgi?Output_Mode=0&Out1STA=1";
		// Credentials go into static fields on BusinessLogic and default to 1 when unset.
		BusinessLogic.blazer_user = settings.getString("blazer_user", "1");
		BusinessLogic.blazer_pw = settings.getString("blazer_pw", "1");
		App.getInstance().getBusinessLogic();
		new BusinessLogic.DomofonCommandTask().execute(host);

		final String host_off = "http://"+b_ip+":"+b_port+"/SetGPIO.cgi?Output_Mode=0&Out1STA=0";
		// The off command is posted to this thread's looper after 1000 ms, whether or not the on
		// command has finished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new BusinessLogic.DomofonCommandTask().execute(host_off);
			}
		}, 1000);
	}
	/**
	 * Fetches one image: urls holds the URL, user and password in that order, and any other count
	 * returns null without a request.
	 */
	public class LiveVideoCamTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bm = null;			
			if(urls.length==3){
				String encoding="";

					try {
						// Builds the Basic auth header by hand from user:password as windows-1251
						// bytes, Base64 without line breaks; for example, user a and password b
						// give Basic YTpi.
						encoding = Base64.encodeToString((urls[1]+":"+urls[2]).getBytes("windows-1251"),Base64.NO_WRAP);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				
				HttpGet request = null;
				try {
					request = new HttpGet(urls[0]);
					request.setHeader("Authorization", "Basic "+encoding);
					
					HttpResponse response = httpClient.execute(request);
					
					
					// Only a 200 response is decoded; other statuses, network errors and
					// undecodable data all give null, which leaves the previous image on screen.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						byte[] data = EntityUtils.toByteArray(response.getEntity());
						bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				} catch (Exception e) {
				} finally {
					// abort releases the connection whether or not the entity was read, so the
					// client is free for the next fetch.
					if(request!=null)
						request.abort();

				}				
			}
			return bm;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {					
				cam.setImageBitmap(result);
			}				
			// Chains the next fetch from the UI thread, giving one request at a time with no pause
			// between them.
			if(bPlaying){
				cam_task = new LiveVideoCamTask().execute(cam_url, cam_user, cam_pw);				
			}
		}		
	}	
	
}
