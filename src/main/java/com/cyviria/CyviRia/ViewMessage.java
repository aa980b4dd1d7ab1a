/*
 * Opens the database, fetches one inbox row and sets its read marker to "yes", then closes the
 * database. It then fills the text views from the cursor's columns. Reply starts ReplyMessage with
 * the same "MessageId", and Cancel just finishes this screen.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows one inbox message by id, marks it as read, and offers a reply unless the sender is
 * "CyviRia".
 */
public class ViewMessage extends Activity{
	
	long inboxMsgId;
		
	CyviRiaDbAdapter mDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);
		mDb = new CyviRiaDbAdapter(this);
		
		// The intent must carry extras with a long "MessageId"; Bundle.getLong returns 0 when that
		// key is absent.
		inboxMsgId = this.getIntent().getExtras().getLong("MessageId");
		
		TextView fromTV =(TextView)findViewById(R.id.TextView02);
		TextView toTV =(TextView)findViewById(R.id.TextView04);
		TextView dateTV =(TextView)findViewById(R.id.TextView06);
		TextView subjectTV =(TextView)findViewById(R.id.TextView08);
		TextView productTV =(TextView)findViewById(R.id.TextView09);
		TextView messageTV =(TextView)findViewById(R.id.TextView10);
		
		Button reply =(Button)findViewById(R.id.Button01);
		Button cancel =(Button)findViewById(R.id.Button02);
		
		reply.setTypeface(CyviRia.fontStyle);
		cancel.setTypeface(CyviRia.fontStyle);
		
		mDb.open();
		
		// No moveToFirst call is made on this cursor, so it must already be positioned on the row
		// when it is returned.
		Cursor msgCur = mDb.fetchMsgInbox(inboxMsgId);
		
		// The message is marked read as soon as it is opened, before any of its fields are shown.
		mDb.updateMessageInbox(inboxMsgId, "yes");
		
		mDb.close();
		
		// The cursor is read after mDb.close(), so the row must still be readable at that point.
		// Messages from "CyviRia" (any case) have no reply button and no product line.
		if(msgCur.getString(msgCur.getColumnIndexOrThrow("sender")).equalsIgnoreCase("CyviRia")) {
			reply.setVisibility(View.GONE);
			fromTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("sender")));
			toTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("receiver")));
			dateTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("date")));
			subjectTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("subject")));
			productTV.setVisibility(View.GONE);
			messageTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("message")));
		} else {
			fromTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("sender")));
			toTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("receiver")));
			dateTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("date")));
			subjectTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("subject")));
			// Only messages from other senders read the product_name column.
			productTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("product_name")));
			messageTV.setText(msgCur.getString(msgCur.getColumnIndexOrThrow("message")));
		}
		msgCur.close();
		
		reply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(getBaseContext(), ReplyMessage.class);
				// The same inbox row id is passed on, so the reply screen works from this message.
				i.putExtra("MessageId", inboxMsgId);
				startActivity(i);
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ViewMessage.this.finish();
			}
		});

	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter was already closed in onCreate, so here only the reference is dropped.
        mDb = null;

    }

}
