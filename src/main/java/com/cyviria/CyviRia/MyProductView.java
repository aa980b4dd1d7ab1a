/*
 * Shows one product received as a serialized map, lets the user switch to edit fields and post
 * changes to the server, and offers a Facebook share when a session authenticates. onCreate fills
 * both the read-only text views and the edit fields from the map, then starts a worker thread that
 * downloads the product image. The submit button validates the fields, reads the account email
 * from the local database and starts a second thread that posts the update. Both threads report
 * back through Handler messages that run on the UI thread, where dialogs are shown and the image
 * is set. The map screen returns new coordinates through onActivityResult, and these replace lat
 * and lon for the next submit.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyviria.FacebookAndroid.AsyncFacebookRunner;
import com.cyviria.FacebookAndroid.BaseDialogListener;
import com.cyviria.FacebookAndroid.BaseRequestListener;
import com.cyviria.FacebookAndroid.Facebook;
import com.cyviria.FacebookAndroid.FacebookError;
import com.cyviria.FacebookAndroid.LoginButton;
import com.cyviria.FacebookAndroid.SessionEvents;
import com.cyviria.FacebookAndroid.SessionStore;
import com.cyviria.FacebookAndroid.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import org.json.JSONException;
import org.json.JSONObject;

public class MyProductView extends Activity {

	CyviRiaDbAdapter mDb;
	Cursor cr;
	ProgressDialog dialog;
	ProgressBar progbar;
	boolean isEdit = false;
	/**
	 * The dialog ids are the values showDialog passes to onCreateDialog, and
	 * SUB_ACTIVITY_MAP_LOCATION is the request code onActivityResult matches.
	 */
	private final static int DIALOG_ALERT_ID= 70;
	private final static int DIALOG_REGISTER= 67;
	private final static int DIALOG_LOADING= 10;
	private final static int DIALOG_CONC_ERROR=79;
	private final static int SUB_ACTIVITY_MAP_LOCATION=86;
	/**
	 * emptyField holds the text the DIALOG_ALERT_ID dialog shows, email is filled by
	 * getUserAccdata before an upload, and add accumulates the geocoder result.
	 */
	String emptyField,email,add="";
	Geocoder geo;
	List<Address> foundAdresses;
	Address ad;
	TextView mLocation;
	Double lat,lon;
	Map<String, String> productDataVal;
	Thread viewImgThread,parseThread;
	/**
	 * Cleared in onDestroy, so a late image message no longer touches the views.
	 */
	boolean isActivityRunnig = false;
	/**
	 * Set by the image thread and read by the image handler: 0 means a decoded bitmap was
	 * delivered, 1 means the URL, the connection or the decode failed.
	 */
	int flag = 0;
	ImageView imageView;
	Bitmap bm;
	/**
	 * Registered in onCreate and removed in onDestroy, so callbacks stop once the screen is gone.
	 */
	SampleAuthListener authListener = new SampleAuthListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new CyviRiaDbAdapter(this);
		setContentView(R.layout.view_my_product);
		isActivityRunnig = true;
		Bundle b=getIntent().getExtras();
		// The extra must be a String-to-String map whose LATITUDE and LONGITUDE values parse as
		// doubles; parseDouble throws on a missing or non-numeric value and onCreate stops there.
		Serializable serializedData=b.getSerializable("Productdata");
		productDataVal=(Map<String, String>) serializedData;
		lat = Double.parseDouble(productDataVal.get("LATITUDE"));
		lon=Double.parseDouble(productDataVal.get("LONGITUDE"));
		
		mFacebook = new Facebook();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook); // for non-blocking calls
		
		// Any saved session is loaded into mFacebook before the login button is initialised with
		// it below.
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(authListener);
		
		final Button edit=(Button)findViewById(R.id.Button01); 
		final Button submit=(Button)findViewById(R.id.Button02); 
		
		edit.setTypeface(CyviRia.fontStyle);
		submit.setTypeface(CyviRia.fontStyle);
		
		// Resets the temp edit flag of row 1 to "NO"; only the OK button of the success dialog
		// sets it to "YES".
		mDb.open();
		mDb.updateTempIsEdit(1, "NO");
		mDb.close();
		
		imageView = (ImageView) findViewById(R.id.ImageView01);
		
		//TextView fields to display product details in text format
		
		TextView prodNameTV 		= (TextView)findViewById(R.id.TextView01);
		TextView prodPriceTV 		= (TextView)findViewById(R.id.TextView02);
		TextView prodCommTV 		= (TextView)findViewById(R.id.TextView03);
		TextView prodKeywordTV 	=(TextView)findViewById(R.id.TextView04);
		TextView prodLocationTV	=(TextView)findViewById(R.id.TextView05);
		final TextView shareText =(TextView)findViewById(R.id.TextView08);
		
		final LinearLayout shareButLayout=(LinearLayout)findViewById(R.id.LinearLayout05);
		
		//Layouts for textfields
		final LinearLayout textLayout =(LinearLayout)findViewById(R.id.LinearLayout02);
		final LinearLayout eTxtLayout =(LinearLayout)findViewById(R.id.LinearLayout03);
		
		
		progbar = (ProgressBar) findViewById(R.id.progress);
		
		//Editfields to edit product details
		final EditText mProductName		= (EditText)findViewById(R.id.EditText01);
		final EditText mPrice 			= (EditText)findViewById(R.id.EditText02);	
		final EditText mComment			= (EditText)findViewById(R.id.EditText03);		
		final EditText mKeywords   	= (EditText)findViewById(R.id.EditText04);		
		mLocation  	= (TextView)findViewById(R.id.TextView06);	
		
		ImageButton mapButt=(ImageButton)findViewById(R.id.ImageButton02);
		

		
		// The name field stays disabled, so edit mode cannot change it, though its value is still
		// validated and sent.
		mProductName.setEnabled(false);
		progbar.setVisibility(View.VISIBLE);
		//Setting textfields with  product details		
		prodNameTV.setText("Product : "+productDataVal.get("PRODUCT_NAME"));			
		prodPriceTV.setText("Price : $ "+productDataVal.get("PRICE"));			
		prodCommTV.setText("Seller Comments : "+productDataVal.get("COMMENTS"));
		prodKeywordTV.setText("Keywords : "+productDataVal.get("KEYWORDS"));
		// getAddressFromLoc returns an empty string when the geocoder finds nothing or fails, so
		// the label may stay blank.
		prodLocationTV.setText(getAddressFromLoc(lat,lon));
		
		
		//Setting product details in the editfield
		mProductName.setText(productDataVal.get("PRODUCT_NAME"));
		mPrice.setText(productDataVal.get("PRICE"));
		mComment.setText(productDataVal.get("COMMENTS"));
		mKeywords.setText(productDataVal.get("KEYWORDS"));
		// The edit-mode location text is "lat, lon", a newline and the address; the submit check
		// compares this text.
		mLocation.setText(lat+", "+lon+"\n"+getAddressFromLoc(lat,lon));
		
		mFacebookLogin = (LoginButton)findViewById(R.id.login);
		
		mFacebookLogin.init(mFacebook, PERMISSIONS);
		
		// The current coordinates go out as doubles, but the map screen returns integer
		// microdegrees, converted in onActivityResult.
		mapButt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i= new Intent(MyProductView.this,ChangeMapLocation.class);
				i.putExtra("lati", lat);
				i.putExtra("longi", lon);
				startActivityForResult(i,SUB_ACTIVITY_MAP_LOCATION);
			}
		});
		
		//Edit button - makes textfields editfields
		edit.setOnClickListener(new View.OnClickListener(){
			// Swaps the read-only layout for the edit layout and hides the share controls; no
			// handler here switches back.
			public void onClick(View v) {
				isEdit=true;
				submit.setVisibility(View.VISIBLE);
				edit.setVisibility(View.GONE);
				textLayout.setVisibility(View.GONE);
				eTxtLayout.setVisibility(View.VISIBLE);
				shareText.setVisibility(View.GONE);
				shareButLayout.setVisibility(View.GONE);
				
			}
		});
		//Submit button - submits the edited product details
		submit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Fields are checked in order and only the first empty one is reported; emptyField
				// is set before showDialog because onCreateDialog reads it when building the
				// alert.
				if(mProductName.getText().toString().equalsIgnoreCase("")){
					emptyField="Product name cannot be empty";
					showDialog(DIALOG_ALERT_ID);
				}
				else if(mPrice.getText().toString().equalsIgnoreCase("")){
					emptyField="Product price cannot be empty";
					showDialog(DIALOG_ALERT_ID);
				}
				else if(mKeywords.getText().toString().equalsIgnoreCase("")){
					emptyField="Keywords cannot be empty";
					showDialog(DIALOG_ALERT_ID);
				}
				else if(mLocation.getText().toString().equalsIgnoreCase("")||mLocation.getText().toString().trim().equalsIgnoreCase("0.0, 0.0")){
					emptyField="Location cannot be empty";
					showDialog(DIALOG_ALERT_ID);
				}
				else{
					
					//Service call to update the product
					showDialog(DIALOG_LOADING);
					// Runs on the UI thread before the worker starts, so email is already set when
					// run reads it.
					getUserAccdata();
					parseThread = new Thread(){ 
					    public void run() {
					    	// Keywords lose every space before sending, so "red, bike" is posted
					    	// as "red,bike".
					    	submitEditData(
									productDataVal.get("PRODUCT_ID"),
									email,
									mProductName.getText().toString(),
									mPrice.getText().toString(),
									mKeywords.getText().toString().replace(" ", ""),
									mComment.getText().toString(),
									lat.toString(),
									lon.toString());
					    }
					};
					
					parseThread.start();
					
				}
			}
		});
		
		viewImgThread=new Thread(){
			public void run(){
				viewImage();
			}
		};
		viewImgThread.start();
		
		}

//submit edit data to the server	
private void submitEditData(String product_Id, String proEmail,String proName, String proPrice, 
		String prokey,String proComment, String lati, String longi) {
	// Posts the edited fields to product.php, then the keyword string to keywords.php with the
	// same client. Both response bodies are read and discarded; an exception at either step sends
	// "error", and only reaching the end sends "successful". The 15000 ms limit applies to opening
	// the connection.
	Message myMessage=new Message();
	DefaultHttpClient client;
	HttpParams httpParameters = new BasicHttpParams();
	int timeoutConnection = 15000;
	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	client = new DefaultHttpClient(httpParameters);
	HttpPost post=new HttpPost(CyviRia.CyviRiaURL + "product.php");
	try {

		List<NameValuePair> pairs=new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("product_id",product_Id));
		pairs.add(new BasicNameValuePair("email", proEmail));
		pairs.add(new BasicNameValuePair("product_name", proName));
		pairs.add(new BasicNameValuePair("price", proPrice));
		pairs.add(new BasicNameValuePair("keywords", prokey));
		pairs.add(new BasicNameValuePair("comments", proComment));
		pairs.add(new BasicNameValuePair("latitude", lati));
		pairs.add(new BasicNameValuePair("longitude", longi));
		
		post.setEntity(new UrlEncodedFormEntity(pairs));
		HttpResponse response =client.execute(post);
		// Reading the body consumes the entity, which lets the same client send the second
		// request.
		EntityUtils.toString(response.getEntity()).trim();	
		
		HttpPost post2=new HttpPost(CyviRia.CyviRiaURL + "keywords.php");
		List<NameValuePair> pairs2=new ArrayList<NameValuePair>();
		pairs2.add(new BasicNameValuePair("keyword",prokey));
		post2.setEntity(new UrlEncodedFormEntity(pairs2));
		HttpResponse response2 =client.execute(post2);
		EntityUtils.toString(response2.getEntity()).trim();
		myMessage.obj = "successful";
		myhandler.sendMessage(myMessage);		
			
		
	} catch (Exception e) {
		
		myMessage.obj="error";
		myhandler.sendMessage(myMessage);
	} 
	
}


/**
 * Downloads the IMAGE URL on the worker thread. flag is set before each sendMessage, so the
 * handler sees it together with the message. decodeStream returns null for data it cannot decode,
 * which sets flag to 1.
 */
private void viewImage(){
	URL myFileUrl =null;
	Message myMessage=new Message();
	
	try {	
		myFileUrl= new URL(productDataVal.get("IMAGE"));
    	}
         catch (MalformedURLException e) {
              e.printStackTrace();
              flag=1;
              myMessage.obj="error";
              handler.sendMessage(myMessage);
              return;
                }

         try {
              HttpURLConnection conn=(HttpURLConnection)myFileUrl.openConnection();
                      conn.setDoInput(true);
                      conn.connect();
                      InputStream is = conn.getInputStream();	
                      Bitmap bmImg = BitmapFactory.decodeStream(is);
                      flag = bmImg == null ? 1 : 0;
                      		
                      myMessage.obj=bmImg;
 					  handler.sendMessage(myMessage);
             }
          catch (IOException e) {
                         
                	  e.printStackTrace();
                	  flag=1;
                	  myMessage.obj="error";
                	  handler.sendMessage(myMessage);

               }

     }

/**
 * Runs on the UI thread with the upload result. dismissDialog throws if the loading dialog was
 * never shown, hence the empty catch. Only the string "successful" selects the confirmation
 * dialog; any other value shows the network error.
 */
private Handler myhandler = new Handler() {
	public void handleMessage(Message msg) {
		
		parseThread.interrupt();
		
		
		 isActivityRunnig = true;
		 if(isActivityRunnig){
			 try{
				dismissDialog(DIALOG_LOADING);
			 }
			 catch(Exception e){}
			 if(msg.obj.toString().equalsIgnoreCase("successful")){
				showDialog(DIALOG_REGISTER);
			 }
			 else{
				 showDialog(DIALOG_CONC_ERROR);
			 }
		 }
		 
	}

};

//Handler to show product image in the edit page
private Handler handler = new Handler(){
	// Decides by flag rather than by the message type. A portrait image is rotated 90 degrees, so
	// a 300x400 bitmap is shown as 400x300; bm keeps the unrotated original, which onDestroy
	// recycles.
	public void handleMessage(Message msg)
    {
		viewImgThread.interrupt();
		if(isActivityRunnig){
			progbar.setVisibility(View.GONE);
					if(flag==0){
						bm = (Bitmap) msg.obj;
						if(bm.getHeight()>bm.getWidth()){
							Matrix matrix = new Matrix();
							matrix.postRotate(90);
							Bitmap resizedBitmap = Bitmap.createBitmap(
					                bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
							imageView.setImageBitmap(resizedBitmap);
						}
						else
							imageView.setImageBitmap((Bitmap) msg.obj);
							
					}
					else{
						//Connection error window
						showDialog(DIALOG_CONC_ERROR);
					}
		}

    } };

//method to get user account email id from database
public void getUserAccdata(){
	// Reads the email of account row 1. If that row does not exist, moveToFirst fails and
	// getString throws on the empty cursor.
	mDb.open();
	cr=mDb.fetchUserAccData(1);
	mDb.close();	
	cr.moveToFirst();
	email=cr.getString(cr.getColumnIndexOrThrow("email"));	
	cr.close();
}



/**
 * The Activity builds each dialog once per id and reuses it on later showDialog calls; only the
 * alert dialog is removed after use, so it is rebuilt with the current emptyField. An unknown id
 * returns null.
 */
@Override
protected Dialog onCreateDialog(int id) {
	final AlertDialog alert;

	if (id == DIALOG_REGISTER) {
		alert= new AlertDialog.Builder(this).create();
		alert.setMessage("Product is updated");
		alert.setCancelable(false);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Marks the edit as done in the database before closing the screen.
				mDb.open();
				mDb.updateTempIsEdit(1, "YES");
				mDb.close();
				alert.dismiss();
				finish();
			}
		});
		return alert;
	}
	else if (id == DIALOG_LOADING) {
		dialog = new ProgressDialog(this);
		dialog.setMessage("Please wait while loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	else if(id == DIALOG_CONC_ERROR){
	    return new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Attention")
        .setMessage("A network error has occurred.")
        .setCancelable(false)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // Closes the screen after a failed upload or a failed image load.
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }})
        .create();
  }

	else if(id==DIALOG_ALERT_ID){
		// Removing the dialog when OK is pressed forces the next validation failure to build it
		// again with its new message.
		alert= new AlertDialog.Builder(this).setTitle("Attention").setMessage(emptyField)
		.setCancelable(false)
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				removeDialog(DIALOG_ALERT_ID);
				
			}
		}).create();
		return alert;
	}

	return null;
	
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if(requestCode==SUB_ACTIVITY_MAP_LOCATION){
		if(data != null){
			// The map screen returns microdegrees as ints, so 12971600 becomes 12.9716. A missing
			// extra defaults to 0, giving 0.0, which the submit check rejects when no address is
			// found. Null data leaves the coordinates unchanged.
			lat=((double)data.getIntExtra("lati", 0))/1000000;
			lon=((double)data.getIntExtra("longi", 0))/1000000;
		
			//Setting product details in the editfield
			
			mLocation.setText(lat+", "+lon+"\n"+getAddressFromLoc(lat,lon));
		
		}
	}	
}

//Get address from latitude and logitude, using only the first match
private String getAddressFromLoc(double lati, double longi){
	// add is a field, so it is cleared on each call; after an IOException the method returns this
	// empty value.
	add="";
	geo = new Geocoder( this, Locale.getDefault() );
	try {
		if(foundAdresses!=null)
			foundAdresses.clear();
		// Up to five matches are requested, but the loop breaks after the first, so only that one
		// is used.
		foundAdresses = geo.getFromLocation(lati, longi, 5);
		if(foundAdresses.size() == 0){
		}else{
			for(int i=0;i<foundAdresses.size();i++){
				ad=foundAdresses.get(i);
				// Uses the address lines when present, otherwise joins locality parts; string
				// concatenation prints a missing part as "null".
				if(ad.getMaxAddressLineIndex()>=0){
					for(int j=0;j<=ad.getMaxAddressLineIndex();j++){
						add=add+ad.getAddressLine(j)+"\n";
					}
				}
				else{
					add=add+ad.getSubLocality()+", "+ad.getLocality()+"\n"+ad.getSubAdminArea()+", "+ad.getAdminArea();
				}
				break;
			}
		}
	}catch(IOException e) {
		e.printStackTrace();
	}
	return add;
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Cleared first so any image message still queued is ignored by the handler.
	isActivityRunnig = false;
	handler.removeCallbacks(viewImgThread);
	myhandler.removeCallbacks(parseThread);
	SessionEvents.removeAuthListener(authListener);
	if(bm !=null){
		// Frees the original downloaded bitmap held by bm.
		bm.recycle();
	}
}

//*************************Facebook**************************************************************/

public static final String[] PERMISSIONS =
        new String[] {"publish_stream", "read_stream", "offline_access"};

public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";


private LoginButton mFacebookLogin;
private Facebook mFacebook;
private AsyncFacebookRunner mAsyncRunner; 

/**
 * Listens for session logins registered through SessionEvents.
 */
public class SampleAuthListener implements SessionEvents.AuthListener {

	
    /**
     * Builds a stream attachment with the product name, "$" plus the price as caption, the
     * comments and the thumbnail as image media. JSONObject.quote escapes each value, and
     * String.valueOf turns a missing value into "null". The publish dialog is then opened and any
     * exception it throws is ignored.
     */
    public void onAuthSucceed() {
        Bundle parameters = new Bundle();
		parameters.putString("attachment", 
		"{\"name\":"+JSONObject.quote(String.valueOf(productDataVal.get("PRODUCT_NAME")))+",\"href\":\"http://listings.example\",\"caption\":"
		+JSONObject.quote("$"+productDataVal.get("PRICE"))+",\"description\":"
		+JSONObject.quote(String.valueOf(productDataVal.get("COMMENTS")))
		+",\"media\":[{\"type\":\"image\",\"src\":"+JSONObject.quote(String.valueOf(productDataVal.get("THUMB")))+",\"href\":\"http://listings.example\"}]"
		+",\"properties\":{\"another link\":{\"text\":\"By Listings Android App\",\"href\":\"http://www.listings.example\"}}}");
		try {
			mFacebook.dialog(MyProductView.this, "stream.publish", parameters, new SampleDialogListener());
		} catch (Exception e) {
			
		}
     
 		
    }

    /**
     * A failed login is ignored.
     */
    public void onAuthFail(String error) {
    	
    }     
    
}

public class SampleDialogListener extends BaseDialogListener {

    /**
     * Only a dialog that returns a post_id leads to a request for that post; a cancelled or empty
     * result does nothing.
     */
    public void onComplete(Bundle values) {
        final String postId = values.getString("post_id");
        if (postId != null) {
           
            mAsyncRunner.request(postId, new WallPostRequestListener());
        }
    }

}

public class WallPostRequestListener extends BaseRequestListener {

    /**
     * Called on a background thread with the raw response; a parse or Facebook error is caught and
     * ignored.
     */
    public void onComplete(final String response) {
        
        try {
            // process the response here: (executed in background thread)
            JSONObject json = Util.parseJson(response);
            final String message = json.getString("message");
            
        } 
        catch (JSONException e) {
            
        } catch (FacebookError e) {
           
        }
    }

}

}
