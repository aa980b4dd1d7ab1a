/*
 * Shows one product listing passed in as a serialized map: it fills the text fields, turns the
 * seller's coordinates into an address and downloads the product image on a background thread.
 * That thread reports back to a Handler through one Message plus the shared flag field. The
 * handler then either shows the bitmap or opens the network error dialog, and does so only while
 * isActivityRunnig is still true. The message button opens SendMessage, and is hidden when the
 * listing's EMAIL matches the stored user's email. When a session login succeeds, the registered
 * listener opens a publish dialog for the listing and requests back any post id it returns.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherProductView extends Activity {
	
	// *****Facebook
	private AsyncFacebookRunner mAsyncRunner;
	private Facebook mFacebook;	

	/**
	 * Opened only around the single user lookup in onCreate and closed right after it.
	 */
	CyviRiaDbAdapter mDb;
	/**
	 * Replaced in onCreate by the "ProductData" extra. The keys read are PRODUCT_ID, PRODUCT_NAME,
	 * PRICE, COMMENTS, LATITUDE, LONGITUDE, EMAIL, IMAGE and THUMB.
	 */
	Map<String, String> productDataVal = new HashMap<String, String>();
	ImageView imageView;
	Thread viewImgThread;
	ProgressBar progbar;
	TextView tapTxtView;
	/**
	 * Set true in onCreate and false in onDestroy, so a download that finishes after the activity
	 * is destroyed no longer touches its views or dialogs.
	 */
	boolean isActivityRunnig = false;
	
	 /**
	  * Id passed to showDialog and matched in onCreateDialog; any other id yields no dialog.
	  */
	 private static int DIALOG_CONC_ERROR=67;	 
	 /**
	  * Written by the download thread just before it sends the message, and read by the handler to
	  * decide what msg.obj holds.
	  */
	 int flag = 0;
	 /**
	  * The same instance is added in onCreate and removed in onDestroy, so registration and
	  * removal match.
	  */
	 SampleAuthListener authListener = new SampleAuthListener();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_other_product);            
        
        //creating the interface for database i.e dbAdapter
        mDb = new CyviRiaDbAdapter(this);
        
        isActivityRunnig = true;
		
		Bundle b = getIntent().getExtras();
		// The launching intent must carry a serializable map under "ProductData"; the cast to
		// Map<String, String> is unchecked.
		productDataVal = (Map<String, String>) b.getSerializable("ProductData");
        
		Button sendMesg = (Button) findViewById(R.id.Button01);
        sendMesg.setTypeface(CyviRia.fontStyle);
        
        // *****Facebook
		mFacebook = new Facebook();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(authListener);		
        
        
        imageView = (ImageView)findViewById(R.id.ImageView01);
        
        TextView prodNameTV = (TextView)findViewById(R.id.TextView01);
        TextView prodPriceTV = (TextView)findViewById(R.id.TextView02);
        TextView prodCommTV = (TextView)findViewById(R.id.TextView03);
        TextView prodKeywordTV = (TextView)findViewById(R.id.TextView04);
        TextView prodLocationTV = (TextView)findViewById(R.id.TextView05);
        tapTxtView = (TextView)findViewById(R.id.TextView06);
        // The image stays hidden and the progress bar stays visible until the handler receives a
        // bitmap.
        imageView.setVisibility(View.GONE);
        
        LoginButton mFacebookLogin = (LoginButton) findViewById(R.id.login);
        mFacebookLogin.init(mFacebook, MyProductView.PERMISSIONS);
        
         progbar = (ProgressBar)findViewById(R.id.progress);        
        progbar.setVisibility(ProgressBar.VISIBLE);
        // The download runs off the main thread; its result comes back only through the handler.
        viewImgThread = new Thread(){
        	public void run(){        		
        		viewImage();      		
        	}
        };
                
        viewImgThread.start();
   
        prodNameTV.setText("Product : " + productDataVal.get("PRODUCT_NAME"));
        prodPriceTV.setText("Price : $" + productDataVal.get("PRICE"));
        prodCommTV.setText("Seller Comment : " + productDataVal.get("COMMENTS"));
        prodKeywordTV.setVisibility(View.GONE);
        // A missing or non-numeric LATITUDE or LONGITUDE makes parseDouble throw here. For
        // example, "12.5" parses to 12.5 before being geocoded.
        prodLocationTV.setText("Location : " + getAddressFromLoc(Double.parseDouble(productDataVal.get("LATITUDE")), Double.parseDouble(productDataVal.get("LONGITUDE"))));
        
      //retrieving data from the user database for retrieving user info
        mDb.open();         
 		// Row 1 of the user account data supplies the email compared below.
 		Cursor cr = mDb.fetchUserAccData(1);
 		mDb.close();         
 		cr.moveToFirst();
        
        if (productDataVal.get("EMAIL").equalsIgnoreCase(cr.getString(cr.getColumnIndexOrThrow("email")))) {        	
        	sendMesg.setVisibility(View.GONE);
        }
        cr.close();
        
        sendMesg.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
								
				// SendMessage receives the product id and name, plus the seller's email as the
				// recipient.
				Intent i = new Intent(getBaseContext(),SendMessage.class);
     		    i.putExtra("ProductID", productDataVal.get("PRODUCT_ID"));
     		    i.putExtra("ProductName", productDataVal.get("PRODUCT_NAME"));
     		    i.putExtra("MessageTo", productDataVal.get("EMAIL"));
     	    	
     	    	startActivity(i);
				
			}
		});
        
        imageView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The raw IMAGE string is passed on, not the downloaded bitmap.
				Intent i = new Intent(OtherProductView.this,ViewFullProductImage.class);
				i.putExtra("ImageURL", productDataVal.get("IMAGE"));
				startActivity(i);			
			}
		});
		
	}
	
	/**
	 * Runs on viewImgThread. Every path (bad URL, IOException or a finished decode) sends the
	 * message exactly once, so the progress bar is always resolved.
	 */
	private void viewImage()
	{
		Bitmap bmImg;
		URL myFileUrl = null;
		// One message carries either outcome; exactly one of the branches below sends it.
		Message msg = new Message();
				
		try {
			myFileUrl= new URL (productDataVal.get("IMAGE"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			flag = 1;
			msg.obj = "error";
			handler.sendMessage(msg);
			return;
		}
		try {
			HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null when the bytes are not a decodable image, which the flag
			// below turns into the error case.
			bmImg = BitmapFactory.decodeStream(is);
			// The flag tells the handler how to read msg.obj: 0 means a Bitmap, 1 means the
			// download gave no picture. It is set before sendMessage so the handler sees the
			// matching value.
			flag = bmImg == null ? 1 : 0;
			msg.obj = bmImg;
			handler.sendMessage(msg);			
		} catch (IOException e) {
			e.printStackTrace();
			flag = 1;
			msg.obj ="error";
			handler.sendMessage(msg);
			
		}		
	}
	
	
	/**
	 * Returns an empty string when the geocoder finds nothing or throws IOException. Only the
	 * first result is used: its lines 0 up to and including the max line index, each followed
	 * by a newline. A result with no lines falls back to sublocality, locality, sub-admin area
	 * and admin area, which may print as "null" when absent.
	 */
	private String getAddressFromLoc(double lati, double longi) {
		// Stays empty when the list is empty or the lookup throws.
		String add = "";
		Geocoder geo = new Geocoder(getBaseContext(), Locale.getDefault());
		try {
			List<Address> foundAdresses = geo.getFromLocation(lati, longi, 5); // Here 5 represents max number.of address to be found
			if (foundAdresses.size() == 0) { // if no address found
			} else {
				for (int i = 0; i < foundAdresses.size(); ++i) {
					Address ad = foundAdresses.get(i);

					if (ad.getMaxAddressLineIndex() >= 0) {
						for (int j = 0; j <= ad.getMaxAddressLineIndex(); j++) {
							add += ad.getAddressLine(j) + "\n";
						}
						break;
					}
					
			        add+= ad.getSubLocality()+", "+ad.getLocality()+"\n";
			        add+= ad.getSubAdminArea()+", "+ad.getAdminArea();
			        break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return add;
	}
	
	private Handler handler = new Handler(){
    	
    	public void handleMessage(Message msg)
    	{
    		viewImgThread.interrupt();
   		
    		// Checked before any view or dialog is touched, since the message may arrive after
    		// onDestroy.
    		if (isActivityRunnig) {
    			progbar.setVisibility(ProgressBar.GONE);				
			
				if (flag == 0) {
					
					
					imageView.setVisibility(View.VISIBLE);
					tapTxtView.setVisibility(View.VISIBLE);
					// This cast holds only because flag 0 is set together with a Bitmap in
					// msg.obj; flag 1 pairs with the "error" string or null.
					imageView.setImageBitmap((Bitmap)msg.obj);
				}else {
					
					// On first use, showDialog builds the dialog through onCreateDialog with this
					// id.
					showDialog(DIALOG_CONC_ERROR);
				}	
			}     		
    		
    		
    	}
    	
    };
    
    protected Dialog onCreateDialog(int id) 
    {		
    	    	
    	Dialog dialog;
    	
    	// This is the only id handled; the alert carries just an Ok button that dismisses it.
    	if(id==DIALOG_CONC_ERROR){
    		dialog = new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setTitle("Attention")
    		.setMessage("A network error has occurred.Try again later")
    		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				dialog.dismiss();

    			}
    		})
    		.create();
    		return dialog;
    	}
    	
    	return null;
    	
    }
    
    protected void onDestroy() {
    	super.onDestroy();    	
    	// Cleared first so that a download message arriving later skips all UI work in the
    	// handler.
    	isActivityRunnig = false;
    	handler.removeCallbacks(viewImgThread);
    	// Unregistering keeps later session events from calling into this destroyed activity.
    	SessionEvents.removeAuthListener(authListener);
    	productDataVal.clear();
    	System.gc();    	
    	
    }
    
    //******************************Facebook Connectivity ***************************************************
    
    public class SampleAuthListener implements SessionEvents.AuthListener {

		/**
		 * Builds a JSON attachment from the listing's name, price, comments and thumbnail. It then
		 * opens a "stream.publish" dialog whose outcome goes to SampleDialogListener.
		 */
		public void onAuthSucceed() {
			
			Bundle parameters = new Bundle();
			
			// product values are quoted so they cannot break out of the JSON attachment
			String attachment  ="{\"name\":"+ JSONObject.quote(String.valueOf(productDataVal.get("PRODUCT_NAME"))) +",\"href\":\"http://listings.example\",\"caption\":"+ JSONObject.quote("$" + productDataVal.get("PRICE")) +",\"description\":"+ JSONObject.quote(String.valueOf(productDataVal.get("COMMENTS"))) +",\"media\":[{\"type\":\"image\",\"src\":"+ JSONObject.quote(String.valueOf(productDataVal.get("THUMB"))) +",\"href\":\"http://listings.example\"}],\"properties\":{\"another link\":{\"text\":\"By CyviRia Android App\",\"href\":\"http://www.listings.example\"}}}";
			
			// The whole attachment travels as one string parameter named "attachment".
			parameters.putString("attachment", attachment);
						             
			try {
				mFacebook.dialog(OtherProductView.this, "stream.publish", parameters, new SampleDialogListener());
				
			}
			catch(Exception e) {
			}

		}

		public void onAuthFail(String error) {
		}

	}
	
	public class SampleDialogListener extends BaseDialogListener {

		/**
		 * A missing post_id leaves nothing to request, so the follow-up request is made only when
		 * one is present.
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
		 * Parses the response as JSON and reads its "message" field. If parsing fails or a
		 * FacebookError is thrown, message keeps the "<empty>" default.
		 */
		public void onComplete(final String response) {
			String message = "<empty>";
            try {
                JSONObject json = Util.parseJson(response);
                message = json.getString("message");
            } catch (JSONException e) {
                
            } catch (FacebookError e) {
                
            }
			final String text = "Your Wall Post: " + message;
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
	}
	


}
