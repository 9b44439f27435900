/*
 * Shows the saved cameras in a multiple-choice list inside a preference dialog and edits a working
 * copy of them. The copy is read from the cams_list setting each time the dialog view is built,
 * with camnames kept index-aligned with cams for the adapter. Adding, deleting, moving an item to
 * the top with a long click, and importing live video cameras all change both lists. Only
 * confirming the dialog hands the copy to BusinessLogic and saves it.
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

/**
 * Настройка списка камер. управляется по кнопке Preference.
 **/
public class CamListPreference extends DialogPreference implements View.OnClickListener {
	private Button btn_add = null;
	private Button btn_del = null;
	private Button btn_gs = null;
	private ListView cam_list = null;
	/**
	 * Display names, one per entry of cams at the same index; every change must update both lists.
	 */
	private ArrayList<String> camnames = null;
	private ArrayList<BusinessLogic.Camera> cams;
	private ArrayAdapter<String> adapter;

	public CamListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.camlist, null);

		btn_add = (Button)v.findViewById(R.id.add_btn);
		btn_del = (Button)v.findViewById(R.id.del_btn);
		btn_gs = (Button)v.findViewById(R.id.goalcity_btn);
		cam_list = (ListView)v.findViewById(R.id.camlist);
		// Delete starts disabled because no row is checked yet.
		btn_del.setEnabled(false);
		
		btn_add.setOnClickListener(this);
		btn_del.setOnClickListener(this);
		btn_gs.setOnClickListener(this);

		camnames = new ArrayList<String>();

		String sjson = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("cams_list", "");
		BusinessLogic bl = App.getInstance().getBusinessLogic();
		cams = bl.getCamsFromJSONstring(sjson);
		for (int i = 0; i < cams.size(); i++) {
			BusinessLogic.Camera cam = cams.get(i);
			camnames.add(cam.getName());
		}
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice,  camnames);

		cam_list.setAdapter(adapter);		
		cam_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// getCheckedItemCount is available only from API 11; older versions scan the
				// checked positions, which may hold false entries for unchecked rows.
				if (Build.VERSION.SDK_INT < 11) {
					Boolean bEnabled = false;
					SparseBooleanArray positions = cam_list.getCheckedItemPositions();
					for (int i = 0; i < positions.size(); i++) {
						if (positions.valueAt(i)) {
							bEnabled = true;
							break;
						}
					}
					btn_del.setEnabled(bEnabled);
				} else {
					btn_del.setEnabled(cam_list.getCheckedItemCount() > 0);
				}
			}
		});
		cam_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Moves the long-pressed camera to the top; position 0 is already there. Returning
				// true consumes the long press so it is not also handled as a click.
				if (position > 0) {
					BusinessLogic.Camera cam = cams.remove(position);
					cams.add(0, cam);
					String name = camnames.remove(position);
					camnames.add(0, name);
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		});

		return v;
    }

	/**
	 * Saves only on a positive close: the working list replaces BusinessLogic's list, which clears
	 * the old one, and its JSON is stored under this preference's key. Cancelling drops the edits
	 * because the next open reloads from settings.
	 */
	protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) 
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = settings.edit();
    		BusinessLogic bl = App.getInstance().getBusinessLogic();
    		bl.updateCams(cams);
    		String sjson = bl.getCamsAsJSONstring();
    		editor.putString(getKey(), sjson);
    		editor.commit();
        }
    }
	
    public void onClick(View v) 
    {
    	if (v == btn_del) 
    	{
			Boolean bRedraw = false;
			SparseBooleanArray positions = cam_list.getCheckedItemPositions();
			// Walks checked positions from highest to lowest so a removal does not shift the
			// indexes still to be removed, e.g. with rows 1 and 3 checked, row 3 goes first and
			// then row 1.
			for (int i = positions.size() - 1; i >= 0; i--) {
				if (positions.valueAt(i)) {
					camnames.remove(positions.keyAt(i));
					cams.remove(positions.keyAt(i));
					if (!bRedraw) bRedraw = true;
				}
			}
			if (bRedraw) {
				// Clears every check because the remaining rows now sit at new positions.
				for (int i = 0; i < cam_list.getCount(); i++) cam_list.setItemChecked(i, false);
				adapter.notifyDataSetChanged();
				btn_del.setEnabled(false);
			}
    	}
    	else if (v == btn_add) 
    	{
    		AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
    		final View vs = LayoutInflater.from(getContext()).inflate(R.layout.cam_dlg, null);
    		ad.setView(vs);
    		ad.setTitle(R.string.cam_title);
    		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    			}
    		});
    		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				// Fields are read when OK is pressed, and empty texts are accepted as they
    				// are.
    				EditText nameView = (EditText)vs.findViewById(R.id.editText1);
    				String name = nameView.getText().toString();
    				EditText urlView = (EditText)vs.findViewById(R.id.editText2);
    				String url = urlView.getText().toString();
    				EditText userView = (EditText)vs.findViewById(R.id.editText3);
    				String user = userView.getText().toString();
    				EditText pwView = (EditText)vs.findViewById(R.id.editText4);
    				String pw = pwView.getText().toString();
    				BusinessLogic bl = App.getInstance().getBusinessLogic();
    				BusinessLogic.Camera cam = bl.new Camera(name, url, user, pw);
    				cams.add(cam);
    				camnames.add(name);
    				adapter.notifyDataSetChanged();
    			}
    		});
    		// show() does not wait for the inner dialog, so the checks below are cleared at once,
    		// before any camera is added.
    		ad.show();
    		
			for (int i = 0; i < cam_list.getCount(); i++) cam_list.setItemChecked(i, false);
			adapter.notifyDataSetChanged();    		
    		btn_del.setEnabled(false);
    	}
    	else if (v == btn_gs) {
    		BusinessLogic bl = App.getInstance().getBusinessLogic();
    		ArrayList<BusinessLogic.LiveVideoCamInfo> cameras = bl.getLiveVideoCams();
    		ArrayList<BusinessLogic.LiveVideoServerInfo> servers = bl.getLiveVideoServers();
    		for (int i = 0; i < cameras.size(); i++){
    			BusinessLogic.LiveVideoCamInfo lvc = cameras.get(i);
    			for (int j = 0; j < servers.size(); j++) {
    				BusinessLogic.LiveVideoServerInfo lvs = servers.get(j);
    				if (lvs.toString().equals(lvc.getHost())) {
        				BusinessLogic.Camera cam = bl.new Camera(lvc.getDescription(), lvc.getUrl(), lvs.getUser(), lvs.getPw());
        				cams.add(cam);
        				camnames.add(lvc.getDescription());
        				adapter.notifyDataSetChanged();
        				
    					break;
    				}
    			}
    		}
    	}
    }
}
