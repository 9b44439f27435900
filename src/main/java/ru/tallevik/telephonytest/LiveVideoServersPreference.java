/*
 * Lets the user edit a list of live video servers inside a preference dialog and saves the list
 * under this preference's key as a JSON string. When the dialog view is built, the stored JSON is
 * parsed through the app's BusinessLogic into `servers`, and each entry's display string goes into
 * `urls`, which backs a multiple-choice list. The Add and Delete buttons change both lists
 * together. Only a positive close sends `servers` back to BusinessLogic and writes its JSON form
 * to the default SharedPreferences.
 */
package ru.tallevik.telephonytest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import ru.tallevik.telephonytest.BusinessLogic.LiveVideoServerInfo;

public class LiveVideoServersPreference extends DialogPreference implements View.OnClickListener {

	/**
	 * Parallel to `urls`: entry i here is the server shown at row i, so every add or remove must
	 * touch both lists at the same index.
	 */
	private ArrayList<LiveVideoServerInfo> servers;
	/**
	 * Display strings that the adapter shows directly, so changes to this list reach the ListView
	 * only after `notifyDataSetChanged`.
	 */
	private ArrayList<String> urls;
	private Button btn_add = null;
	private Button btn_del = null;
	private ListView url_list = null;
	private ArrayAdapter<String> adapter;
	
	public LiveVideoServersPreference (Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {

		View v = LayoutInflater.from(getContext()).inflate(R.layout.urllist2, null);			
		btn_add = (Button)v.findViewById(R.id.add_btn);
		btn_del = (Button)v.findViewById(R.id.del_btn);
		url_list = (ListView)v.findViewById(R.id.urllist);
		// Delete starts disabled because no row is checked yet; the item click listener turns it
		// on once a row is checked.
		btn_del.setEnabled(false);
		btn_add.setOnClickListener(this);
		btn_del.setOnClickListener(this);

        urls = new ArrayList<>();
		String key = this.getKey();
		SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// A missing key yields an empty string, which is handed to the parser as is.
		String sjson = sps.getString(key, "");
		
		final BusinessLogic bl = App.getInstance().getBusinessLogic();
		
		servers = bl.getLiveVideoServersFromJSONstring(sjson);
		for (int i = 0; i < servers.size(); i++) {
			LiveVideoServerInfo lvsi = servers.get(i);
			urls.add(lvsi.toPrefString());
		}
		// An empty or unparsable store still shows one default server, added to both lists so they
		// stay aligned.
		if (urls.size() == 0) { //дефолтный сервер
            LiveVideoServerInfo lvsi =	bl.new LiveVideoServerInfo("m.camserver.example", 80, "1", "1");
			servers.add(lvsi);
			urls.add(lvsi.toPrefString());
		}

		adapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_list_item_multiple_choice, urls);
		url_list.setAdapter(adapter);

		url_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	
					// `getCheckedItemCount` only exists from API 11, so older devices scan the
					// sparse array for any position still marked true.
					if (Build.VERSION.SDK_INT < 11) {
						Boolean bEnabled = false;
						SparseBooleanArray positions = LiveVideoServersPreference.this.url_list.getCheckedItemPositions();
						for (int i = 0; i < positions.size(); i++) {
							if (positions.valueAt(i)) {
								bEnabled = true;
								break;
							}
						}
						LiveVideoServersPreference.this.btn_del.setEnabled(bEnabled);		
					}
					else
						LiveVideoServersPreference.this.btn_del.setEnabled(LiveVideoServersPreference.this.url_list.getCheckedItemCount() > 0);
				}
			});
		
		return v;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		// A cancelled dialog keeps the edits only in memory and writes nothing.
		if (positiveResult) {
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getContext()); 
			SharedPreferences.Editor editor = settings.edit();
			final BusinessLogic bl = App.getInstance().getBusinessLogic();
			// The saved list is never empty: if every entry was deleted, the default server is put
			// back before saving.
			if (servers.size() == 0) { //дефолтный сервер
                LiveVideoServerInfo lvsi =	bl.new LiveVideoServerInfo("m.camserver.example", 80, "1", "1");
				servers.add(lvsi);
			}
			// The JSON is read back from BusinessLogic after the update, so what gets stored is
			// that object's view of the list, not `servers` itself.
			bl.updateLiveVideoServers(servers);
			String sjson = bl.getLiveVideoServersAsJSONstring();
			editor.putString(this.getKey(), sjson);
			editor.commit();	
		}
	}

	@Override
	public void onClick(View v) {

		if (v == btn_del) {
			SparseBooleanArray positions = this.url_list.getCheckedItemPositions();
			Boolean bRedraw = false;
			// Checked positions come in ascending key order, so removing from the end keeps
			// earlier indices valid. For example, with rows 1 and 3 checked out of 5, removing 3
			// and then 1 is correct; removing 1 first would shift the old row 4 into index 3 and
			// delete it instead.
			for (int i = positions.size() - 1; i >= 0; i--) {
				if (positions.valueAt(i)) {
					urls.remove(positions.keyAt(i));
					servers.remove(positions.keyAt(i));
					if (!bRedraw)
						bRedraw = true;
				}
			}
			if (bRedraw) {
				// Check marks belong to positions, not items, so they are cleared after removal;
				// otherwise they would land on the rows that moved up.
				for (int i = 0; i < this.url_list.getCount(); i++) {
					this.url_list.setItemChecked(i, false);
				}
				adapter.notifyDataSetChanged();
				this.btn_del.setEnabled(false);
			}
		}
		else if (v == btn_add) {
			AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
			final View vs = LayoutInflater.from(getContext()).inflate(R.layout.livevideoserver, null);
			EditText port_eb = (EditText)vs.findViewById(R.id.server_port);
			port_eb.setText("3107");			
			ad.setView(vs);
			ad.setTitle(R.string.server_title);
			ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					EditText urlView = (EditText)vs.findViewById(R.id.server_url);
					String url = urlView.getText().toString();
					EditText portView = (EditText)vs.findViewById(R.id.server_port);
					int port;
					try {
						// A port that is not a number closes the dialog and adds nothing.
						port = Integer.parseInt(portView.getText().toString());
					} catch (NumberFormatException e) {
						return;
					}
					EditText userView = (EditText)vs.findViewById(R.id.server_user);
					String user = userView.getText().toString();
					
					EditText pwView = (EditText)vs.findViewById(R.id.server_pw);
					String pw = pwView.getText().toString();

					final BusinessLogic bl = App.getInstance().getBusinessLogic();
					LiveVideoServerInfo lvsi =	bl.new LiveVideoServerInfo(url, port, user, pw);

					// The new server goes to the end of both lists so the two stay index-aligned.
					LiveVideoServersPreference.this.servers.add(lvsi);		
					LiveVideoServersPreference.this.urls.add(lvsi.toPrefString());
					adapter.notifyDataSetChanged();	
				}
			});
			ad.show();
			
			// `show` does not block, so the checks are cleared and Delete is disabled while the
			// add dialog is still open.
			for (int i = 0; i < this.url_list.getCount(); i++) {
				this.url_list.setItemChecked(i, false);
			}
			adapter.notifyDataSetChanged();
			this.btn_del.setEnabled(false);			
		}
	}	
}
