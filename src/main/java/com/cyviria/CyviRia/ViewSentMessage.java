/*
 * Shows one sent message read from the local database, using the row id passed in the "SentMsgID"
 * extra. The fields of that row are copied into six labels, and the shared layout's button row is
 * hidden.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewSentMessage extends Activity {
	CyviRiaDbAdapter mDb;
	long msgId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new CyviRiaDbAdapter(this);
		setContentView(R.layout.message_view);
		// getExtras() returns null when the intent has no extras, so this line throws if the
		// caller omits SentMsgID.
		msgId = getIntent().getExtras().getLong("SentMsgID");
		TextView fromTV = (TextView)findViewById(R.id.TextView02);
		TextView toTV = (TextView)findViewById(R.id.TextView04);
		TextView dateTV = (TextView)findViewById(R.id.TextView06);
		TextView subjectTV = (TextView)findViewById(R.id.TextView08);
		TextView productTV = (TextView)findViewById(R.id.TextView09);
		TextView messageTV = (TextView)findViewById(R.id.TextView10);
		LinearLayout layButtons = (LinearLayout)findViewById(R.id.LinearLayout01);
		layButtons.setVisibility(View.GONE);
		mDb.open();
		Cursor cur = mDb.fetchMsgSent(msgId);
		mDb.close();		
		// If no row matches msgId, moveToFirst returns false and the getString calls below throw.
		cur.moveToFirst();
		fromTV.setText(cur.getString(cur.getColumnIndexOrThrow("sender")));
		toTV.setText(cur.getString(cur.getColumnIndexOrThrow("receiver")));
		dateTV.setText(cur.getString(cur.getColumnIndexOrThrow("date")));
		subjectTV.setText(cur.getString(cur.getColumnIndexOrThrow("subject")));
		productTV.setText(cur.getString(cur.getColumnIndexOrThrow("product_name")));
		messageTV.setText(cur.getString(cur.getColumnIndexOrThrow("message")));
		cur.close();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the adapter reference; nothing else is held between calls.
		mDb=null;
		System.gc();
	}
}
