/*
 * Lets the user choose or type comma-separated keywords and saves them for a buyer or a seller,
 * depending on the "FromClass" extra. onCreate starts a thread that parses the server's keyword
 * XML and sends the result to handler, which fills the list or shows an empty or network message;
 * tapping a row appends that keyword to the edit field. The save button drops keywords already in
 * the local table and starts a thread that posts the rest to the server; handlerKey then stores
 * them locally and finishes, or shows the network error dialog. isActivityRunnig is true from
 * onCreate to onDestroy, so late messages skip all UI work.
 */
package com.cyviria.CyviRia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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

public class AddTags extends ListActivity {
	
	HttpPost post;
	HttpParams httpParameters;
	int timeoutConnection;
	Thread saveThread,connThread;
	List<String> keywordData;
	String keyTags,whichClass,allKeywords,email;
	DefaultHttpClient client;
	EditText keywordsET;
	CyviRiaDbAdapter mDb;
	Message myMessage;
	Cursor cr;
	ProgressDialog dialog;
	ArrayAdapter<String> list;
	ProgressBar progBar;
	List<String> keywordList;
	TextView emptyTxt;
	/**
	 * Set to 1 by getKeywords on failure, so handler knows msg.obj holds the string "error" rather
	 * than a keyword list.
	 */
	int flag;
	boolean isActivityRunnig;
	
	
	public AddTags() {
		allKeywords = "";
		keyTags = "";  
		keywordList =new ArrayList<String>();
		flag =0;
		isActivityRunnig=false;
		// Connect timeout in milliseconds, set again before each save request.
		timeoutConnection = 15000;
		keywordData=new ArrayList<String>();
		}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {		
			connThread.interrupt();
			if(isActivityRunnig){
				progBar.setVisibility(View.GONE);
				if(flag ==0){
					
					// When flag is 0, msg.obj is the list returned by parseKeyword.
					keywordList=(List<String>) msg.obj;
					// An empty list leaves both the list and the empty text untouched, so only the
					// progress bar disappears.
					if(keywordList.size()!=0){
						// A first entry that is an empty string is treated as no keywords at all.
						if(!keywordList.get(0).equalsIgnoreCase(""))
						{
							list = new ArrayAdapter<String>(AddTags.this, R.layout.server_tags_row, R.id.TextView01, keywordList);
							setListAdapter(list);
						}else{
							emptyTxt.setVisibility(View.VISIBLE);
							emptyTxt.setText("No Keywords Available!");
						}
						
				}
				
		  }
				else {
					emptyTxt.setVisibility(View.VISIBLE);
					emptyTxt.setText("No network connection!");
					
				} 
			
				}}		
	};//end of handler
	
	
	private Handler handlerKey = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			saveThread.interrupt();
			if(isActivityRunnig){
			// Dialog 10 may not be showing, so any failure to dismiss it is ignored.
			try{ dismissDialog(10);} catch(Exception ie){}
			
			// updateInKeywordTable sends "successful" only when one of its two server replies is
			// TRUE.
			if(msg.obj.toString().equalsIgnoreCase("successful")){
				
				mDb.open();
				
				if(whichClass.equalsIgnoreCase("Buyer")){
					
					// keyTags was already filtered by onClick, but each part is checked against
					// the local table again before it is inserted.
					if(keyTags.contains(",")){
						
						String temp[] =keyTags.split(",");
						
						for(int j=0;j< temp.length;j++){
							temp[j]=temp[j].trim();
							
							cr=mDb.checkBuyerKeywordAlreadyPresent(temp[j]);
							if(cr.getCount() ==0){
								
								mDb.createBuyerKeyword(temp[j],email);
							}	
							cr.close();
						}
					
					
					}else {

							// A single keyword is inserted without a check because onClick has
							// already blanked keyTags if it was present.
							mDb.createBuyerKeyword(keyTags.replace(" ",""),email);
					}
						
				}else{
					
					if(keyTags.contains(",")){
						
						String temp[] =keyTags.split(",");
						
						for(int j=0;j< temp.length;j++){
							temp[j]=temp[j].trim();
							
							cr=mDb.checkSellerKeywordAlreadyPresent(temp[j]);
							if(cr.getCount() ==0){
								
								mDb.createSellerKeyword(temp[j],email);
							}	
							cr.close();
						}
					
					
					}else {

							mDb.createSellerKeyword(keyTags.replace(" ",""),email);
					}
				}
				
			mDb.close();
			finish();
					
				}else{
					showDialog(49);
					}
			
			}//end of isActivityRunning
		
	}//end handleMessage
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb =new CyviRiaDbAdapter(AddTags.this);
		setContentView(R.layout.add_tags);
		isActivityRunnig=true;
		
		// The extras must contain "FromClass"; any value other than "Buyer" (case ignored) takes
		// the seller path.
		whichClass =getIntent().getExtras().getString("FromClass");
		Button saveBut =(Button) findViewById(R.id.Button01);
		progBar=(ProgressBar) findViewById(R.id.ProgressBar01);
		emptyTxt=(TextView) findViewById(R.id.empty);
		keywordsET=(EditText) findViewById(R.id.EditText01);
		saveBut.setTypeface(CyviRia.fontStyle);	
		progBar.setVisibility(View.VISIBLE);
		emptyTxt.setVisibility(View.GONE);
		
		// The feed is fetched off the UI thread, and its result returns through handler.
		connThread=new Thread(){
			@Override
			public void run() {
				getKeywords();			
			}
		};	
		connThread.start();	
		
		saveBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!keywordsET.getText().toString().equalsIgnoreCase("")){					
					mDb.open();
				// All spaces are removed, so "red car, blue" becomes "redcar,blue" before
				// splitting.
				keyTags = keywordsET.getText().toString().replace(" ","");
				if(whichClass.equalsIgnoreCase("Buyer")){
				
					if(keyTags.contains(",")){
						
						// For example, "a,,b" with b already stored splits into a, empty and b;
						// the empty part is skipped and b is dropped, giving "a,", and the
						// trailing comma is then removed.
						String temp[] =keyTags.split(",");					
							keyTags="";
						for(int j=0;j< temp.length;j++){
							temp[j]=temp[j].trim();
							if(!temp[j].equalsIgnoreCase("")){
								cr=mDb.checkBuyerKeywordAlreadyPresent(temp[j]);
								if(cr.getCount() ==0){
								keyTags=keyTags+temp[j]+",";}	
								cr.close();
							}
						}
						// If every part was already stored, keyTags stays empty and the activity
						// finishes with no network call.
						if(keyTags.length()>0){
							keyTags=removeCharAt(keyTags, keyTags.length()-1);
						}
						
					}else{
						
							cr=mDb.checkBuyerKeywordAlreadyPresent(keyTags);
							if(cr.getCount() >0){
								keyTags="";
							}
							cr.close();
						
					}			
				}else{
					
					if(keyTags.contains(",")){
						String temp[] =keyTags.split(",");
						keyTags="";
						for(int j=0;j< temp.length;j++){
							temp[j]=temp[j].trim();
							if(!temp[j].equalsIgnoreCase("")){
								cr=mDb.checkSellerKeywordAlreadyPresent(temp[j]);
								if(cr.getCount() ==0){
								keyTags=keyTags+temp[j]+",";
								}
								cr.close();
							}
						}
						if(keyTags.length()>0){
							keyTags=removeCharAt(keyTags, keyTags.length()-1);
						}
					
					}else {
						
					
						cr=mDb.checkSellerKeywordAlreadyPresent(keyTags);
						if(cr.getCount() >0){
							keyTags="";
						}
						cr.close();
					
					}					
				}
				
				mDb.close();

				// An empty result means nothing new was entered, so there is nothing to send.
				if(!keyTags.equalsIgnoreCase("")){
				
				showDialog(10);
				saveThread= new Thread (){
					@Override
					public void run() {
						
						// The thread reads the keyTags field when it runs, after onClick has
						// finished filtering it.
						updateInKeywordTable(keyTags);
				}
			};
			
			saveThread.start();		
			
			}else{
				finish();
			}
				
			}else{
				
				// Dialog 78 reports the empty field.
				showDialog(78);
			}
					
		}//end onClick
	});//end setOnClickListener
		
		
}//end onCreate

private void getKeywords() {
	Message myMessage = new Message();
			
		try {
			
			keywordData.clear();
			
			BaseFeedParser parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/keywords.xml");
			
			keywordData = parser.parseKeyword();
		
			myMessage.obj =keywordData;
			handler.sendMessage(myMessage);
		
		}  catch(Exception e){
			flag =1;
			myMessage.obj ="error";
			handler.sendMessage(myMessage); 
			}
	
}//end of getKeywords

/**
 * Runs on saveThread. It posts the email and keywords to the buyer or seller push script, then
 * posts the keywords to keywords.php using the same client, and trims both replies. Any exception,
 * including one from a missing account row, is reported to handlerKey as "error".
 */
private void updateInKeywordTable(String keyTags) {
	myMessage = new Message();
		
	httpParameters = new BasicHttpParams();
	timeoutConnection=15000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	client = new DefaultHttpClient(httpParameters);
	
	if(whichClass.equalsIgnoreCase("Buyer")){
		post= new HttpPost(CyviRia.CyviRiaURL + "buyer-push.php");
	}else{		
		post= new HttpPost(CyviRia.CyviRiaURL + "seller-push.php");
	}
	
	try{
		getUserAccdata();
    
    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	pairs.add(new BasicNameValuePair("email", email));
	pairs.add(new BasicNameValuePair("keywords",keyTags ));
	
	post.setEntity(new UrlEncodedFormEntity(pairs));
	HttpResponse response =client.execute(post);
	
	String responseEntity = EntityUtils.toString(response.getEntity());
	responseEntity=responseEntity.trim();
	
	post= new HttpPost(CyviRia.CyviRiaURL + "keywords.php");
	List<NameValuePair> pairs1 = new ArrayList<NameValuePair>();
	pairs1.add(new BasicNameValuePair("keyword",keyTags));
	
	post.setEntity(new UrlEncodedFormEntity(pairs1));
	HttpResponse response1 =client.execute(post);
	String resKeyword = EntityUtils.toString(response1.getEntity());
	resKeyword = resKeyword.trim();
	
	// Success needs only one of the two scripts to answer TRUE.
	if(responseEntity.equalsIgnoreCase("TRUE") || resKeyword.equalsIgnoreCase("TRUE")){
		myMessage.obj ="successful";
		handlerKey.sendMessage(myMessage);
	}else{
		myMessage.obj ="error";
		handlerKey.sendMessage(myMessage);
		}
	
    
	}catch (Exception e) {
		myMessage.obj ="error";
		handlerKey.sendMessage(myMessage);
	
	} 

}//end updateInKeywordTable

/**
 * Fills the email field from the email column of the account row with id 1. An empty cursor makes
 * getString throw, and updateInKeywordTable catches that.
 */
public void getUserAccdata()
{
	 mDb.open();	 
 	
 	 cr=mDb.fetchUserAccData(1L);
 	 mDb.close();
 	 cr.moveToFirst();
 	 email=cr.getString(cr.getColumnIndexOrThrow("email"));
 	 cr.close();
 
}


@Override
protected Dialog onCreateDialog(int id){
	Dialog dialog = null;
	
	AlertDialog.Builder adb= new AlertDialog.Builder(AddTags.this);
	
	switch(id)
	{
	case 10:	
		this.dialog =new ProgressDialog(AddTags.this);
		this.dialog.setMessage("Please wait...");
		this.dialog.setIndeterminate(true);
		this.dialog.setCancelable(false);
		dialog = this.dialog;
		break;
	case 49:	
		dialog= adb.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Attention").
		setMessage("A network error has occurred.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
		break;	
	case 78:	
		dialog= adb.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Field Empty").
		setMessage("Keywords field cannot be empty!").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
		break;	
		}
	return dialog;
	
}

/**
 * Returns s without the character at pos, which must be from 0 to length-1. For example, "a,b,"
 * with pos 3 gives "a,b".
 */
public static String removeCharAt(String s, int pos) {
	  return s.substring(0, pos) + s.substring(pos + 1);
	}//end removeCharAt

@Override
protected void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
	allKeywords =keywordsET.getText().toString();
	if(allKeywords.equalsIgnoreCase("")){
		allKeywords=keywordList.get(position);
		keywordsET.setText(allKeywords);
		Selection.setSelection(keywordsET.getText(), keywordsET.getText().length());
	}else{
		allKeywords=allKeywords+","+keywordList.get(position);
		keywordsET.setText(allKeywords);
		Selection.setSelection(keywordsET.getText(), keywordsET.getText().length());
	}
}//end onListItemClick

@Override
protected void onDestroy() {
	super.onDestroy();
	// Once this is cleared, messages still arriving from either thread do nothing.
	isActivityRunnig=false;
	handler.removeCallbacks(connThread);
	handlerKey.removeCallbacks(saveThread);
	System.gc();
}
	

}//end of AddTags
