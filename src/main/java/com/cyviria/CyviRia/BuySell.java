/*
 * Shows the buy/sell tab, whose ImageButton01 opens PreviewImage.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class BuySell extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_sell_tab);
		
		ImageButton mSell =(ImageButton) findViewById(R.id.ImageButton01);
		mSell.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The intent uses the base context and carries no extras.
				Intent i =new Intent(BuySell.this.getBaseContext(), PreviewImage.class);
				startActivity(i);
			}
		});
	}

}
