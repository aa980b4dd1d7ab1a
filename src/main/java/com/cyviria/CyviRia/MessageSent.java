/*
 * Lists the messages the user has sent, using a local sent table as a cache. fillSentMes queries
 * that table for the account email. If it holds rows, they are bound straight from the cursor;
 * otherwise the table is emptied and a worker thread runs getSentMessage, which posts to
 * get-message.php and parses the XML feed on a TRUE reply. The result reaches handler through the
 * shared flag field, which stores the parsed rows and calls fillSentMes again to show them.
 */
package com.cyviria.CyviRia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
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

public class MessageSent extends ListActivity {
	CyviRiaDbAdapter mDb;
	/**
	 * Request code linking onListItemClick to onActivityResult.
	 */
	private static int SUB_ACTIVITY_MSGSENT = 49;
	private static int DIALOG_CONC_ERROR = 69;
	Cursor cr;
	ProgressBar progBar;
	TextView emptyListTxt;
	String usermail;
	/**
	 * Set on the worker thread before sendMessage: 0 means parsed rows are in msg.obj, 1 means an
	 * error, 2 means no messages.
	 */
	int flag = 0;
	List<Map<String, ?>> sentMessageData = new LinkedList<Map<String, ?>>();
	Thread sentMsgThread;
	/**
	 * Cleared in onDestroy so a late reply changes no views and stores nothing.
	 */
	boolean isActivityRunnig = false;
	ListAdapter list ;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new CyviRiaDbAdapter(this);
		 setContentView(R.layout.message_inbox);
		 isActivityRunnig = true;
		 emptyListTxt = (TextView)findViewById(R.id.empty);
		 progBar = (ProgressBar)findViewById(R.id.progress);
		 emptyListTxt.setVisibility(View.GONE);
		 // The progress bar is shown only if fillSentMes has to download.
		 progBar.setVisibility(View.GONE);
		// Sets usermail, which fillSentMes needs, so it must come first.
		getUserAccdata();
		 fillSentMes();
	}
	private void fillSentMes(){
		mDb.open();
		cr = mDb.fetchAllMsgSentFromSender(usermail);
		mDb.close();
		// Zero stored rows starts a download; any stored row means the cached table is shown
		// without contacting the server.
		if (cr.getCount() == 0){
			mDb.open();
			mDb.deleteAllMailSent();
			mDb.close();
		 progBar.setVisibility(View.VISIBLE);
		 sentMsgThread = new Thread(){
			 public void run(){
				getSentMessage();
			 }
		 };
		 sentMsgThread.start();
		}else{
			// The cursor stays open because the adapter reads rows from it; SimpleCursorAdapter
			// needs an _id column, which also becomes the id given to onListItemClick.
			list = new SimpleCursorAdapter( this, 
					R.layout.message_row, 
					cr, 
					new String[] { "receiver", "subject", "date"},
					new int[] { R.id.TextView01, R.id.TextView02,R.id.TextView03 });
			setListAdapter(list);
		}
	}
	/**
	 * Bound to the main thread where it is created, so handleMessage may update views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			sentMsgThread.interrupt();
			if(isActivityRunnig){
			progBar.setVisibility(View.GONE);
			if(flag == 0){
				sentMessageData = (List<Map<String, ?>>)msg.obj;
				if(sentMessageData.size()!=0){
					// A first entry printing as "{}" is an empty map, meaning the feed held no
					// messages.
					if(!sentMessageData.get(0).toString().equalsIgnoreCase("{}")){
					mDb.open();
					for(int i=0;i<sentMessageData.size();i++){
						mDb.createSent(sentMessageData.get(i).get("RECEIVER_EMAIL").toString(), 
								sentMessageData.get(i).get("SENDER_EMAIL").toString(), 
								sentMessageData.get(i).get("SUBJECT").toString(), 
								sentMessageData.get(i).get("MESSAGE").toString(), 
								sentMessageData.get(i).get("DATE").toString(), 
								sentMessageData.get(i).get("PRODUCT_ID").toString(), 
								sentMessageData.get(i).get("PRODUCT_NAME").toString());
					}
					mDb.close();
					// Queries again, so the newly stored rows are bound through the cursor branch.
					fillSentMes();
					}else{
						emptyListTxt.setVisibility(View.VISIBLE);
					}
				}else{
					emptyListTxt.setVisibility(View.VISIBLE);
				}
			}else if(flag == 1){
				showDialog(DIALOG_CONC_ERROR);
			}else if(flag == 2){
				// FALSE or an empty feed: the user has no sent messages.
				emptyListTxt.setVisibility(View.VISIBLE);
			}
		}
		}
	};
	private void getSentMessage(){
		Message myMessage  = new Message();
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Unlike the inbox, only get-message.php is used and no mode=update request follows.
		HttpPost httpPost = new HttpPost(CyviRia.CyviRiaURL + "get-message.php");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("sender_email", usermail));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
			HttpResponse response = httpClient.execute(httpPost);
			String responseBody = EntityUtils.toString(response.getEntity()).trim();
			if (responseBody.equalsIgnoreCase("TRUE")){
				try {
					BaseFeedParser parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/message.xml");
					List<Map<String, ?>> msgData = parser.parseMessage();
					// An empty list makes get(0) throw and ends as flag 1 in the catch below.
					if(msgData.get(0).toString().equalsIgnoreCase("{}")){
						flag = 2;
						myMessage.obj = null;
						handler.sendMessage(myMessage);
					}else{
						flag = 0;
						myMessage.obj = msgData;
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
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, ViewSentMessage.class);
		// id is the cursor row's _id, supplied by SimpleCursorAdapter.
		i.putExtra("SentMsgID", id);
		startActivityForResult(i, SUB_ACTIVITY_MSGSENT);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SUB_ACTIVITY_MSGSENT){
			// Re-reads the sent table whatever resultCode ViewSentMessage returns.
			fillSentMes();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
	Dialog theDialog = null;
	// A non-cancelable alert whose Ok button removes the cached dialog and closes the screen.
	if(id == DIALOG_CONC_ERROR){
		theDialog = new AlertDialog.Builder(MessageSent.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Attention")
		.setMessage("A network error has occurred.")
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				removeDialog(DIALOG_CONC_ERROR);
				MessageSent.this.finish();
			}
		}).create();	
	}


	return theDialog;
	}
	public void getUserAccdata(){
		mDb.open();
		cr = mDb.fetchUserAccData(1);
		mDb.close();
		// Reads the email from account row 1 and expects that row to exist.
		cr.moveToFirst();
		usermail = cr.getString(cr
				.getColumnIndexOrThrow("email"));
		cr.close();
	}
	protected void onDestroy() {
		super.onDestroy();
		isActivityRunnig = false;
		handler.removeCallbacks(sentMsgThread);
	}
}
