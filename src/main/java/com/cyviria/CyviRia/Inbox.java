/*
 * Menu screen with four buttons, each of which starts another activity: ViewRegisterProduct,
 * Outbox, MessageInbox or MessageSent. Each button is styled with the typeface loaded by the
 * splash screen. No result is requested, so this screen stays beneath whichever one it opens.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Inbox extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox);
		
		// Button ids map to targets as follows: Button04 opens Outbox, Button01 opens
		// ViewRegisterProduct, Button02 opens MessageInbox and Button03 opens MessageSent.
		Button outbox = (Button) findViewById(R.id.Button04);
		Button viewRegProd = (Button) findViewById(R.id.Button01);
		Button msgInbox= (Button) findViewById(R.id.Button02);
		Button msgSent= (Button) findViewById(R.id.Button03);
		
		// CyviRia.fontStyle is assigned only by the splash activity's onCreate.
		outbox.setTypeface(CyviRia.fontStyle);
		viewRegProd.setTypeface(CyviRia.fontStyle);
		msgInbox.setTypeface(CyviRia.fontStyle);
		msgSent.setTypeface(CyviRia.fontStyle);
		
		
		viewRegProd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Each listener builds its Intent from the base context and starts the target
				// activity directly.
				Intent i = new Intent(getBaseContext(), ViewRegisterProduct.class);
				startActivity(i);
				
			}
		});
		
		outbox.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent i = new Intent(getBaseContext(), Outbox.class);
				startActivity(i);
				
			}
		});
		
		msgInbox.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent i = new Intent(getBaseContext(), MessageInbox.class);
				startActivity(i);
				
			}
		});
		
		msgSent.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent i = new Intent(getBaseContext(), MessageSent.class);
				startActivity(i);
				
			}
		});
		
	}

}
