/*
 * Shows the signed-in user's products fetched from the server, and lets the user delete them or
 * open one in a detail screen. onCreate reads the email from the local database and starts a
 * thread running filldata, which posts the email and, if the reply is blank, parses a product XML
 * feed and hands the result to handler in a Message. The shared flag tells handler what arrived: 0
 * for data, 1 for a failure, 2 for no products. Delete mode rebuilds the adapter so each row shows
 * a delete button. A confirmed delete runs on deleteThread and is finished by delhandler.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.Serializable;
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

public class ViewRegisterProduct extends ListActivity implements Serializable{
	private static final int DIALOG_LOADING = 847;
	private static final int DIALOG_CONC_ERROR = 759;
	private static final int SUB_ACTIVITY_RESULT = 907;
	private static final int DIALOG_ALERT = 85;
	DefaultHttpClient client;
	HttpResponse response;
	HttpPost post;
	CyviRiaDbAdapter mDb;
	Cursor cr;
	String email;
	List<NameValuePair> pairs;
	MyAdapter adapter;
	ProgressBar progBar;
	LinearLayout bottomButLayout;
	/**
	 * Read by MyAdapter.getView to show or hide each row's delete button; only the Delete and Done
	 * buttons change it.
	 */
	boolean isDelete= false;
	TextView emptyListTxt;
	HttpParams httpParameters;	
	ProgressDialog dialog;
	/**
	 * productid and listPosition are set together by a row's delete button, then read by
	 * deleteProduct's thread and by delhandler, so only one pending delete is tracked at a time.
	 */
	String productid;
	int listPosition;
	/**
	 * Set true in onCreate and false in onDestroy. Both handlers skip all view work when it is
	 * false, so a reply that arrives after destroy does not touch the views that onDestroy nulled.
	 */
	boolean isActivityRunnig=false;
	/**
	 * Written by the worker thread just before it sends its Message and read by handler. filldata
	 * only ever sets it to 1 or 2.
	 */
	int flag=0;
	/**
	 * Connection timeout in milliseconds (15 seconds), applied to each new client.
	 */
	int timeoutConnection = 15000;
	List<Map<String, ?>> productRegister = new LinkedList<Map<String, ?>>();
	/**
	 * Built during activity construction, so it is bound to the main thread's looper and
	 * handleMessage can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			connThread.interrupt();
			if(isActivityRunnig){
				// Clears the old list, which the current adapter still holds. On flag 1 or 2 the
				// screen is therefore left with no rows.
				productRegister.clear();
				progBar.setVisibility(View.GONE);
				if(flag==0){				
					// msg.obj holds the parsed list only when flag is 0; otherwise it is null or
					// "error" and is never read.
					productRegister= (List<Map<String, ?>>) msg.obj;
					if(productRegister.size()!=0){
						emptyListTxt.setVisibility(View.GONE);
						bottomButLayout.setVisibility(View.VISIBLE);					
						// The order of the from keys matters: MyAdapter reads them by index (0 id,
						// 1 name, 2 thumb, 3 price, 4 date).
						adapter = new MyAdapter(ViewRegisterProduct.this,productRegister,R.layout.reg_product_row,new String[]{ "PRODUCT_ID","PRODUCT_NAME","THUMB","PRICE","DATE"},new int[]{R.id.TextView01,R.id.TextView02,R.id.TextView03});
						setListAdapter(adapter);	
					}else{
						emptyListTxt.setVisibility(View.VISIBLE);
						bottomButLayout.setVisibility(View.GONE);
					}
				}else if(flag==1){
					// The error dialog's OK button finishes the activity.
					showDialog(DIALOG_CONC_ERROR);
				}else if(flag==2){
					emptyListTxt.setVisibility(View.VISIBLE);
					bottomButLayout.setVisibility(View.GONE);
				}
				
			}

		}

	};
	Thread connThread, deleteThread;
	String responseEntity = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new CyviRiaDbAdapter(this);
		setContentView(R.layout.viewall_products);
		isActivityRunnig=true;
		getUserAccdata();
		emptyListTxt = (TextView) findViewById(R.id.empty);
		bottomButLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
		progBar = (ProgressBar) findViewById(R.id.progress);
		final Button deleteBut = (Button)findViewById(R.id.Button02);
		final Button doneBut = (Button)findViewById(R.id.Button01);
		
		//set customize fonts
		deleteBut.setTypeface(CyviRia.fontStyle);
		doneBut.setTypeface(CyviRia.fontStyle);
		
		
		emptyListTxt.setVisibility(View.GONE);
		bottomButLayout.setVisibility(View.GONE);
		progBar.setVisibility(View.VISIBLE);
		// Runs the network fetch off the main thread; its result reaches the UI only through
		// handler.
		connThread = new Thread() {
			@Override
			public void run() {
				filldata();
			}
		};
		connThread.start();	
		deleteBut.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				isDelete=true;
				deleteBut.setVisibility(View.GONE);
				doneBut.setVisibility(View.VISIBLE);
				// A new adapter is built so every row is inflated again with delete buttons
				// visible. Done does the same to hide them.
				adapter = new MyAdapter(ViewRegisterProduct.this,productRegister,R.layout.reg_product_row,new String[]{ "PRODUCT_ID","PRODUCT_NAME" ,"THUMB","PRICE","DATE"},new int[]{R.id.TextView01,R.id.TextView02,R.id.TextView03});
				setListAdapter(adapter);
			}			
		});
		doneBut.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				isDelete=false;				
				deleteBut.setVisibility(View.VISIBLE);
				doneBut.setVisibility(View.GONE);
				adapter = new MyAdapter(ViewRegisterProduct.this,productRegister,R.layout.reg_product_row,new String[]{ "PRODUCT_ID","PRODUCT_NAME" ,"THUMB","PRICE","DATE"},new int[]{R.id.TextView01,R.id.TextView02,R.id.TextView03});
				setListAdapter(adapter);
			}
			
		});
	}
	/**
	 * Runs on a background thread and writes the shared fields client, post, response and pairs,
	 * which deleteThread also writes. It POSTs the email to create_xml.php. A reply that is blank
	 * after trimming counts as success and leads to parsing products.xml. Any other reply, or any
	 * exception, sends "error" with flag 1.
	 */
	private void filldata() {
		httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
		client = new DefaultHttpClient(httpParameters);
		post = new HttpPost(CyviRia.CyviRiaURL + "create_xml.php");
		responseEntity="";
		try{			
			pairs = new ArrayList<NameValuePair>() ;
			pairs.add(new BasicNameValuePair("email",email));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			response = client.execute(post);		
			responseEntity = EntityUtils.toString(response.getEntity());
			responseEntity =responseEntity.trim();
			if(responseEntity.equalsIgnoreCase("")){
				try {
					BaseFeedParser parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/products.xml");
					List<Map<String, ?>> productData = parser.parse();
					// A first map that prints as "{}" means the feed had no products, so flag 2 is
					// set. An empty result list makes get(0) throw, and the catch below then
					// reports flag 1.
					if(productData.get(0).toString().equalsIgnoreCase("{}")){
						flag=2;
						// send message to main thread
						Message myMessage = new Message();
						// A null obj is fine here because handler reads msg.obj only when flag is
						// 0.
						myMessage.obj = null;
						handler.sendMessage(myMessage);
					}else{
						Message myMessage = new Message();
						myMessage.obj = productData;
						handler.sendMessage(myMessage);
					}					
				}catch(Exception e){
					flag=1;
					Message myMessage = new Message();
					myMessage.obj = "error";
					handler.sendMessage(myMessage);
				}
			}else{
				flag=1;
				Message myMessage = new Message();
				myMessage.obj = "error";
				handler.sendMessage(myMessage);
			}
		}catch(Exception e){
			flag=1;
			Message myMessage = new Message();
			myMessage.obj = "error";
			handler.sendMessage(myMessage);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ALERT:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Attention")
						.setMessage("Are you sure you want to delete this product from server?")
						.setCancelable(false)
						.setPositiveButton("YES",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										// deleteProduct dismisses this dialog itself.
										deleteProduct();
									}
								})
						.setNegativeButton("NO",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}});
				return alertDialog.create();
		case DIALOG_CONC_ERROR:
			AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Attention")
		.setMessage("A network error has occurred.")
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				dialog.dismiss();
				// Removing the cached instance before finish keeps it from being reused.
				removeDialog(DIALOG_CONC_ERROR);
				finish();
			}
		});
			return alertDialog1.create();
		case DIALOG_LOADING:
			dialog = new ProgressDialog(this);
			dialog.setMessage("Please wait while loading...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		}
		return null;
	}
	/**
	 * Swaps the confirmation for the loading dialog, then posts product_id to delete_product.php
	 * on a new thread. A Message is sent on success and on exception alike, so delhandler always
	 * runs and dismisses the loading dialog.
	 */
	private void deleteProduct(){
		dismissDialog(DIALOG_ALERT);
		showDialog(DIALOG_LOADING);
		deleteThread = new Thread() {
			@Override
			public void run() {
				Message myMessage = new Message();
				httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
				client = new DefaultHttpClient(httpParameters);
				post = new HttpPost(CyviRia.CyviRiaURL + "delete_product.php");
				try{
					pairs = new ArrayList<NameValuePair>() ;
					pairs.add(new BasicNameValuePair("product_id",productid));
					post.setEntity(new UrlEncodedFormEntity(pairs));
					response = client.execute(post);		
					// The trimmed reply body is passed on as-is; delhandler compares it to "TRUE".
					myMessage.obj = EntityUtils.toString(response.getEntity()).trim();
				}catch(Exception e){
					myMessage.obj = "error";
				}
				delhandler.sendMessage(myMessage);
			}
		};
		deleteThread.start();
	}
	/**
	 * Removes the row only on a case-insensitive "TRUE" reply; any other reply shows the error
	 * dialog, which closes the screen. For example, deleting position 1 of 3 rows leaves 2 rows
	 * and a new adapter. Deleting the only row clears the adapter and shows the empty text.
	 */
	private Handler delhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			deleteThread.interrupt();
			if(isActivityRunnig){
				dismissDialog(DIALOG_LOADING);
				if(msg.obj.toString().equalsIgnoreCase("TRUE")){					
					productRegister.remove(listPosition);
					if(productRegister.size()>0){
						adapter = new MyAdapter(ViewRegisterProduct.this,productRegister,R.layout.reg_product_row,new String[]{ "PRODUCT_ID","PRODUCT_NAME","THUMB","PRICE","DATE"},new int[]{R.id.TextView01,R.id.TextView02,R.id.TextView03});
						setListAdapter(adapter);
					}else{
						setListAdapter(null);
						emptyListTxt.setVisibility(View.VISIBLE);
						bottomButLayout.setVisibility(View.GONE);
					}									
				}else{
					showDialog(DIALOG_CONC_ERROR);
				}
			}
		}
	};
	/**
	 * Reads rows straight from mdata by position and uses the from keys by index rather than
	 * SimpleAdapter's own binding. The to array is passed to super but not used in getView.
	 */
	private class MyAdapter extends SimpleAdapter {
		LayoutInflater mInflater;
		List<Map<String, ?>> mdata;
		String[] mStrings;
		int[] mTo;
		public ImageLoader imageLoader;
		public MyAdapter(Context context, List<Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.mdata = data;
			mStrings = from;
			mTo = to;
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//Create ImageLoader object to download and show image in list
			imageLoader = new ImageLoader(getBaseContext());
		}
		public int getCount() {
			return mdata.size();
		}
		public Object getItem(int position) {
			return mdata.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView,ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View v = mInflater.inflate(R.layout.reg_product_row, null, false);
			TextView tvName = (TextView)v.findViewById(R.id.TextView01);
			TextView tvPrice = (TextView)v.findViewById(R.id.TextView02);
			TextView tvDate = (TextView)v.findViewById(R.id.TextView03);			
			ImageView thumbImage = (ImageView) v.findViewById(R.id.ImageView01);
			ImageButton deleteIB = (ImageButton)v.findViewById(R.id.ImageButton01);
			tvName.setText(mdata.get(position).get(mStrings[1]).toString());
			tvPrice.setText("$"+mdata.get(position).get(mStrings[3]).toString());
			tvDate.setText(mdata.get(position).get(mStrings[4]).toString());			
            // The thumbnail is loaded only when the value is non-empty and is not exactly
            // CyviRia.CyviRiaURL; otherwise the ImageView keeps its layout default.
            if (!mdata.get(position).get(mStrings[2]).toString().equalsIgnoreCase("")) {                 
                if(!mdata.get(position).get(mStrings[2]).toString().equalsIgnoreCase(CyviRia.CyviRiaURL)){
                	imageLoader.DisplayImage(mdata.get(position).get(mStrings[2]).toString(),ViewRegisterProduct.this,thumbImage);
                }
			}			 
			if(isDelete){					
				deleteIB.setVisibility(View.VISIBLE);
			}else{
				deleteIB.setVisibility(View.GONE);
			}
			deleteIB.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					// The listener captures position, so it records this row's id and index before
					// the confirmation dialog asks about it.
					productid = mdata.get(position).get(mStrings[0]).toString();
					listPosition=position;
					showDialog(DIALOG_ALERT);
				}				
			});
			return v;
		}	
	}
	/**
	 * Loads the email of the account record fetched with id 1. If that cursor has no row,
	 * moveToFirst fails and getString throws.
	 */
	public void getUserAccdata() {
		mDb.open();
		cr = mDb.fetchUserAccData(1);
        mDb.close();
        cr.moveToFirst();
        email=cr.getString(cr.getColumnIndexOrThrow("email"));
        cr.close();
	}	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this,MyProductView.class);
		i.putExtra("Productdata",(Serializable)productRegister.get(position));
		startActivityForResult(i, SUB_ACTIVITY_RESULT);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==SUB_ACTIVITY_RESULT){
			mDb.open();
			cr = mDb.fetchTempData(1);
			mDb.close();
			if(cr.getString(cr.getColumnIndexOrThrow("is_edit")).equalsIgnoreCase("YES")){
				connThread = new Thread() {
					@Override
					public void run() {
						filldata();
					}
				};
				connThread.start();
			}
			cr.close();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(adapter!=null){
			// Stops image downloads while the screen is not visible.
			adapter.imageLoader.stopThread(); // interrupt thread when pause activity
		} 
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared first so that any reply still in flight is ignored by both handlers before the
		// fields below are nulled.
		isActivityRunnig=false;
		handler.removeCallbacks(connThread);
		if(adapter!=null){			
			adapter.imageLoader.clearCache();
			adapter.imageLoader.stopThread();
			adapter=null;
		}
		progBar=null;
		email=null;
		productid=null;
		dialog=null;
		mDb=null;
		emptyListTxt=null;
		bottomButLayout=null;
		productRegister.clear();
		productRegister=null;
		System.gc();
	}	
}
