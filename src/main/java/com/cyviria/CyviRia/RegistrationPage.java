/*
 * Collects a username and password, checks the form locally, then registers the account with the
 * server on a worker thread. The worker posts the credentials, records the outcome in flag (0
 * success, 1 an exception, 2 any other server reply) and signals handler. On the UI thread,
 * handler closes the loading dialog and shows the matching managed dialog. Confirming the success
 * dialog saves the username in the local database and closes the screen.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class RegistrationPage extends Activity {
	
	private static final int DIALOG_LOADING = 11;
	private static final int DIALOG_REGISTER = 68;
	private static final int DIALOG_ALERT_ID = 71;
    private static final int DIALOG_CONC_ERROR = 80;
	Thread registrationThread;
	ProgressDialog dialog;
	EditText username;
	String dialogMsg;
	CyviRiaDbAdapter mDb;    
	/**
	 * Outcome code written by the worker before it sends its message and read by the handler: 0
	 * registered, 1 exception, 2 server reply other than TRUE.
	 */
	int flag=0;
	int orien=0;
	/**
	 * Set false in onDestroy so that a late reply shows no dialog on a finished activity.
	 */
	boolean isActivityRunnig=false;
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDb = new CyviRiaDbAdapter(this);
        setContentView(R.layout.registration_page);
        isActivityRunnig=true;
        
        username = (EditText) findViewById(R.id.EditText01);
		final EditText password = (EditText) findViewById(R.id.EditText02);
		final EditText confPassword = (EditText) findViewById(R.id.EditText03);
        Button submit = (Button) findViewById(R.id.Button01);
        submit.setTypeface(CyviRia.fontStyle);
        submit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The blank checks run first, so the mismatch message appears only when all three
				// fields are filled; equalsIgnoreCase against the empty string matches only an
				// empty field.
				if(username.getText().toString().equalsIgnoreCase("") || password.getText().toString().equalsIgnoreCase("") || confPassword.getText().toString().equalsIgnoreCase("")) {
					dialogMsg="All fields are required";
					showDialog(DIALOG_ALERT_ID);
				} else if(password.getText().toString().equals(confPassword.getText().toString())){
					
					// Reached only when the passwords match, compared case-sensitively; the
					// loading dialog is up before the thread starts, so the handler has it to
					// dismiss.
					showDialog(DIALOG_LOADING);
					registrationThread=new Thread(){ 
					    		public void run() { 
					    			registration(username.getText().toString(), password.getText().toString()); 
					    		} 
					    	}; 
					    	registrationThread.start(); 
				} else {
					dialogMsg="password and confirm password do not match";
					showDialog(DIALOG_ALERT_ID);
				}
			}
		});
	}
	
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		registrationThread.interrupt();
        	if(isActivityRunnig)
        	{	
	        	// dismissDialog throws if this activity never showed the loading dialog, so the
	        	// exception is swallowed and the result dialog still appears.
	        	try{
	        		dismissDialog(DIALOG_LOADING);	
	        	}		  
	        	catch(Exception e){}
	        	if(flag==1)
	        	{
					showDialog(DIALOG_CONC_ERROR);	//remove loading and show interent problem
				 }
				 else if(flag==2) {
					 dialogMsg="Username already exist. Please try again with different username.";
					 showDialog(DIALOG_ALERT_ID); //remove loading and show username taken dialog		
					 
				 } else if (flag==0){
					 showDialog(DIALOG_REGISTER);
				 }	 
        	}
        }
    };
	
    /**
     * Runs on the worker thread. Only a reply of TRUE, ignoring case and surrounding whitespace,
     * counts as success; any other text sets flag to 2, and any exception, including a connection
     * timeout, sets flag to 1.
     */
    private void registration(String userName,String pswd) {
    	Message myMessage=new Message();
    	
		//set the connection timeout for 15 seconds
		HttpParams httpParameters = new BasicHttpParams(); 
		int timeoutConnection = 15000; 
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
		DefaultHttpClient hc = new DefaultHttpClient(httpParameters);
      
		HttpPost postMethod=new HttpPost(CyviRia.CyviRiaURL + "register.php");
		try {
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			// The username is sent as the email field; the device and token fields carry fixed
			// values.
			nameValuePairs.add(new BasicNameValuePair("email",userName));
			nameValuePairs.add(new BasicNameValuePair("password",pswd));
			nameValuePairs.add(new BasicNameValuePair("device","ANDROID"));
			nameValuePairs.add(new BasicNameValuePair("token","0000000000"));
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = hc.execute(postMethod);  
			String result = EntityUtils.toString(response.getEntity()).trim();
			
			if(result.equalsIgnoreCase("TRUE"))
			{
				flag=0;
				myMessage.obj="successful";
				handler.sendMessage(myMessage);	 
			}
			else
			{
				flag=2;
				myMessage.obj="failed";
				handler.sendMessage(myMessage);	 
			}				
		} catch (Exception e) {
			flag=1;
			myMessage.obj="error";
			handler.sendMessage(myMessage);	 
		}
	}
    
    
    /**
     * Called once per id by the managed-dialog mechanism, which then reuses the dialog until it is
     * removed; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
    	AlertDialog dialog=null;
    	if(id==DIALOG_REGISTER) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		dialog=builder.create();
    		dialog.setMessage("Successfully Registered");
    		dialog.setCancelable(false);
    		dialog.setButton("OK",new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Stores the registered username in account row 1 before the screen finishes.
					mDb.open();
					mDb.updateUserAcc(1, username.getText().toString());
					mDb.close();
					dialog.dismiss();
					finish();
				}
			});
    	} else if(id==DIALOG_LOADING) {
    		// Also kept in the dialog field.
    		this.dialog = new ProgressDialog(this);
    		this.dialog.setMessage("Please wait while loading...");
            this.dialog.setIndeterminate(true);
            this.dialog.setCancelable(false);
            dialog = this.dialog;
    	} 
    	else if(id==DIALOG_CONC_ERROR){
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Attention")
            .setMessage("A network error has occurred.Please try again later")           
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                	dialog.dismiss();
                	// Removing the dialog makes the next showDialog build a fresh one.
                	removeDialog(DIALOG_CONC_ERROR);
                	
                }
            })
            .create();

    		
    	} else if(id==DIALOG_ALERT_ID){
    		// The message is copied from dialogMsg when the dialog is built, so the OK button
    		// calls removeDialog and the next showDialog rebuilds the dialog with the current
    		// text.
    		dialog = new AlertDialog.Builder(this).setTitle("Attention")
            .setMessage(dialogMsg)
            .setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.dismiss();
            		removeDialog(DIALOG_ALERT_ID);
            	}})
            .create();

    	}
    	return dialog;
    	
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityRunnig = false;
        handler.removeCallbacks(registrationThread);
    }

}
