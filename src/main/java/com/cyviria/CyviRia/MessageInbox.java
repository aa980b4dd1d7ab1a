/*
 * Shows the user's received messages, filling a local inbox table from the server before listing
 * it. onCreate reads the account email, then starts a worker thread running getMessage, which
 * posts to a server script, parses the message XML feed on a TRUE reply, and reports back through
 * handler using the shared flag field. The handler runs on the main thread: it saves parsed rows
 * as unread and calls showMsgInList, which rebuilds the list from the database. Tapping a row
 * opens ViewMessage with that row's id, and returning from it refreshes the list.
 */
package com.cyviria.CyviRia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MessageInbox extends ListActivity {
	CyviRiaDbAdapter mDb;
	String email;
	Cursor msgCur;
	ProgressDialog dialog;
	ProgressBar progBar;
	TextView emptyListTxt;
	/**
	 * Written by the worker thread just before handler.sendMessage and read in handleMessage: 0
	 * means msg.obj holds parsed messages, 1 a network or parse failure, 2 nothing to add.
	 */
	int flag = 0;
	/**
	 * Holds the parsed server rows inside handleMessage, then is cleared and refilled by
	 * showMsgInList with one map per shown row, so list positions index it in onListItemClick.
	 */
	List<Map<String, ?>> reciveMessageData = new LinkedList<Map<String, ?>>();
	Thread connThread;
	/**
	 * Cleared in onDestroy so a reply arriving after the activity is gone touches no views and
	 * writes nothing to the database.
	 */
	boolean isActivityRunnig = false;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new CyviRiaDbAdapter(this);
		 setContentView(R.layout.message_inbox);
		 isActivityRunnig = true;
		 // Must run before the inbox query below, since that query and getMessage both use the
		 // email it sets.
		 getUserAccdata();
		 emptyListTxt = (TextView)findViewById(R.id.empty);
	     progBar = (ProgressBar)findViewById(R.id.progress);
		 emptyListTxt.setVisibility(View.GONE);
		 progBar.setVisibility(View.VISIBLE);
		 mDb.open();
			msgCur = mDb.fetchAllMsgInboxFromReceiver(email);
			mDb.close();
		 // With messages already stored, the first request goes to get-mail-message.php; with
		 // none, the inbox table is emptied and the first request goes to get-message.php.
		 if (msgCur.getCount() > 0) {
			
			connThread = new Thread(){
				public void run(){
					getMessage(false);
				}
			};
			connThread.start();
		 }else{
			 	mDb.open();
			 	mDb.deleteAllMailInbox();
				mDb.close();
				connThread = new Thread(){
					public void run(){
						getMessage(true);
					}
				};
				connThread.start();
		 }
		 msgCur.close();
	}
	/**
	 * Created as a field on the main thread, so handleMessage runs there and may touch views even
	 * though the worker thread sends the message.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			connThread.interrupt();
			if(isActivityRunnig){
			progBar.setVisibility(View.GONE);	
			if(flag == 0){
				
				reciveMessageData = (List<Map<String, ?>>)msg.obj;
				// An empty list, or a first entry that prints as "{}" (an empty map), means no
				// messages, so the empty-list text is shown instead.
				if(reciveMessageData.size()!=0){
					if(!reciveMessageData.get(0).toString().equalsIgnoreCase("{}")){
					mDb.open();
					for(int i=0;i<reciveMessageData.size();i++){
						// Each parsed row is stored with is_read set to "no".
						mDb.createInbox(reciveMessageData.get(i).get("RECEIVER_EMAIL").toString(), 
								reciveMessageData.get(i).get("SENDER_EMAIL").toString(), 
								reciveMessageData.get(i).get("SUBJECT").toString(), 
								reciveMessageData.get(i).get("MESSAGE").toString(), 
								reciveMessageData.get(i).get("DATE").toString(), 
								reciveMessageData.get(i).get("PRODUCT_ID").toString(), 
								reciveMessageData.get(i).get("PRODUCT_NAME").toString(), "no");
					}
					mDb.close();
					// The list is rebuilt from the database rather than from msg.obj;
					// showMsgInList clears reciveMessageData, so it runs only after the loop has
					// stored every row.
					showMsgInList();
				}else{
					emptyListTxt.setVisibility(View.VISIBLE);
				}
				}else{
					emptyListTxt.setVisibility(View.VISIBLE);
				}
			}else if(flag == 1){
				showDialog(11);
			}else if(flag == 2){
				// No new messages: whatever is already stored is listed.
				showMsgInList();
			}
			}
		}
	};
	private void getMessage(Boolean wantAllMsg){
		Message myMessage = new Message();
		HttpParams httpParameters = new BasicHttpParams();
		// Only the connection timeout (15000 ms, i.e. 15 s) is set; reading the response has no
		// timeout set here.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost ;
		if(wantAllMsg){
			httpPost = new HttpPost(CyviRia.CyviRiaURL + "get-message.php");
		}else{
			httpPost = new HttpPost(CyviRia.CyviRiaURL + "get-mail-message.php");
		}
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("receiver_email", email));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			// The script answers with a bare status word: TRUE means messages are in the XML feed,
			// FALSE means none, anything else counts as an error.
			String responseBody = EntityUtils.toString(response.getEntity()).trim();
			if (responseBody.equalsIgnoreCase("TRUE")){
				try {
					HttpParams httpParameters2 = new BasicHttpParams();
					int timeoutConnection2 = 15000;
					HttpConnectionParams.setConnectionTimeout(httpParameters2, timeoutConnection2);
					DefaultHttpClient httpClient2 = new DefaultHttpClient(httpParameters2);
					// Second request with mode=update; its reply is read and discarded, and any
					// failure is swallowed so the feed is still parsed.
					HttpPost httpPost2 = new HttpPost(CyviRia.CyviRiaURL + "get-mail-message.php");
					
					try {
						List<NameValuePair> nameValuePairs2= new ArrayList<NameValuePair>();
						nameValuePairs2.add(new BasicNameValuePair("receiver_email", email));
						nameValuePairs2.add(new BasicNameValuePair("mode", "update"));
						httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs2));
						HttpResponse response2 = httpClient2.execute(httpPost2);
						EntityUtils.toString(response2.getEntity()).trim();
					} catch (Exception e) {
			
					} 
					try{
						// The messages themselves come from an XML file on the server, not from
						// the script's reply.
						BaseFeedParser parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/message.xml");
						List<Map<String, ?>> msgData = parser.parseMessage();
						// An empty list makes get(0) throw, which lands in the catch below as flag
						// 1.
						if(msgData.get(0).toString().equalsIgnoreCase("{}")){
							flag = 2;
							myMessage.obj = null;
							handler.sendMessage(myMessage);
						}else{
							flag = 0;
							myMessage.obj = msgData;
							handler.sendMessage(myMessage);
						}
					}catch(Exception ce){
						flag = 1;
						myMessage.obj = "error";
						handler.sendMessage(myMessage);
					}
				} catch (Exception e) {
					flag = 1;
					myMessage.obj = "error";
					handler.sendMessage(myMessage);
				}
			}else if (responseBody.equalsIgnoreCase("FALSE")){
				flag = 2;
				myMessage.obj = null;
				handler.sendMessage(myMessage);
			}else{
				flag = 1;
				myMessage.obj = "error";
				handler.sendMessage(myMessage);
			}
		} catch (Exception e) {
			flag = 1;
			myMessage.obj = "error";
			handler.sendMessage(myMessage);
		}
	}
	
	//Show messages in list
	private void showMsgInList() {
		reciveMessageData.clear();
		mDb.open();
		msgCur = mDb.fetchAllMsgInbox();
		mDb.close();
		
			if (msgCur.getCount() > 0) {
				// Walks the cursor from last row to first, so rows A, B, C are listed as C, B, A
				// and position 0 holds C's _id.
				msgCur.moveToLast();
				for (int i = 0; i < msgCur.getCount(); i++) {
					Map<String, String> tempMap = new HashMap<String, String>();
					tempMap.put("SENDER", msgCur.getString(msgCur
								.getColumnIndexOrThrow("sender")));
					tempMap.put("SUBJECT", msgCur.getString(msgCur
							.getColumnIndexOrThrow("subject")));
					tempMap.put("DATE", msgCur.getString(msgCur
							.getColumnIndexOrThrow("date")));
					tempMap.put("ISREAD", msgCur.getString(msgCur
						.getColumnIndexOrThrow("is_read")));
					tempMap.put("ID", msgCur.getString(msgCur
							.getColumnIndexOrThrow("_id")));
				
				reciveMessageData.add(tempMap);
					msgCur.moveToPrevious();
				}
				// Four keys but three view ids: MyAdapter.getView binds the views itself and uses
				// the fourth key, ISREAD, only to pick a typeface.
				MyAdapter adapter1 = new MyAdapter(this,
					reciveMessageData,
					R.layout.message_row,
					new String[] {"SENDER", "SUBJECT","DATE","ISREAD" },
					new int[] { R.id.TextView01, R.id.TextView02,R.id.TextView03});
				setListAdapter(adapter1);
			}else{
				emptyListTxt.setVisibility(View.VISIBLE);
			}
			msgCur.close();

	}
	@Override
	protected Dialog onCreateDialog(int id) {
	Dialog theDialog = null;
	switch(id) {
	case 11:
		// Not cancelable, so Ok is the only way out; it closes the inbox.
		theDialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Attention")
		.setCancelable(false)
		.setMessage("A network error has occurred.")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Drops the cached dialog so a later showDialog(11) builds a new one.
				removeDialog(11);
				MessageInbox.this.finish();
			}
		}).create();
	break;
	}

	return theDialog;
	}
	
	//GET SAVED USER ACCOUNT DATA
	public void getUserAccdata(){
		mDb.open();
		msgCur = mDb.fetchUserAccData(1);
		mDb.close();
		// Takes the email from account row 1 and expects that row to exist.
		msgCur.moveToFirst();
		email = msgCur.getString(msgCur
				.getColumnIndexOrThrow("email"));
		msgCur.close();

	}
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, ViewMessage.class);
		// The ID entry holds the row's _id as a string, converted here to a Long extra.
		i.putExtra("MessageId", new Long(reciveMessageData.get(position).get("ID").toString()));
		startActivityForResult(i, 12);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 12 comes from onListItemClick; the list is rebuilt from the database whatever
		// resultCode ViewMessage returns.
		if(requestCode == 12){
			showMsgInList();
		}
	}
	
	private class MyAdapter extends SimpleAdapter {
		LayoutInflater mInflater;
		List<Map<String, ?>> mdata;
		  
		String [] mStrings;
		int [] mTo;
		View view;
		TextView senderMailTV, subjectTV, dateTV;
		public MyAdapter(Context context, List<Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mdata = data;
		mStrings = from;
		mTo = to;
		mInflater = (LayoutInflater) getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so a serif typeface
		// set on one row never carries into another.
		view = mInflater.inflate(R.layout.message_row, null, false);
		
		senderMailTV = (TextView)view.findViewById(R.id.TextView01);
		subjectTV = (TextView)view.findViewById(R.id.TextView02);
		dateTV = (TextView)view.findViewById(R.id.TextView03);
		
		// mStrings[3] is ISREAD; rows marked "yes" get a serif sender line, the others keep the
		// layout's typeface.
		if(mdata.get(position).get(mStrings[3]).toString().equalsIgnoreCase("yes")){
			senderMailTV.setTypeface(Typeface.SERIF, Typeface.NORMAL);
		}
		senderMailTV.setText(mdata.get(position).get(mStrings[0]).toString());
		subjectTV.setText(mdata.get(position).get(mStrings[1]).toString());
		dateTV.setText(mdata.get(position).get(mStrings[2]).toString());
		return view;
		}
	}
	protected void onDestroy() {
		super.onDestroy();
		isActivityRunnig = false;
		handler.removeCallbacks(connThread);
	}
}
