/*
 * Edits the single stored search-settings row, id 1. A spinner picks how many top results to show
 * from five fixed values, and a seek bar sets the search range in miles. settingData loads the
 * stored values into both widgets, the listeners keep searchTopNo and searchRange current, and the
 * save button writes both back and closes the screen.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class SearchSettings extends Activity {
	Spinner selectTopNo;
	/**
	 * Spinner choices; the stored "top" value is matched against these strings to pick the initial
	 * selection.
	 */
	String [] items={"10","15","20","25","30"};
	SeekBar rangeSeek;
	TextView rangeTxt;
	CyviRiaDbAdapter mDb;
	String searchRange;
	String searchTopNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new CyviRiaDbAdapter(this);
		setContentView(R.layout.search_setting);
			selectTopNo = (Spinner) findViewById(R.id.Spinner01);
			rangeSeek=(SeekBar)findViewById(R.id.SeekBar01);
			rangeTxt=(TextView)findViewById(R.id.TextView03);
			Button saveButt=(Button)findViewById(R.id.Button01);
			saveButt.setTypeface(CyviRia.fontStyle);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		android.R.layout.simple_spinner_item, items);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectTopNo.setAdapter(adapter);
		// Runs before the listeners are attached, so its setProgress call does not pass through
		// onProgressChanged; searchRange keeps the stored text.
		settingData();
		saveButt.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				mDb.open();
				mDb.updateSearchSetting(1L, searchRange, searchTopNo);
				mDb.close();
				SearchSettings.this.finish();
			}
		});
		selectTopNo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				searchTopNo=items[pos];
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		rangeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				rangeTxt.setText(progress+" miles");
				// Kept as the decimal text of the progress, so 25 is saved as "25" and shown as
				// "25 miles".
				searchRange=progress+"";
			}
		});
	}

	private void settingData() {
		mDb.open();
		Cursor cr=mDb.fetchSearchSetting(1L);
		cr.moveToFirst();
		searchRange=cr.getString(cr.getColumnIndexOrThrow("range"));
		searchTopNo=cr.getString(cr.getColumnIndexOrThrow("top"));
		cr.close();
		mDb.close();
		// Stays at the first entry, "10", when the stored value matches none of the items.
		int pos=0;
		for(int i=0;i<items.length;i++){
			if(items[i].equalsIgnoreCase(searchTopNo)){
				pos=i;
				break;
			}
		}
		selectTopNo.setSelection(pos);
		rangeTxt.setText(searchRange+" miles");
		// The stored range must be numeric text, since parseInt throws on anything else.
		rangeSeek.setProgress(Integer.parseInt(searchRange));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
