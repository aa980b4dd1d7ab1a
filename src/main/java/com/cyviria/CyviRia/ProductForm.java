/*
 * Lets a user describe a product from a photo, pay for a listing, upload the product to a server
 * and then share it. onCreate loads the image from the "path" extra and the stored location, and
 * the image and map buttons replace them through onActivityResult until payment succeeds. Submit
 * checks the fields and opens the payment screen. Its result, read back from the local database,
 * sets regFlag and shows an alert whose OK button starts productRegistration on a background
 * thread. That thread Base64-encodes the image and a 160x160 thumbnail, posts them and passes the
 * server reply to handler, which either stores it and offers sharing or saves the product locally
 * and opens the outbox.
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
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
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

public class ProductForm extends Activity{
	
	/**
	 * Dialog ids (DIALOG_*) go to showDialog and request codes (SUB_ACTIVITY_*, REQUEST_CODE_*) go
	 * to startActivityForResult; every value is distinct, so onCreateDialog and onActivityResult
	 * can branch on them with plain equality.
	 */
	public static final int DIALOG_LOADING=10;
	public static final int SUB_ACTIVITY_LOCATION=39;
	public static final int DIALOG_CHOOSE_IMAGE_METHOD=36;
	public static final int REQUEST_CODE_GALLERY = 44;
	public static final int REQUEST_CODE_CAMERA=55;
	public static final int DIALOG_REGISTER=67;
	public static final int DIALOG_ALERT_ID=70;
	public static final int DIALOG_CONC_ERROR=79;
	public static final int SUB_ACTIVITY_PAYMENT = 867;
	
	private LoginButton mFacebookLogin;
	ImageView mProductImage;
	EditText mProductName;
	EditText mPrice;
	EditText mComment;
	EditText mKeywords;
	TextView mLocation;
	Button submit;
	Button done;
	ProgressDialog dialog;
	
	String image;
	String email;
	String imagepath;
	String thumbImage;
	String imageFilePath ;	
	
	
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Characters for the six-bit values 62 and 63 in the Base64 alphabet used by SixBitToChar.
	 */
	private static char	s_CharPlusSign = '+';
	private static char	s_CharSlash = '/';
	/**
	 * Current coordinates in decimal degrees, filled from the database by currentLoc and replaced
	 * by the map screen's result; they are static, so all instances of this activity share them.
	 */
	private static double lon;
	private static double lat;
	ImageButton mapButt;
	
	String alertTitle;
	String alertMsg;
	Cursor cr;
	
	CyviRiaDbAdapter mDb;
	Timer my_timer= new Timer();
	Thread parseThread;
	
	LinearLayout shareLayout;
	TextView share;
	
	/**
	 * Set to 0 after a successful post and to 1 after a network exception; the background thread
	 * sets it before sending its message, and handler reads it to choose the outcome.
	 */
	int flag=0;
	
	/**
	 * Server reply from a successful post split on "~": part 0 goes to the temp table and part 1
	 * becomes the image source of the shared post.
	 */
	String[] imageTempArray;
	String add=null;
	List<Address> foundAdresses;  
	
	Address ad;
	Geocoder geo;
	Bitmap bm=null;
	Bitmap thumb=null;
	/**
	 * True from onCreate until onDestroy, so handler ignores a reply that arrives after the
	 * activity is destroyed.
	 */
	boolean isActivityRunnig=false;
	/**
	 * Set true only when the payment record reports success; while it is true the image and map
	 * buttons do nothing, Back is not handled by the activity, and the alert's OK button starts
	 * the upload.
	 */
	boolean regFlag=false;
	SampleAuthListener authListener = new SampleAuthListener();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mDb= new CyviRiaDbAdapter(this);
        setContentView(R.layout.product_form);
        isActivityRunnig=true;
        // currentLoc must run before the location text is built below, because it sets lat and
        // lon.
        currentLoc();
        // The "path" extra is required: getExtras() is dereferenced directly, and the file it
        // names is decoded below.
        imagepath= this.getIntent().getExtras().getString("path");
        // Camera captures are written to this file through EXTRA_OUTPUT and read back in
        // onActivityResult.
        imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/tmp_image.jpg";
        mFacebook = new Facebook();
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // Restores any saved session before the login button is initialised with the same Facebook
        // object; the registered listener runs onAuthSucceed after a later login.
        SessionStore.restore(mFacebook, this);
        SessionEvents.addAuthListener(authListener);
		
		mProductImage=(ImageView)findViewById( R.id.ImageView01 );
		mProductName=(EditText)findViewById( R.id.EditText01 );
		mPrice=(EditText)findViewById( R.id.EditText02 );
		mComment=(EditText)findViewById( R.id.EditText03 );
		mKeywords=(EditText)findViewById( R.id.EditText04 );
		mLocation =  (TextView)findViewById(R.id.TextView02) ;
		share=(TextView)findViewById( R.id.TextView03 );
		submit=(Button)findViewById( R.id.Button01 );
		done= (Button) findViewById( R.id.Button02 );
	   	mapButt= (ImageButton) findViewById(R.id.ImageButton02);
	   	shareLayout=(LinearLayout)findViewById(R.id.LinearLayout04);
	   	mFacebookLogin = (LoginButton) findViewById(R.id.login);

	   	submit.setTypeface(CyviRia.fontStyle);
        done.setTypeface(CyviRia.fontStyle);
        mFacebookLogin.init(mFacebook, MyProductView.PERMISSIONS);
        
	   	// The text has the form "lat, lon\naddress", and submit's location check relies on it: 0.0
	   	// and 0.0 with no address trim to "0.0, 0.0".
	   	mLocation.setText(lat+", "+lon+"\n"+getAddressFromLoc(lat, lon));
	   	
		// Options are computed first so a large photo is decoded downsampled; the thumbnail is
		// stretched to exactly 160x160 whatever the aspect ratio.
		options= bitmapOption(imagepath);
		bm= BitmapFactory.decodeFile(imagepath, options);
		mProductImage.setImageBitmap(bm);
		thumb = Bitmap.createScaledBitmap(bm, 160, 160, true);
		
		mProductImage.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Once payment has succeeded, the image can no longer be changed.
				if(regFlag)
					;
				else
					showDialog(DIALOG_CHOOSE_IMAGE_METHOD);
			}
		});
		
		// for map
		mapButt.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(regFlag)
					;
				else{
				// Coordinates are sent as doubles, but the result comes back as integer
				// microdegrees (see onActivityResult).
				final Intent i = new Intent ( getBaseContext(), ChangeMapLocation.class);
				i.putExtra("lati", lat);
				i.putExtra("longi", lon);
				startActivityForResult(i, SUB_ACTIVITY_LOCATION);

				}
				
			}
		});
		
		// submit button action
		submit.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Fields are checked in order and only the first empty one is reported; the
				// comment field is optional.
				if(mProductName.getText().toString().equalsIgnoreCase("")){
					alertTitle="Attention";
					alertMsg="Product name cannot be empty";
					showDialog(DIALOG_ALERT_ID);
				}else if(mPrice.getText().toString().equalsIgnoreCase("")){
					alertTitle="Attention";
					alertMsg="Product price cannot be empty";
					showDialog(DIALOG_ALERT_ID);
				}else if(mKeywords.getText().toString().equalsIgnoreCase("")){
					alertTitle="Attention";
					alertMsg="Keywords cannot be empty";
					showDialog(DIALOG_ALERT_ID);
				}else if(mLocation.getText().toString().equalsIgnoreCase("")||mLocation.getText().toString().trim().equalsIgnoreCase("0.0, 0.0")){
					alertTitle="Attention";
					alertMsg="Location cannot be empty";
					showDialog(DIALOG_ALERT_ID);
				}
				else{
					// Registration does not start here; it waits for the payment result handled in
					// onActivityResult.
					startActivityForResult(new Intent(getBaseContext(), PayToRegister.class), SUB_ACTIVITY_PAYMENT);
				}
			}
		});
		
		
		
		// done button click
		done.setOnClickListener( new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// Leaves the form for the map screen; finish removes this form from the back
				// stack.
				Intent i= new Intent(ProductForm.this, RegisterProductOnMap.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	/**
	 * Fills image and thumbImage with Base64 JPEG text for productRegistration, running on the
	 * background thread. On any exception the stack trace is printed and the fields keep their
	 * earlier values.
	 */
	public void upload(){
		try{		
			//-----------for large image------------------------
			ByteArrayOutputStream baos = new ByteArrayOutputStream();    
			// The full image is compressed at quality 70, while the 160x160 thumbnail below uses
			// quality 100.
			bm.compress(Bitmap.CompressFormat.JPEG, 70, baos);
			byte[] data = baos.toByteArray();
			baos.close();
			image = ToBase64(data);
			//-----------for thumbnail------------------------
			ByteArrayOutputStream baosThumb = new ByteArrayOutputStream();    
			thumb.compress(Bitmap.CompressFormat.JPEG, 100, baosThumb);
			byte[] dataThumb = baosThumb.toByteArray();
			baosThumb.close();
			thumbImage = ToBase64(dataThumb);
		}
		
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Standard Base64 with '=' padding: each 3 input bytes become 4 characters, so the output
	 * length is a multiple of 4. For example, the bytes of "Man" (0x4D 0x61 0x6E) encode to
	 * "TWFu".
	 */
	public static String ToBase64(byte[] data){		       
		// The block count rounds up: 4 bytes give (4-1)/3+1 = 2 blocks, which is 8 characters.
		int encodedBlockCount = ((data == null) ? 0 : data.length - 1) / 3 + 1;
		int padding = (data == null) ? 0 : data.length % 3;		    	    
		// padding becomes the number of '=' characters to emit: length 4 leaves 1 byte over and
		// needs 2, while length 5 leaves 2 bytes over and needs 1.
		if(0 < padding)padding = 3 - padding;
		char s[] = new char[encodedBlockCount * 4];
		int index3;
		for(int i = 0;i < encodedBlockCount;i++){			
			boolean isLastBlock = i==(encodedBlockCount-1);
			boolean pad1 = false,pad2 = false;
			// Only the final block can be short; pad2 means it has one real byte, and pad1 means
			// it lacks its third byte.
			if(isLastBlock){
				pad1 = (0 < padding);
				pad2 = (2 == padding);
			}								
			// Missing bytes are read as 0, so no index past the array is touched.
			byte b1 = data[index3=i*3];			
			byte b2 = pad2?0:data[index3 + 1];
			byte b3 = pad1?0:data[index3+2];						        
			// Splits 24 bits into four 6-bit values; for 0x4D 0x61 0x6E these are 19, 22, 5 and
			// 46.
			byte temp1 = (byte)((b1 & 0xfc) >> 2);
			byte temp = (byte)((b1 & 0x3) << 4);
			byte temp2 = (byte)((b2 & 0xf0) >> 4);		        
			// temp holds b1's low 2 bits moved to the top of the 6-bit value, and adding merges
			// them with b2's high nibble, so the sum stays within 0..63.
			temp2 += temp;		        
			temp = (byte)((b2 & 0x0f) << 2);	        	
			byte temp3 = (byte)((b3 & 0xc0) >> 6);		        	
			temp3 += temp;	        	
			byte temp4 = (byte)(b3 & 0x3f);		        			        	
			s[index3 = i << 2] = SixBitToChar(temp1);
			s[index3 + 1] = SixBitToChar(temp2);	        	
			// Padding positions get '=' instead of characters derived from the zero bytes.
			s[index3 + 2] = pad2 ? '=': SixBitToChar(temp3);
			s[index3 + 3] = pad1 ? '=': SixBitToChar(temp4);		        
		}			
		return new String(s);
	}	    

	/**
	 * Maps a 6-bit value to the Base64 alphabet: 0..25 to A-Z, 26..51 to a-z, 52..61 to 0-9, 62 to
	 * '+' and any other value to '/'. For example, 46 gives 'a'+20 = 'u'.
	 */
	private static char SixBitToChar(byte b){
		char	rc = 0;		
		if(b < 26){
			rc = (char)('A' + b);
		}else if(b < 52){
			rc = (char)('a' + (b-26));
		}else if(b < 62){
			rc = (char)('0' + (b-52));
		}else if(b == 62){
			rc = s_CharPlusSign;
		}else{
			rc = s_CharSlash;
		}			
		return rc;		    	
	}

	/**
	 * Each dialog is built once per id and reused by showDialog, so a dialog whose text changes
	 * must be removed before it is shown again.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

	    	AlertDialog alertDialog=null;
	    	AlertDialog.Builder builder=null;
	    	
	    	if(id== DIALOG_REGISTER){
		        alertDialog = new AlertDialog.Builder(this).create();
		        alertDialog.setMessage("Product registration completed");
		        alertDialog.setCancelable(false);
		        //Setup the button we need to press when done
		        alertDialog.setButton("OK",
		            new DialogInterface.OnClickListener() {
		        // Switches the form to its registered state: submit is hidden, and done plus the
		        // sharing area appear.
		        public void onClick(DialogInterface dialog, int which) {
		        	// change view
		               
		                submit.setVisibility(View.GONE);
		                done.setVisibility(View.VISIBLE);
		                share.setVisibility(View.VISIBLE);
		                shareLayout.setVisibility(View.VISIBLE);
		                // dialog here is the click parameter, which shadows the ProgressDialog
		                // field, so this closes the alert itself.
		                dialog.dismiss();
		              	        			
		        	}
		        });
		      return alertDialog;
		      
	    	}else if(id== DIALOG_LOADING){
	    		// Stored in the dialog field; handler closes it through dismissDialog.
	    		dialog = new ProgressDialog(this);
	    		dialog.setMessage("Please wait while loading...");
	    		dialog.setIndeterminate(true);
	    		dialog.setCancelable(false);
	    		return dialog;
	    	}else if(id==DIALOG_CONC_ERROR){
	    		// Shown when the background post threw; by then handler has saved the product
	    		// locally.
	    		builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("Attention");
				builder.setMessage("A network error has occurred.Your product has been save in outbox.");
				builder.setCancelable(false);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						Intent i= new Intent(getBaseContext(), Outbox.class);
						startActivity(i);
						// Finishing sends the user to the outbox instead of back to this form.
						finish();
					}
				});
				alertDialog = builder.create();
	    		return alertDialog;
	    	}else  if(id==DIALOG_ALERT_ID){
				// Built from alertTitle and alertMsg, which callers set just before showDialog.
				builder = new AlertDialog.Builder(this)

				.setTitle(alertTitle)
						
				.setMessage(alertMsg)

				.setCancelable(false)

				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								// Removing the dialog makes onCreateDialog rebuild it, so a later
								// alert shows its new title and message.
								removeDialog(DIALOG_ALERT_ID);
								// After a successful payment, OK locks the text fields, shows the
								// loading dialog, reads the account email and posts the product on
								// a new thread.
								if(regFlag){
									mProductName.setEnabled(false);
							        mPrice.setEnabled(false);
							        mComment.setEnabled(false);
							        mKeywords.setEnabled(false);
							        
							        showDialog(DIALOG_LOADING);
									// Runs on the UI thread before the thread starts, so email is
									// set when productRegistration reads it.
									getUserAccdata();
									parseThread = new Thread() {
										@Override
										public void run() {
											// Field values are read inside the thread; spaces are
											// stripped from the keywords, and coordinates are sent
											// as decimal strings.
											productRegistration(email, mProductName.getText().toString(), mPrice.getText().toString(), mKeywords.getText().toString().replace(" ", ""), mComment.getText().toString(), Double.toString(lat), Double.toString(lon));
										}
										
									};
									
									parseThread.start();
								}
							}
						});
				alertDialog = builder.create();

				return alertDialog;
			}
	    	else if(id==DIALOG_CHOOSE_IMAGE_METHOD){
	    		alertDialog = new AlertDialog.Builder(this).create();
	    		alertDialog.setTitle("Choose Image");
	    		alertDialog.setMessage("Take a picture of what you are selling");
	    		alertDialog.setCancelable(false);
	    		// Three buttons: Gallery picks from the media store, Cancel closes the dialog and
	    		// Camera captures to imageFilePath.
	    		alertDialog.setButton("Gallery", 
	    				new DialogInterface.OnClickListener() {

	    				public void onClick(DialogInterface dialog, int which) {
	    					Intent galleryIntent= new Intent();
		     				galleryIntent.setAction(Intent.ACTION_PICK);
		     				galleryIntent.setData(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		     				startActivityForResult(galleryIntent, REQUEST_CODE_GALLERY);
		     				dialog.dismiss();
	    				}
	    		});
	    		alertDialog.setButton2("Cancel", 
	    				new DialogInterface.OnClickListener() {

	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
	    		});
	    		alertDialog.setButton3("Camera", 
	    				new DialogInterface.OnClickListener() {

	    				public void onClick(DialogInterface dialog, int which) {
	    					File imageFile= new File(imageFilePath);
	    					Uri imageFileUri = Uri.fromFile(imageFile);
	    					Intent i= new Intent("android.media.action.IMAGE_CAPTURE");
	    					// The camera writes the full image to this file, so onActivityResult
	    					// reads the file rather than the returned intent.
	    					i.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
		     				startActivityForResult(i, REQUEST_CODE_CAMERA);
		     				dialog.dismiss();
		     				
	    				}
	    		});
	    		alertDialog.setCancelable(false); 
	    		return alertDialog;
		     	
	    	}
	    	return null;
	    }
	
	/**
	 * Reads the email column of account row 1 into email; the cursor is moved to its first row
	 * before reading, so that row must exist.
	 */
	public void getUserAccdata(){
		mDb.open();
		cr=mDb.fetchUserAccData(1);
		mDb.close();
		cr.moveToFirst();
		
		email= cr.getString(cr.getColumnIndexOrThrow("email"));
		cr.close();
	}
	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views, dialogs and the
	 * database after the background post.
	 */
	private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

        	
        	
        	parseThread.interrupt();
        	if(isActivityRunnig){
        	// Releases the large Base64 string once the request is done.
        	image=null;
        	
        	 // Dismissal can throw if the loading dialog is not showing, and that exception is
        	 // ignored.
        	 try{ 
             	dismissDialog(DIALOG_LOADING);
             }catch(Exception e){
             	
             }
         	if(flag==0){
        		// Expects the reply to contain "~"; part 0 is stored with the keywords and
        		// coordinates in temp row 1, and part 1 is used later for sharing.
        		imageTempArray=msg.obj.toString().split("~");
        		mDb.open();
        		mDb.updateTemp(1, imageTempArray[0], mKeywords.getText().toString().replace(" ", ""), Double.toString(lat), Double.toString(lon));
        		mDb.close();
        		showDialog(DIALOG_REGISTER);
         	}else{
         		mDb.open();
 				// On failure the product is saved locally with its image path and unstripped
 				// keywords, and then the outbox alert is shown.
 				mDb.createProduct(email, mProductName.getText().toString(), imagepath, mPrice.getText().toString(), mComment.getText().toString(), mKeywords.getText().toString(), Double.toString(lat), Double.toString(lon));
 				mDb.close();
 				showDialog(DIALOG_CONC_ERROR);
         	}
        	}
        	
        }
    };
	
	/**
	 * Called only from parseThread: it encodes the images, posts the product form, posts the
	 * keywords and reports through handler. Each path sets flag and then sends exactly one
	 * message.
	 */
	public void productRegistration(String proEmail, String proName, String proPrice, String prokey, String proComment, String lati, String longi){
		
		String result;
		Message myMessage = new Message();
		
		HttpParams httpParameters = new BasicHttpParams();
	    // Only the connection timeout is set, at 25 seconds.
	    int timeoutConnection = 25000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost(CyviRia.CyviRiaURL + "product.php");
		try{
			// upload fills image and thumbImage, which are sent as the image and thumb fields.
			upload();
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("email", proEmail ));
			pairs.add(new BasicNameValuePair("product_name", proName));
			pairs.add(new BasicNameValuePair("price", proPrice ));
			pairs.add(new BasicNameValuePair("keywords",prokey ));
			pairs.add(new BasicNameValuePair("comments", proComment));
			pairs.add(new BasicNameValuePair("latitude", lati ));
			pairs.add(new BasicNameValuePair("longitude", longi ));
			pairs.add(new BasicNameValuePair("image", image ));
			pairs.add(new BasicNameValuePair("thumb", thumbImage ));
			
			post.setEntity ( new UrlEncodedFormEntity (pairs));
			HttpResponse response = client.execute(post);
			// The trimmed reply becomes the message payload on success.
			result = EntityUtils.toString(response.getEntity()).trim();
			
			Log.w("responseEntity", result.trim());
			
			// A second request posts the same space-free keywords; its reply is read only to
			// consume it and does not change the outcome.
			HttpPost post1 = new HttpPost(CyviRia.CyviRiaURL + "keywords.php");
			List<NameValuePair> pairs1 = new ArrayList<NameValuePair>();
			pairs1.add(new BasicNameValuePair("keyword", prokey));
			post1.setEntity(new UrlEncodedFormEntity(pairs1));
			HttpResponse response1 = client.execute(post1);
			EntityUtils.toString(response1.getEntity()).trim();

			myMessage.obj=result;
			flag=0;
			handler.sendMessage(myMessage);
			
		}catch(ClientProtocolException e){
			// Protocol errors and other I/O failures, timeouts included, take the same path: flag
			// 1 and the payload "error".
			flag=1;
			myMessage.obj="error";
			handler.sendMessage(myMessage);
		}catch(IOException e){
			flag=1;
			myMessage.obj="error";
			handler.sendMessage(myMessage);
		} 
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode== SUB_ACTIVITY_LOCATION){
			if(data!=null){
				// The map screen returns integer microdegrees, so 40712800 / 1000000 gives
				// 40.7128. Without data, the location stays unchanged.
				final int lati= data.getIntExtra("lati", 0);
				final int longi= data.getIntExtra("longi", 0);
				lat= (new Double(lati))/1000000;
				lon= (new Double(longi))/1000000;
				mLocation.setText(lat+", "+lon+"\n"+getAddressFromLoc(lat, lon));
			}
		}else if(requestCode==REQUEST_CODE_GALLERY){
			if(data!=null){
				Uri _uri= data.getData();
				
		
				if (_uri!= null) {
					// Resolves the picked content URI to a file path through the DATA column;
					// startManagingCursor ties the cursor to the activity lifecycle.
					cr= this.getContentResolver().query(_uri,
							new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
							null, null, null);
					startManagingCursor(cr);
					cr.moveToFirst();
					String galleryPath  = cr.getString(0);
					options=bitmapOption(galleryPath);
					// The old bitmaps are recycled before the new image is decoded, to free
					// memory.
					if(bm!=null){
						bm.recycle();
					}
					if(thumb!= null){
						thumb.recycle();
					}
					bm=BitmapFactory.decodeFile(galleryPath, options);
					if(bm!=null){
						imagepath=galleryPath;
					}else{
						// If the chosen file cannot be decoded, the previous image at imagepath is
						// decoded again so the view and thumbnail still have a bitmap.
						bm=BitmapFactory.decodeFile(imagepath, bitmapOption(imagepath));
					}
					mProductImage.setImageBitmap(bm);
					thumb = Bitmap.createScaledBitmap(bm, 160, 160, true);
			        }
			}
		}else if(requestCode==REQUEST_CODE_CAMERA){
			// Only a confirmed capture replaces the image, and the file decoded is the
			// EXTRA_OUTPUT target.
			if(resultCode==RESULT_OK){
					options=bitmapOption(imageFilePath);
					if(bm!=null){
						bm.recycle();
					}
					if(thumb!= null){
						thumb.recycle();
					}
					bm=BitmapFactory.decodeFile(imageFilePath, options);
					imagepath=imageFilePath;
					mProductImage.setImageBitmap(bm);
					thumb = Bitmap.createScaledBitmap(bm, 160, 160, true);
			}
			
		}else if(requestCode == SUB_ACTIVITY_PAYMENT){
			
			// The payment outcome is read from temp row 1 whatever resultCode the payment screen
			// returned.
			mDb.open();
			cr= mDb.fetchTempData(1);
			mDb.close();
			
			// Only the value NO, in any case, counts as failure; any other value sets regFlag, so
			// the alert's OK button starts registration. A non-empty result text is put before the
			// message.
			if(cr.getString(cr.getColumnIndexOrThrow("ispay_success")).equalsIgnoreCase("NO")){
				if(cr.getString(cr.getColumnIndexOrThrow("result")).equalsIgnoreCase("")){
					regFlag=false;
					alertTitle="No Payment Made";
					alertMsg="Please pay to register your product on CyviRia";
					showDialog(DIALOG_ALERT_ID);
				}else{
					regFlag=false;
					alertTitle="No Payment Made";
					alertMsg=cr.getString(cr.getColumnIndexOrThrow("result"))+"\n\nPlease pay to register your product on CyviRia";
					showDialog(DIALOG_ALERT_ID);
				}
			}else{
				regFlag=true;
				alertTitle="Payment Successful";
				alertMsg=cr.getString(cr.getColumnIndexOrThrow("result"))+"\n\nClick OK to register your product.";
				showDialog(DIALOG_ALERT_ID);
			}
			cr.close();
		}
	}
	
	/**
	 * The last options built by bitmapOption, replaced on every call.
	 */
	BitmapFactory.Options options;

	/**
	 * Reads only the image bounds first, then chooses a sample size from an estimate of 2 bytes
	 * per pixel. For example, 1600x1200 estimates 3840000 and both sides exceed 900, so it decodes
	 * at 1/4 (400x300); 500x500 estimates 500000 and decodes at 1/2; 400x400 estimates 320000,
	 * below 400000, and decodes at full size.
	 */
	private BitmapFactory.Options bitmapOption(String imgpath){
		options = new BitmapFactory.Options();
		// Both branches compute the same options, but this one first recycles the current bitmap.
		if(bm!=null){
		      		bm.recycle();
		    		options.inJustDecodeBounds=true; 
		            BitmapFactory.decodeFile(imgpath, options);
		    		Log.w("size", (options.outHeight*options.outWidth*2)+"");
		    		if((options.outHeight*options.outWidth*2)>=400000){
		    			if(options.outHeight>900&&options.outWidth>900){
		    				options.inSampleSize=4;
		    			}else{
		    				options.inSampleSize=2;
		    			}
		    		}
		    		options.inJustDecodeBounds=false;
		    		// Supplies a 16 KB scratch buffer for the decode.
		    		options.inTempStorage=new byte[16384];
		}else{
		            options.inJustDecodeBounds=true; 
		            BitmapFactory.decodeFile(imgpath, options);
		    		Log.w("size", (options.outHeight*options.outWidth*2)+"");
		    		if((options.outHeight*options.outWidth*2)>=400000){
		    			if(options.outHeight>900&&options.outWidth>900){
		    				options.inSampleSize=4;
		    			}else{
		    				options.inSampleSize=2;
		    			}
		    		}
		    		options.inJustDecodeBounds=false;
		    		options.inTempStorage=new byte[16384];
		}
		return options;
	}
	/**
	 * Loads the saved location from row 1; a stored latitude of exactly 0 counts as no location
	 * and resets both coordinates to 0.
	 */
	private void currentLoc(){
		mDb.open();
		cr = mDb.fetchCurLocData(1);
		cr.moveToFirst();
		if(cr.getDouble(cr.getColumnIndexOrThrow("lat"))!=0){
			lat= cr.getDouble(cr.getColumnIndexOrThrow("lat"));
			lon= cr.getDouble(cr.getColumnIndexOrThrow("lon"));
		}
		else{
			lat=0;
			lon=0;
		}
		cr.close();
		mDb.close();
	}

	/**
	 * Reverse-geocodes up to five matches but uses only the first: its address lines joined with
	 * newlines or, when it has none, the sub-locality, locality, sub-admin and admin areas.
	 * Returns an empty string when nothing is found or the geocoder throws IOException.
	 */
	private String getAddressFromLoc(double lati, double longi){
		  
	  	add="";
	  	geo = new Geocoder(getBaseContext(), Locale.getDefault());
	  	try {
	  		if(foundAdresses!= null){
	  			foundAdresses.clear();
	  		}
	  		
	  		foundAdresses = geo.getFromLocation(lati, longi, 5);
	  		
	  		if(foundAdresses.size()!=0){
	  			// only the first found address is used
	  			int i=0;
	  			if(i<foundAdresses.size()){
		  			ad=foundAdresses.get(i);
		  			if(ad.getMaxAddressLineIndex()>=0){
		  				for(int j=0;j<=ad.getMaxAddressLineIndex();j++){
			  				add=add+ad.getAddressLine(j)+"\n";
			  			}
		  			}else{
		  				add=add+ad.getSubLocality()+", "+ ad.getLocality()+"\n"+ad.getSubAdminArea()+", " + ad.getAdminArea();
		  			}
		  			
		  		}
	  		}
	  		
	  	} catch (IOException e) {
	      	e.printStackTrace();
	  	}
	  	return add;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // While regFlag is true, Back is reported as unhandled and super is skipped, so the
	    // activity's default back action does not run.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if(regFlag)
	        	return false;
	      else
	        	return super.onKeyDown(keyCode, event);
	    }
	    else
	        return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing this makes handler ignore a reply that arrives after destruction.
		isActivityRunnig=false;
		handler.removeCallbacks(parseThread);
		// Unregisters the listener added in onCreate, so a later login does not call back into
		// this destroyed activity.
		SessionEvents.removeAuthListener(authListener);
		my_timer.cancel();
		my_timer=null;
		// Frees both decoded bitmaps.
		if(bm!=null){
			bm.recycle();
			thumb.recycle();
		}
		System.gc();
	}
	
	public class SampleAuthListener implements SessionEvents.AuthListener {

        /**
         * Builds a stream.publish attachment from the form: the name, the price with "$" in front,
         * the comment as description and part 1 of the server reply as the image source;
         * JSONObject.quote escapes the user text. A successful post must come first, since only
         * that sets imageTempArray.
         */
        public void onAuthSucceed() {
            Bundle parameters = new Bundle();
            	parameters.putString(
                    "attachment",
                    "{\"name\":" + JSONObject.quote(mProductName.getText().toString())
                            + ",\"href\":\"" + "http://shopmap.example"
                            + "\",\"caption\":" + JSONObject.quote("$" + mPrice.getText().toString())
                            + ",\"description\":" + JSONObject.quote(mComment.getText().toString())
                            + ",\"media\":[{\"type\":\"image\",\"src\":\""
                            + imageTempArray[1] + "\",\"href\":\"" + "http://shopmap.example"
                            + "\"}],\"properties\":{\"another link\":{\"text\":\""
                            + "By CyviRia Android App"
                            + "\",\"href\":\"" + "http://www.shopmap.example"
                            + "\"}}}");
            	
            try{
                // Errors from opening the publish dialog are ignored.
                mFacebook.dialog(ProductForm.this, "stream.publish",
                                 parameters, new SampleDialogListener());
            }catch(Exception e){
            	
            }

                        
        }

        public void onAuthFail(String error) {
           
        }
    }

    public class SampleDialogListener extends BaseDialogListener {

        /**
         * A post_id is present only when the user published, and the post is then fetched
         * asynchronously.
         */
        public void onComplete(Bundle values) {
        	String postId = values.getString("post_id");
            if (postId != null) {
                mAsyncRunner.request(postId, new WallPostRequestListener());
            }
        }
    }

    public class WallPostRequestListener extends BaseRequestListener {

        /**
         * Parses the fetched post and reads its message field; parse and API errors are ignored,
         * and nothing is shown.
         */
        public void onComplete(final String response) {

            try {
                JSONObject json = Util.parseJson(response);
                json.getString("message");
            } catch (JSONException e) {

            } catch (FacebookError e) {

            }
            

            runOnUiThread(new Runnable() {
				public void run() {
				}
			});
        }
    }
}
