/*
 * Settings screen with three buttons that each start another activity. One opens SearchSettings.
 * The other two both open PushTags, with a "FROM" extra of "Buyer" or "Seller", so one target
 * activity serves both roles.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Settings extends Activity{
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_tab);
		
		Button searchButt = (Button)findViewById(R.id.Button01);
		Button buyerPushButt = (Button)findViewById(R.id.Button03);
		Button sellerPushButt = (Button)findViewById(R.id.Button04);
		
		// CyviRia.fontStyle is read when this screen is created, so it must be set before then.
		searchButt.setTypeface(CyviRia.fontStyle);
		buyerPushButt.setTypeface(CyviRia.fontStyle);
		sellerPushButt.setTypeface(CyviRia.fontStyle);
		
		searchButt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i=new Intent(getBaseContext(),SearchSettings.class);
				startActivity(i);
				
				
			}
		});
		
		
		buyerPushButt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i=new Intent(getBaseContext(),PushTags.class);
				// This button and the seller button below start the same activity, and only this
				// "FROM" value tells them apart.
				i.putExtra("FROM", "Buyer");
				startActivity(i);
				}
		});

		sellerPushButt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i=new Intent(getBaseContext(),PushTags.class);
				i.putExtra("FROM", "Seller");
				startActivity(i);
				}
		});
	}

}
