/*
 * Shows the user's notification keywords for either the buyer or the seller side, chosen by the
 * launch intent's FROM extra. It reads them from the local database for the account email. If
 * there are none, it fetches them on a background thread and hands them to a UI-thread handler,
 * which stores them and rebuilds the list. Deleting follows a similar path: the row's button
 * records rowId and keyWord, a confirm dialog starts a delete thread, and delhandler removes the
 * local row when the server agrees. The threads and the UI share the fields flag, myMessage, cr,
 * email and the HTTP objects.
 */
package com.cyviria.CyviRia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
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

public class PushTags extends ListActivity {

		
	  /**
	   * Request code for launching AddTags; onActivityResult reloads the list for this code
	   * whatever the resultCode.
	   */
	  private static int SUB_ACTIVITY_RESULT = 26;
	  /**
	   * Dialog ids passed to showDialog and matched in onCreateDialog.
	   */
	  private static int DIALOG_DELETE_ALERT = 90;
	  private static int DIALOG_CONC_ERROR = 60;
	
	  DefaultHttpClient client;

	  HttpPost post;

	  HttpResponse response;

	  HttpParams httpParameters;
	  
	  List<NameValuePair> pairs;

	  Thread connThread;
	  
	  Cursor cr;

		String email, fromBuyerSeller;

		ProgressBar progBar;

		TextView  emptyTxt;

		CyviRiaDbAdapter mDb;
		
	   	Thread deleteThread;
		
		Message myMessage;
		
		/**
		 * flag is set by getMyKeywords before it sends its message: 1 means a network or parse
		 * failure, 2 means the feed had no keywords, and 0, the initial value, means msg.obj holds
		 * the keyword list. rowId is the _id of the row picked for deletion, which delhandler
		 * reads.
		 */
		int flag = 0, rowId;
		
		/**
		 * Backing data for the adapter: one map per row with string values under "keyword" and
		 * "id". It is cleared and refilled on every reload.
		 */
		List<Map<String, ?>> keywordList = new LinkedList<Map<String, ?>>();
		
		MyAdapter keywordAdapter;

		String keyWord;

		/**
		 * True from onCreate until onDestroy; both handlers skip all UI work once it is false,
		 * because replies can arrive after the activity is gone.
		 */
		boolean isActivityRunnig = false;
		
		/**
		 * In milliseconds: 15*1000 gives a 15 second connection timeout. No socket timeout is set.
		 */
		int timeoutConnection = 15*1000;
		
		String responseEntity="";
		
		/**
		 * Created during field initialisation on the activity's thread, so handleMessage runs on
		 * the UI thread and may touch views and the database adapter.
		 */
		private Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	connThread.interrupt();
			    if(isActivityRunnig){	    	    	
			    	progBar.setVisibility(View.GONE);
			    	if(flag == 1){
						showDialog(DIALOG_CONC_ERROR);
			    	}else if(flag == 2){
			    		emptyTxt.setVisibility(View.VISIBLE);
			    	}else if(flag == 0){
			    			    		
			    		// Only reached with flag 0, so obj is the List<String> from the parser.
			    		// Each entry may hold several comma-separated keywords: the entries
			    		// "shoes,bags" and "hats" become three rows, shoes, bags and hats.
			    		List<String> keywordData = (List<String>) msg.obj;
			    		
				    	mDb.open();
				    	
				    	// Any FROM value other than "Buyer", ignoring case, is treated as the
				    	// seller side, here and everywhere else in the class.
				    	if(fromBuyerSeller.equalsIgnoreCase("Buyer")){		    		
					    	for(int i= 0; i< keywordData.size(); i++){
					    		if(keywordData.get(i).contains(",")){
					    			String[] temp = keywordData.get(i).split(",");
					    			for(int j= 0; j< temp.length; j++){
					    		    	mDb.createBuyerKeyword(temp[j], email);
					    			}
					    		}else{
					    			mDb.createBuyerKeyword(keywordData.get(i), email);
					    		}
					    	}		    	
				    	}else{
					    	for(int i= 0; i< keywordData.size(); i++){
					    		if(keywordData.get(i).contains(",")){
					    			String[] temp = keywordData.get(i).split(",");
					    			for(int j= 0; j< temp.length; j++){
					    		    	mDb.createSellerKeyword(temp[j], email);
					    			}
					    		}else{
					    			mDb.createSellerKeyword(keywordData.get(i), email);
					    		}
					    	}		    	
				    	}
				    	mDb.close();
				    	// Re-reads from the database instead of using keywordData, so each row
				    	// carries its generated _id, which deletion needs.
				    	setList();				
			    	}
			    }
		    }
		};
		
		/**
		 * Adapter that inflates a fresh server_tags_row for every position rather than reusing
		 * convertView. It shows the value under from[0] and gives each row a delete button that
		 * reads from[1] as the row id.
		 */
		private class MyAdapter extends SimpleAdapter {

			List<Map<String, ?>> mdata;

			String[] mStrings;

			int[] mTo;

			LayoutInflater mInflater;

			TextView keywords;

			ImageButton deletebut;

			View view;

			public MyAdapter(Context context, List<Map<String, ?>> data,
					int resource, String[] from, int[] to) {
				super(context, data, resource, from, to);
				mdata = data;
				mStrings = from;
				mTo = to;
				mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				view = mInflater
						.inflate(R.layout.server_tags_row, null,
								false);
				keywords = (TextView) view.findViewById(R.id.TextView01);				
				deletebut = (ImageButton) view.findViewById(R.id.ImageButton01);
				deletebut.setVisibility(View.VISIBLE);
				keywords.setText(mdata.get(position).get(mStrings[0]).toString());
				deletebut.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Copies the row's _id and keyword into activity fields that the Ok button
						// and delhandler read later. A second tap before a delete finishes
						// overwrites them.
						rowId = Integer.parseInt(mdata.get(position).get(mStrings[1]).toString());
						keyWord = mdata.get(position).get(mStrings[0]).toString();
						showDialog(DIALOG_DELETE_ALERT);
					}
				});
				return view;
			}
			

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mDb = new CyviRiaDbAdapter(this);
			setContentView(R.layout.list_push_noti_tags);
			isActivityRunnig = true;
			// The launch intent must carry extras with FROM; if there are no extras, getExtras()
			// returns null and this line throws.
			fromBuyerSeller = this.getIntent().getExtras().getString("FROM");

			progBar = (ProgressBar) findViewById(R.id.ProgressBar01);

			emptyTxt = (TextView) findViewById(R.id.empty);
			emptyTxt.setText("No Keywords");

			Button addTagBut  = (Button) findViewById(R.id.Button01);
			addTagBut.setTypeface(CyviRia.fontStyle);
		
		    // Loads email first: the queries below and the network thread both read it.
		    getUserAccdata();
			
			progBar.setVisibility(View.VISIBLE);
			emptyTxt.setVisibility(View.GONE);	
			mDb.open();
			if(fromBuyerSeller.equalsIgnoreCase("Buyer")){
				setTitle("Notify me of Sellers");
				cr =  mDb.fetchBuyerKeywordData(email);
			}else{
				setTitle("Notify me of Buyers");
				cr =  mDb.fetchSellerKeywordData(email);
			}
			
			mDb.close();
			
		    keywordList.clear();
			
			// Rows found locally are shown at once; otherwise the code falls back to the server.
			if(cr.getCount() > 0){
				
				progBar.setVisibility(View.GONE);
					
				// moveToFirst followed by getCount() iterations of moveToNext visits each row
				// once.
				cr.moveToFirst();
				
				for (int i = 0; i < cr.getCount(); i++) {
					
					Map<String, String> tempMap = new HashMap<String, String>();
					tempMap.put("keyword", cr.getString(cr.getColumnIndexOrThrow("keywords")));							
					tempMap.put("id", cr.getString(cr.getColumnIndexOrThrow("_id")));
					keywordList.add(tempMap);
				
					cr.moveToNext();
				}		
				
			 	// Only TextView01 is bound through to; the "id" key is read directly by the row's
			 	// delete button.
			 	keywordAdapter = new MyAdapter(PushTags.this, keywordList, R.layout.server_tags_row, 
			    		new String[] { "keyword","id" },new int[] { R.id.TextView01 });
				  
				setListAdapter(keywordAdapter);
			}else{
				// Clears this side's stored push tags through the adapter before the server copy
				// is fetched and inserted by the handler.
				mDb.open();
				if(fromBuyerSeller.equalsIgnoreCase("Buyer")){
					mDb.deleteAllBuyerPushTags();
				}else{
					mDb.deleteAllSellerPushTags();
				}						
				mDb.close();
				// Keeps the HTTP call off the UI thread; the result returns only through handler.
				connThread=new Thread(){
				    public void run() {
				    	getMyKeywords();
				    }	
				};
				connThread.start();
			}
			// Closed in both branches; the rows have already been copied into keywordList.
			cr.close();
			
			addTagBut.setOnClickListener(new View.OnClickListener() {
				
				
				public void onClick(View v) {	
					// The FromClass extra tells AddTags which side to add to; the list is
					// refreshed in onActivityResult.
					Intent i = new Intent(getBaseContext(), AddTags.class);	
					if(fromBuyerSeller.equalsIgnoreCase("Buyer")){
						i.putExtra("FromClass", "Buyer");
					}else{
						i.putExtra("FromClass", "Seller");
					}
					startActivityForResult(i, SUB_ACTIVITY_RESULT);			     
				}
			});
		}
		
		/**
		 * Runs on connThread and always sends exactly one message to handler. It POSTs the email
		 * to a side-specific script, and only an empty reply after trimming counts as success. It
		 * then parses the side's XML feed; any non-empty reply or any exception sets flag 1.
		 */
		private void getMyKeywords() {
			
	    	myMessage = new Message();
			
			httpParameters = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			
			client = new DefaultHttpClient(httpParameters);

			if (fromBuyerSeller.equalsIgnoreCase("Buyer")) {
				post = new HttpPost( CyviRia.CyviRiaURL + "get-buyerpush.php");

			} else {
				post = new HttpPost(CyviRia.CyviRiaURL + "get-seller.php");
			}
			
			// Reset so that text from an earlier request cannot carry into the check below.
			responseEntity = "";
			
			try {
				
				pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("email", email));
				post.setEntity(new UrlEncodedFormEntity(pairs));
				response = client.execute(post);
				responseEntity = EntityUtils.toString(response.getEntity());				
				responseEntity = responseEntity.trim();	
			
				if(responseEntity.equalsIgnoreCase("")){
					
					try{	
						BaseFeedParser parser;
						if(fromBuyerSeller.equalsIgnoreCase("Buyer")){						
						    parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/buyerpush.xml");
						}else{
						    parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/sellerpush.xml");
						}
						List<String> keywordData = parser.parsePushKeyword();
	    			
						// An empty feed sets flag 2, and the handler then shows the "No Keywords"
						// text.
						if(keywordData.size() == 0){
	    					
							flag = 2;
							myMessage.obj = null;
			        	    handler.sendMessage(myMessage);
	    				}else{
	    				
	    					myMessage.obj = keywordData;
			        	    handler.sendMessage(myMessage);
	    				}	        	    
	    			}catch(Exception e){
	    				flag = 1;
	    				myMessage.obj = "error";
		        	    handler.sendMessage(myMessage);
	    			}
					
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

		/**
		 * Rebuilds keywordList and a new adapter from the database for the current email. When
		 * there are no rows it only shows the empty text.
		 */
		private void setList() {	
			
			mDb.open();	
			if(fromBuyerSeller.equalsIgnoreCase("Buyer")){
				cr =  mDb.fetchBuyerKeywordData(email);		
			}else{
				cr =  mDb.fetchSellerKeywordData(email);		
			}
			
			mDb.close();
			
		    keywordList.clear();
			
			if(cr.getCount() > 0){
			
				cr.moveToFirst();
				
				for (int i = 0; i < cr.getCount(); i++) {
					
					Map<String, String> tempMap = new HashMap<String, String>();
					tempMap.put("keyword", cr.getString(cr.getColumnIndexOrThrow("keywords")));							
					tempMap.put("id", cr.getString(cr.getColumnIndexOrThrow("_id")));
					keywordList.add(tempMap);
				
					cr.moveToNext();
				}		
				
			 	keywordAdapter = new MyAdapter(PushTags.this, keywordList, R.layout.server_tags_row, 
			    		new String[] { "keyword","id" },new int[] { R.id.TextView01 });
				  
				setListAdapter(keywordAdapter);
			}else{
					emptyTxt.setVisibility(View.VISIBLE);
			}
			cr.close();
		}	
		
       /**
        * Reads email from the account row with id 1. That row must exist: on an empty cursor,
        * getString after moveToFirst throws. It is called both from onCreate and from the delete
        * thread.
        */
       public void getUserAccdata(){
			
			mDb.open();

			cr= mDb.fetchUserAccData(1L);
			

			mDb.close();
			
			cr.moveToFirst();

			email = cr.getString(cr.getColumnIndexOrThrow("email"));

			cr.close();
		}
		
       /**
        * Performs the same reload as setList, but also hides the empty text when rows exist, since
        * it may have been shown before keywords were added.
        */
       @Override
       protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == SUB_ACTIVITY_RESULT) {				
				
				mDb.open();	
				if(fromBuyerSeller.equalsIgnoreCase("Buyer")){
					cr =  mDb.fetchBuyerKeywordData(email);		
				}else{
					cr =  mDb.fetchSellerKeywordData(email);		
				}
				
				mDb.close();
				
			    keywordList.clear();
				
				if(cr.getCount() > 0){
					emptyTxt.setVisibility(View.GONE);
					cr.moveToFirst();
					
					for (int i = 0; i < cr.getCount(); i++) {
						
						Map<String, String> tempMap = new HashMap<String, String>();
						tempMap.put("keyword", cr.getString(cr.getColumnIndexOrThrow("keywords")));							
						tempMap.put("id", cr.getString(cr.getColumnIndexOrThrow("_id")));
						keywordList.add(tempMap);
					
						cr.moveToNext();
					}		
					
				 	keywordAdapter = new MyAdapter(PushTags.this, keywordList, R.layout.server_tags_row, 
				    		new String[] { "keyword","id" },new int[] { R.id.TextView01 });
					  
					setListAdapter(keywordAdapter);
				}else{
						emptyTxt.setVisibility(View.VISIBLE);
				}
				cr.close();
			}
		}
	
       /**
        * Both dialogs' buttons call removeDialog, so each showDialog builds a fresh dialog. An
        * unknown id returns null.
        */
       @Override
       protected Dialog onCreateDialog(int id) {

			Dialog details=null;
			
			
			if(id==DIALOG_DELETE_ALERT) {

				// Not cancelable, so the user has to choose Ok or Cancel.
				details = new AlertDialog.Builder(PushTags.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Attention")
				.setMessage("Are you sure you want to delete this keyword")
				.setCancelable(false)
				.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							
							dialog.dismiss();								
							removeDialog(DIALOG_DELETE_ALERT);							
							// The delete uses the keyWord and rowId captured by the tapped row's
							// button.
							startThreadtoDel();											
						}
						
					}
				)
				.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {											                
							dialog.dismiss();								
							removeDialog(DIALOG_DELETE_ALERT);
						}
					}
				)
				.create();
				
				return details;
			}else if(id==DIALOG_CONC_ERROR) {

				details = new AlertDialog.Builder(PushTags.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Attention")
				.setMessage("A network error has occurred.")	
				.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							
							dialog.dismiss();								
							removeDialog(DIALOG_CONC_ERROR);								
						
						}
					}
				)
				.create();
				
				return details;
			}

			return null;
				
		}
       
       /**
        * Runs deleteKeyword off the UI thread; its result comes back through delhandler.
        */
       private void startThreadtoDel(){    	   
    	   deleteThread=new Thread(){
				public void run() {
					deleteKeyword(keyWord);
				}	
			};
			deleteThread.start();   
       }
       
       /**
        * POSTs email and keyword to a side-specific script. A trimmed reply of "TRUE", ignoring
        * case, maps to "successfull"; anything else, or any exception, maps to "error". Either way
        * exactly one message goes to delhandler.
        */
       private void deleteKeyword(String keyword) {
   		
   		myMessage = new Message();
   		
   		httpParameters = new BasicHttpParams();

   		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			
   		client = new DefaultHttpClient(httpParameters);

			if (fromBuyerSeller.equalsIgnoreCase("Buyer")) {
				post = new HttpPost( CyviRia.CyviRiaURL + "delete_byers.php");

			} else {
				post = new HttpPost(CyviRia.CyviRiaURL + "delete_seller.php");
			}
			
			try {
				// Reloads email from the database before building the request.
				getUserAccdata();
				pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("email", email));
	    		pairs.add(new BasicNameValuePair("keyword", keyword));			
	    		post.setEntity(new UrlEncodedFormEntity(pairs));
	    		response = client.execute(post);
	    		responseEntity = EntityUtils.toString(response.getEntity());
	    		responseEntity = responseEntity.trim();
	    		   
	    		myMessage.obj = responseEntity.equalsIgnoreCase("TRUE") ? "successfull" : "error";
       	    	delhandler.sendMessage(myMessage);
				
			} catch (Exception e) {
				myMessage.obj = "error";
           	    delhandler.sendMessage(myMessage);
			}
				
		}
       
       /**
        * On "successfull", deletes the local row by rowId and reloads the list. Any other reply
        * shows the network error dialog.
        */
       private Handler delhandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	deleteThread.interrupt();
			    if(isActivityRunnig){	    	
			    	if(msg.obj.toString().equalsIgnoreCase("successfull")){			
						mDb.open();
						if(fromBuyerSeller.equalsIgnoreCase("Buyer")){
							mDb.deleteBuyerKeyword(rowId);
						}else{
							mDb.deleteSellerKeyword(rowId);
						}			
						mDb.close();
				    	setList();
			    	}else{
			    		showDialog(DIALOG_CONC_ERROR);
			    	}
			    }
		    }
		};
	
	    
	    @Override
	    protected void onDestroy() {
	    	super.onDestroy();
	    	// Cleared after super.onDestroy so that late replies from either thread skip their UI
	    	// work.
	    	isActivityRunnig = false;
	    	handler.removeCallbacks(connThread);
	    	delhandler.removeCallbacks(deleteThread);
	    	System.gc();
	    }
	
}
