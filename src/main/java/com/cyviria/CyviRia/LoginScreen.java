/*
 * Login screen that checks the typed email and password against the server, saves the email in the
 * local database, and tracks the device location. On submit, a background thread posts the
 * credentials, stores an outcome code in flag and sends a Message to handler. The handler runs on
 * the main thread and either shows a dialog or opens TabContainer. If the server asks about email
 * notification, answering yes starts a second thread that posts to the update script and reports
 * back through updateHandler in the same way. Location providers start half a second after
 * creation, and a timer writes the latest fix to database row 1 after two seconds.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

public class LoginScreen extends Activity implements Runnable {

	EditText usernameET;
	String emptyField;
	Thread loginThread;
	Thread updateThread;
	String username;
	String password;
	ProgressBar progBar;
	Message myMessage;
	/**
	 * Location state is static, so it is shared across instances and read from the timer thread.
	 */
	private static LocationManager lm;
	private static LocationListener locationListener;
	Timer my_timer;
	private static double lat;
	private static double lon;
	HttpParams httpParameters;
	DefaultHttpClient client;
	HttpPost post;
	CyviRiaDbAdapter mDb;
	// 0 = success, 1 = network error, 2 = invalid credentials, 3 = ask for email notification
	int flag = 0;
	private static Location currentLocation = null;
	
	/**
	 * Cleared in onDestroy. Both handlers and the delayed GPS start check it, so none of them
	 * touches a destroyed screen's UI.
	 */
	boolean isActivityRunnig = false;

	/**
	 * Connection timeout in milliseconds, used by both server calls; it bounds only connection
	 * setup.
	 */
	int timeoutConnection = 15000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		my_timer = new Timer();
		mDb = new CyviRiaDbAdapter(this);
		setContentView(R.layout.main);
       
		isActivityRunnig = true;
		usernameET = (EditText) findViewById(R.id.EditText01);
		final EditText passwordET = (EditText) findViewById(R.id.EditText02);
		Button submit = (Button) findViewById(R.id.Button01);
		Button signUp = (Button) findViewById(R.id.Button02);

		submit.setTypeface(CyviRia.fontStyle);
		signUp.setTypeface(CyviRia.fontStyle);

		progBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		progBar.setVisibility(View.GONE);

		// usernameET must already be found at this point, because this call fills it with the
		// saved email.
		getUserAccdata();
		Handler handler = new Handler();
		// Posts this activity's run() to the main thread after 500 ms, which starts location
		// updates if the screen is still alive.
		handler.postDelayed(this, 500);
		

		my_timer.schedule(new TimerTask() {
			public void run() {
				// Both coordinates being 0.0 is what updateLocation sets when no fix exists, so
				// that case skips the write. A fix at 12.5, 0.0 is still written, because only one
				// value needs to be non-zero.
				if (lat != 0.0 || lon != 0.0) {
					mDb.open();
					mDb.updateCurLoc(1, lat, lon);
					mDb.close();
				}
			}

		}, 2000);

		signUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), RegistrationPage.class);
				// Request code 89 makes onActivityResult reload the saved email when registration
				// returns.
				startActivityForResult(i, 89);

			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty username is reported before an empty password. Text made only of spaces
				// is not treated as empty and is sent as typed.
				if (!usernameET.getText().toString().equalsIgnoreCase("")
						&& !passwordET.getText().toString()
								.equalsIgnoreCase("")) {

					username = usernameET.getText().toString();
					password = passwordET.getText().toString();
					progBar.setVisibility(View.VISIBLE);

					// The network call runs off the main thread, and its outcome comes back
					// through handler.
					loginThread = new Thread() {
						public void run() {
							login();
						}

					};
					loginThread.start();

				} else if (usernameET.getText().toString().equalsIgnoreCase("")) {
					emptyField = "Username cannot be empty";
					showDialog(71);
				} else if (passwordET.getText().toString()
						.equalsIgnoreCase("")) {
					emptyField = "Password cannot be empty";
					showDialog(71);
				}

			}
		});

	}

	private void login() {

		myMessage = new Message();

		httpParameters = new BasicHttpParams();
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		client = new DefaultHttpClient(httpParameters);
		post = new HttpPost(CyviRia.CyviRiaURL + "login.php");
		try {
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("email", username));
			pairs.add(new BasicNameValuePair("password", password));
			pairs.add(new BasicNameValuePair("device", "ANDROID"));
			pairs.add(new BasicNameValuePair("token", "0000000000"));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			// Blocks until the server answers or the connection attempt times out.
			HttpResponse response = client.execute(post);
			String responseEntity = EntityUtils.toString( response.getEntity() );
			
			// The body is trimmed and compared without case, so "true\n" counts as TRUE. Any text
			// other than TRUE, FALSE or TOKEN is handled like a network error.
			responseEntity = responseEntity.trim();
			if( responseEntity.equalsIgnoreCase( "TRUE" ) ){
				flag = 0;
				myMessage.obj = "successful";
				handler.sendMessage(myMessage);
			}
			else if( responseEntity.equalsIgnoreCase( "FALSE" ) ){
				flag = 2;
				myMessage.obj = "unsuccessful";
				handler.sendMessage(myMessage);
			}
			else if( responseEntity.equalsIgnoreCase( "TOKEN" ) ){
				flag = 3;
				myMessage.obj = "unsuccessful";
				handler.sendMessage(myMessage);
			}
			else{
				flag = 1;
				myMessage.obj = "error";
				handler.sendMessage(myMessage);
			}

		} catch (ClientProtocolException e) {
			flag = 1;
			myMessage.obj = "error";
			handler.sendMessage(myMessage);
		} catch (Exception e) {
			flag = 1;
			myMessage.obj = "error";
			handler.sendMessage(myMessage);
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views and dialogs. It decides by the shared flag, which the login thread sets
	 * before sending.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			loginThread.interrupt();
			if (isActivityRunnig) {
				progBar.setVisibility(View.GONE);
				if (flag == 1) {
					showDialog(80);
				} else if (flag == 2) {
					emptyField = "Invalid username or password.";
					showDialog(71);
				} else if (flag == 0) {
					// On success the email is saved in row 1 so the next launch pre-fills it.
					// finish() then removes the login screen from the back stack.
					mDb.open();
					mDb.updateUserAcc(1, username);
					mDb.close();
					Intent i = new Intent(getBaseContext(), TabContainer.class);
					startActivityForResult(i, 0);
					finish();
				} else if (flag == 3) {
					// The email is saved before the question is asked, so it is kept whatever the
					// answer.
					mDb.open();
					mDb.updateUserAcc(1, username);
					mDb.close();
					showDialog(68);
				}

			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids: 68 asks about email notification, 80 reports a login network error, 71 shows the
		// emptyField text, and 809 reports a failed notification registration. Any other id
		// returns null.
		if (id == 68) {

			return new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Attention")
					.setMessage("From now onwards do you want Email Notification on this device?")
					.setCancelable(false)
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									startUpdateThread();
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									Intent i = new Intent(getBaseContext(),
											TabContainer.class);
									startActivityForResult(i, 0);
									finish();
								}
							}).create();
		}

		else if (id == 80) {
			return new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Attention")
					.setMessage(
							"A network error has occurred.Please try again later")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// removeDialog discards the cached dialog so a later
									// showDialog(80) builds a fresh one.
									removeDialog(80);

								}
							}).create();
		} else if (id == 71) {
			return new AlertDialog.Builder(this)
					.setTitle("Attention")
					.setMessage(emptyField)
					.setCancelable(false)
					.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Needed because showDialog caches a dialog per id. Without
									// removing it, the next showDialog(71) would repeat the old
									// emptyField message.
									removeDialog(71);
								}
							}).create();

		} else if (id == 809) {
			return new AlertDialog.Builder(this)
					.setTitle("Attention")
					.setMessage(
							"This device could not register for email notification due to network error. Try again while login.")
					.setCancelable(false)
					.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Login has already succeeded at this point, so OK still moves
									// on to TabContainer despite the failed registration.
									Intent i = new Intent(getBaseContext(),
											TabContainer.class);
									startActivityForResult(i, 0);
									finish();
								}
							}).create();

		}
		return null;
	}

	private void startUpdateThread() {

		// Called from the YES button of dialog 68, after login has already returned TOKEN.
		progBar.setVisibility(View.GONE);

		updateThread = new Thread() {

			public void run() {

				updateToken();
			}

		};

		updateThread.start();

	}

	private void updateToken() {

		myMessage = new Message();
		
		httpParameters = new BasicHttpParams();
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, timeoutConnection);
		client = new DefaultHttpClient(httpParameters);
		post = new HttpPost( CyviRia.CyviRiaURL + "login_update.php" );
		
		try {
			 
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("email", username));
			pairs.add(new BasicNameValuePair("device", "ANDROID"));
			pairs.add(new BasicNameValuePair("token","0000000000"));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			
			HttpResponse response = client.execute(post);
			String responseEntity = EntityUtils.toString( response.getEntity() );
			responseEntity = responseEntity.trim();
			// Only a trimmed, case-insensitive TRUE counts as success. Anything else, FALSE
			// included, becomes flag 1 and dialog 809.
			if (responseEntity.equalsIgnoreCase("TRUE")) {
				flag = 0;
				myMessage.obj = "successful";
			} else {
				flag = 1;
				myMessage.obj = "error";
			}
			updateHandler.sendMessage(myMessage);
		} catch (ClientProtocolException e) {
			flag = 1;
			myMessage.obj = "error";
			updateHandler.sendMessage(myMessage);
		} catch (Exception e) {
			flag = 1;
			myMessage.obj = "error";
			updateHandler.sendMessage(myMessage);
		}

	}

	/**
	 * Works like handler but for the notification update: flag 0 opens TabContainer, and flag 1
	 * shows dialog 809, whose OK also goes there.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			updateThread.interrupt();
			if (isActivityRunnig) {
				progBar.setVisibility(View.GONE);
				if (flag == 1) {
					showDialog(809);
				} else if (flag == 0) {
					Intent i = new Intent(getBaseContext(), TabContainer.class);
					startActivityForResult(i, 0);
					finish();
				}
			}

		}

	};

	/**
	 * Reads the email column of user account row 1 into username, which later login and update
	 * calls send. The field is filled only when that email is non-empty.
	 */
	public void getUserAccdata() {
		mDb.open();
		Cursor cr = mDb.fetchUserAccData(1);
		mDb.close();
		cr.moveToFirst();
		username = cr.getString(cr.getColumnIndexOrThrow("email"));
		cr.close();

		if (!username.equalsIgnoreCase("")) {
			usernameET.setText(username);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The registration screen may have stored a new email, so it is read again.
		if (requestCode == 89) {
			getUserAccdata();
		}
	}

	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			// Only non-null fixes are applied, so a listener callback never resets lat and lon to
			// 0.
			if (loc != null) {

				updateLocation(loc);
			}

		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			

		}

	}

	/**
	 * Runnable entry point posted from onCreate; it runs on the main thread 500 ms after creation.
	 */
	public void run() {

		if (isActivityRunnig) {
			startGPS();
		}

	}

	public void startGPS() {

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		// Each enabled provider is asked for updates at most every 7000 ms or 100 m, and its last
		// known fix is applied at once. When both are enabled, the network fix is applied second
		// and wins; if it is null, lat and lon return to 0.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 100,
					locationListener);
			currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			updateLocation(currentLocation);
		}
		
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 7000, 100,
					locationListener);
			currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			updateLocation(currentLocation);
		}

	}

	public void stopLocationListening() {
		if (lm != null) {
			lm.removeUpdates(locationListener);
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * A null location sets both coordinates to 0.0, which the two-second timer reads as no fix.
	 */
	private void updateLocation(Location loc){
		if(loc != null ){
			lat = loc.getLatitude();
			lon = loc.getLongitude();
		}
		else {
			lat = 0.0;
			lon = 0.0;
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleared first, so a message or delayed run() arriving after destruction skips all UI
		// work.
		isActivityRunnig = false;
		handler.removeCallbacks(loginThread);
		updateHandler.removeCallbacks(updateThread);
		// Stops the timed location write if it has not run yet.
		my_timer.cancel();
		stopLocationListening();
		lm = null;
		locationListener = null;
		my_timer = null;
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates are not restarted on resume; startGPS runs only from the delayed post made in
		// onCreate.
		stopLocationListening();
	}

	
}
