/*
 * Composes a new message to the recipient in the "MessageTo" extra about the product in
 * "ProductID" and "ProductName", and posts it to the server's message endpoint. The sender address
 * comes from the local user-account row, id 1. Pressing send copies the subject and body into
 * fields and starts a background thread. The thread's result, "successful" or "error", reaches the
 * handler on the UI thread, which closes the progress dialog and either saves the message in the
 * local sent table or shows a network error. Orientation stays locked from the send until the
 * result arrives.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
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

public class SendMessage extends Activity {
	CyviRiaDbAdapter mDb;
	ProgressDialog dialog;
	String receiverEmail;
	String senderEmail;
	String subjectMsg;
	String message;
	String productId;
	String productName;
	Thread sendMsgThread;
	private static final int DIALOG_MSG_SEND = 67;
	private static final int DIALOG_LOADING = 10;
	private static final int DIALOG_ALERT_ID = 70;
	private static final int DIALOG_CONC_ERROR = 79;
	/**
	 * Set in onCreate and cleared in onDestroy; the handler checks it so that a result arriving
	 * after the activity is gone shows no dialogs.
	 */
	boolean isActivityRunnig = false;
	int orien = 0;
	/**
	 * Created during construction on the UI thread, so handleMessage runs there; msg.obj is always
	 * "successful" or "error" from sendMeassageToSeller.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sendMsgThread.interrupt();
			if (isActivityRunnig) {
				dismissDialog(DIALOG_LOADING);
				if (msg.obj.toString().equalsIgnoreCase("successful")) {
					saveSentMsg();
					showDialog(DIALOG_MSG_SEND);
				} else {
					// On failure the orientation lock is released so the user can rotate again; on
					// success the activity finishes after OK.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					showDialog(DIALOG_CONC_ERROR);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new CyviRiaDbAdapter(this);
		setContentView(R.layout.message_box);
		isActivityRunnig=true;
		Bundle b = getIntent().getExtras();
		receiverEmail = b.getString("MessageTo");
		productId = b.getString("ProductID");
		productName = b.getString("ProductName");
		TextView msgTo = (TextView) findViewById(R.id.TextView02);
		TextView msgFrom = (TextView) findViewById(R.id.TextView04);
		Button sendMsg = (Button) findViewById(R.id.Button01);
		Button cancel = (Button) findViewById(R.id.Button02);
		final EditText messageET = (EditText) findViewById(R.id.EditText01);
		final EditText subjectET = (EditText) findViewById(R.id.EditText02);
		sendMsg.setTypeface(CyviRia.fontStyle);
		cancel.setTypeface(CyviRia.fontStyle);
		// Fills senderEmail, which is shown just below and sent with every message; nothing else
		// in this class sets it.
		getUserAccdata();
		msgTo.setText(receiverEmail);
		msgFrom.setText(senderEmail);
		sendMsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// An empty body shows the "Please enter a message." alert and sends nothing; an
				// empty subject is replaced by "no subject".
				if (!messageET.getText().toString().equalsIgnoreCase("")) {
					if(!subjectET.getText().toString().equalsIgnoreCase("")){
						subjectMsg=subjectET.getText().toString();
					}else{
						subjectMsg="no subject";
					}
					message = messageET.getText().toString();
					// Pins the current orientation during the send, because a rotation would
					// recreate the activity while the handler still expects this instance's
					// dialogs.
					orien = getscrOrientation();
					if (orien == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else if (orien == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					showDialog(DIALOG_LOADING);
					// The post runs off the UI thread; run() reads the fields set just above on
					// the UI thread.
					sendMsgThread = new Thread() {
						@Override
						public void run() {
							sendMeassageToSeller(receiverEmail, subjectMsg,
									senderEmail, message, productId);
						}
					};
					sendMsgThread.start();
				} else {
					showDialog(DIALOG_ALERT_ID);
				}
			}

		});

		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				finish();
			}
		});
	}

	/**
	 * Sends the five fields as a URL-encoded form. The trimmed response body must equal "TRUE",
	 * ignoring case, to count as success. Any other body, and any exception such as a timeout or
	 * an unreachable host, is reported as "error".
	 */
	private void sendMeassageToSeller(String receEmail, String subject,
			String sendEmail, String msgToSend, String prodId) {
		Message myMessage = new Message();
		HttpParams httpParameters = new BasicHttpParams();
		// Bounds only the connection phase, at 15000 ms (15 seconds).
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost(CyviRia.CyviRiaURL + "message.php");
		try {
			// add data
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("receiver_email", receEmail));
			pairs.add(new BasicNameValuePair("subject", subject));
			pairs.add(new BasicNameValuePair("message", msgToSend));
			pairs.add(new BasicNameValuePair("sender_email", sendEmail));
			pairs.add(new BasicNameValuePair("product_id", prodId));

			post.setEntity(new UrlEncodedFormEntity(pairs));
			HttpResponse response = client.execute(post);
			String result = EntityUtils.toString(response.getEntity()).trim();
			if (result.equalsIgnoreCase("TRUE")) {
				myMessage.obj = "successful";
				handler.sendMessage(myMessage);
			} else {
				myMessage.obj = "error";
				handler.sendMessage(myMessage);
			}
		} catch (Exception e) {
			myMessage.obj = "error";
			handler.sendMessage(myMessage);
		}
	}

	/**
	 * The date is year-month-day without zero padding; Calendar.MONTH counts from zero, so month
	 * index 2 on day 5 becomes "...-3-5".
	 */
	private void saveSentMsg() {
		Calendar c = Calendar.getInstance();
		String date = (c.get(Calendar.YEAR)) + "-" + (c.get(Calendar.MONTH) + 1)
				+ "-" + (c.get(Calendar.DAY_OF_MONTH));
		mDb.open();
		Cursor sentCur = mDb.fetchAllMsgSent();
		if (sentCur.getCount() > 0) {
			mDb.createSent(receiverEmail, senderEmail, subjectMsg, message,
					date, productId, productName);
		}
		sentCur.close();
		mDb.close();
	}

	/**
	 * Reads the email column from user-account row 1 after moving the cursor to its first row, and
	 * stores it as the sender address.
	 */
	public void getUserAccdata() {
		mDb.open();
		Cursor cr = mDb.fetchUserAccData(1L);
		mDb.close();
		cr.moveToFirst();
		senderEmail = cr
				.getString(cr.getColumnIndexOrThrow("email"));
		cr.close();
	}

	/**
	 * Android builds each managed dialog once and reuses it. The exception is DIALOG_ALERT_ID,
	 * which its OK button removes so it is recreated next time; an unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_MSG_SEND) {
			AlertDialog dialogMsg = new AlertDialog.Builder(SendMessage.this)
					.create();
			dialogMsg.setMessage("Message sent successfully");
			dialogMsg.setCancelable(false);
			dialogMsg.setButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							finish();
						}
					});
			return dialogMsg;
		} else if (id == DIALOG_LOADING) {
			// Not cancelable, so it stays up until the handler dismisses it when the send result
			// arrives.
			dialog = new ProgressDialog(SendMessage.this);
			dialog.setMessage("Sending message...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		} else if (id == DIALOG_CONC_ERROR) {
			return new AlertDialog.Builder(SendMessage.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Attention")
					.setMessage(
							"A network error has occurred.Your message is not send.")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
		} else if (id == DIALOG_ALERT_ID) {
			Dialog mDialogAlert = new AlertDialog.Builder(SendMessage.this)
					.setTitle("Attention")
					.setMessage("Please enter a message.").setCancelable(false)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							removeDialog(DIALOG_ALERT_ID);
						}
					}).create();
			return mDialogAlert;
		}
		return null;
	}

	/* To get the orientation of screen */
	public int getscrOrientation() {
		// Uses the configuration's orientation unless it is undefined. Only then does it compare
		// the display's sides: 480x800 gives portrait, 800x480 gives landscape, and equal sides
		// give square.
		Display getOrient = getWindowManager().getDefaultDisplay();
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			Configuration config = getResources().getConfiguration();
			orientation = config.orientation;
			if (orientation == Configuration.ORIENTATION_UNDEFINED) {
				if (getOrient.getWidth() == getOrient.getHeight()) {
					orientation = Configuration.ORIENTATION_SQUARE;
				} else {
					if (getOrient.getWidth() < getOrient.getHeight()) {
						orientation = Configuration.ORIENTATION_PORTRAIT;
					} else {
						orientation = Configuration.ORIENTATION_LANDSCAPE;
					}
				}
			}
		}
		return orientation;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityRunnig=false;
		handler.removeCallbacks(sendMsgThread);
	}

}
