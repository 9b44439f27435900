/*
 * Edits the list of phone numbers inside a dialog preference. Opening the dialog loads the numbers
 * from the nums_list JSON setting and the camera names from the business logic, then shows the
 * numbers as a multiple-choice list. The user can add a number tied to a camera or delete the
 * checked numbers. The lists nums and numnames are kept in step by index, so list row p always
 * shows nums.get(p). Edits stay local until the dialog closes with a positive result, when they
 * are passed to the business logic and saved back as JSON.
 */
package ru.tallevik.telephonytest;

import android.annotation.SuppressLint;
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
import android.widget.Spinner;

import java.util.ArrayList;

public class NumListPreference extends DialogPreference implements View.OnClickListener {
	
	private Button btn_add = null;
	private Button btn_del = null;
	private ListView num_list = null;
	private ArrayAdapter<String> adapter;
	/**
	 * Display strings for the list, one per entry of nums in the same order; the adapter reads
	 * this list directly.
	 */
	private ArrayList<String> numnames = null;
	
	private ArrayList<BusinessLogic.PhoneNumber> nums;
	/**
	 * Camera names offered in the add dialog's spinner; the chosen name is stored on the new
	 * number.
	 */
	private ArrayList<String> camnames = null;
	
	public NumListPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	
	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View v=inflater.inflate(R.layout.numlist, null);
		
		btn_add = (Button)v.findViewById(R.id.add_btn);
		btn_del = (Button)v.findViewById(R.id.del_btn);
		num_list = (ListView)v.findViewById(R.id.numlist);
		// Nothing is checked when the dialog opens, so delete starts disabled until an item click
		// checks a row.
		btn_del.setEnabled(false);

		
		btn_add.setOnClickListener(this);
		btn_del.setOnClickListener(this);
		
		// Both lists are rebuilt on each open from the saved JSON, so edits made before a cancel
		// are gone the next time.
		numnames = new ArrayList<String>();
		camnames = new ArrayList<String>();
 				

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		String sjson = settings.getString("nums_list", "");
		BusinessLogic bl = App.getInstance().getBusinessLogic();
		nums = bl.getNumbersFromJSONstring(sjson);
		ArrayList<BusinessLogic.Camera> cams = bl.getCams();
		
		int i=0;

		for(i=0;i<cams.size();i++){
			BusinessLogic.Camera cam = cams.get(i);
			camnames.add(cam.getName());
		}

		
		for(i=0;i<nums.size();i++){
			BusinessLogic.PhoneNumber num = nums.get(i);
			numnames.add(num.getNumber());			
		}
		 
		adapter = new ArrayAdapter<String>(getContext(), 
				android.R.layout.simple_list_item_multiple_choice, numnames);
		num_list.setAdapter(adapter);
		
		num_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// getCheckedItemCount() is only available from API 11
				if (Build.VERSION.SDK_INT < 11)
				{
				// Looks for any true value, because a row unchecked after being checked stays in
				// the array with false, so size alone is not enough.
				SparseBooleanArray positions = num_list.getCheckedItemPositions();
				Boolean bEnabled=false;
				for(int i=0;i<positions.size();i++){
					if(positions.valueAt(i)){
						bEnabled=true;
						break;
					}
				}
				btn_del.setEnabled(bEnabled);
				}
				else
				{
				btn_del.setEnabled(num_list.getCheckedItemCount()>0);	
				}
			}
		
		});
		
		
		return v;		
	}
	
	@Override
	protected void onDialogClosed (boolean positiveResult)
	{
		// A cancel discards the edits; only a positive close pushes nums into the business logic
		// and saves its JSON under this preference's key with a synchronous commit.
		if(positiveResult){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = settings.edit();
			BusinessLogic bl = App.getInstance().getBusinessLogic();
			bl.updateNumbers(nums);
			String sjson = bl.getNumbersAsJSONstring();			
			editor.putString(getKey(), sjson);
			editor.commit();			
		}		
	}
	

	
	@Override
	public void onClick(View v) 
	{
		if(v==btn_del){
			SparseBooleanArray positions = num_list.getCheckedItemPositions();
			Boolean bRedraw=false;
			// Walks the checked positions from highest to lowest, since the keys are sorted
			// ascending: with rows 1 and 3 checked, removing 3 first keeps row 1 at its index,
			// while removing 1 first would shift the old row 3 down to 2.
			for(int i=positions.size()-1;i>=0;i--){
				if(positions.valueAt(i)){
					numnames.remove(positions.keyAt(i));
					nums.remove(positions.keyAt(i));
					if(!bRedraw)
						bRedraw=true;
				}
			}
			if(bRedraw){
	    		// Checks are held by position, so after removal they would mark the rows that
	    		// moved into those places; clearing them all keeps the delete button's state
	    		// correct.
	    		for(int i=0;i<num_list.getCount();i++){
	    			num_list.setItemChecked(i, false);
	    		}			
				adapter.notifyDataSetChanged();				
				btn_del.setEnabled(false);
			}
		}
		else if(v==btn_add){
			// Add opens a second dialog with a number field and a spinner of camera names.
			AlertDialog.Builder ad = new AlertDialog.Builder(getContext());

			LayoutInflater inflater = LayoutInflater.from(getContext());
			final View vs=inflater.inflate(R.layout.num_dlg, null);
			
			ad.setView(vs);
			ad.setTitle(R.string.num_title);
			final Spinner camListView = (Spinner)vs.findViewById(R.id.camList);
			ArrayAdapter<String> adap = new ArrayAdapter<String>(getContext(), 
            		android.R.layout.simple_spinner_item, camnames);
			adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			camListView.setAdapter(adap);
			

			ad.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			// The new entry goes into nums and numnames together so their indices stay aligned;
			// the number is used as typed, with no check for empty or duplicate text.
			ad.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText numberView = (EditText)vs.findViewById(R.id.editText1);
					String number = numberView.getText().toString();
					// This is null when camnames is empty, because the spinner then has no
					// selection.
					String cam = (String)camListView.getSelectedItem();
					BusinessLogic bl = App.getInstance().getBusinessLogic();
					BusinessLogic.PhoneNumber num = bl.new PhoneNumber(number, cam);
					nums.add(num);
					numnames.add(number);
					adapter.notifyDataSetChanged();	
				}
			});
			// show() returns at once, so the lines below run before the user answers and clear any
			// checks while the add dialog is open.
			ad.show();
			
    		for(int i=0;i<num_list.getCount();i++){
    			num_list.setItemChecked(i, false);
    		}			
			adapter.notifyDataSetChanged();				
			btn_del.setEnabled(false);
			
		}
	}
}
