/*
 * Charges a fixed 0.99 USD through the PayPal library and records the outcome in row 1 of the
 * local database via updateTempIsPaySuccess. onCreate resets that row to unpaid and starts library
 * setup on a background thread. It then either adds the checkout button at once or shows a spinner
 * while a second thread polls the ready flag every 500 ms and adds the button on the UI thread. A
 * click on the button launches PayPalActivity. The result handler stores "YES" or "NO" with a
 * message and finishes the activity.
 */
package com.cyviria.CyviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class PayToRegister extends Activity implements View.OnClickListener {
	public static final int PAYPAL_BUTTON_ID = 10001;
	private static PayPal ppObj;
	private CheckoutButton _launchPayPalButton;
	private NumberFormat _df;
	CyviRiaDbAdapter mDb;
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mDb = new CyviRiaDbAdapter(this);
	    setContentView(R.layout.payment_layout);

	    //Set up currency formatting
		_df = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.ENGLISH);
		_df.setCurrency(Currency.getInstance("USD"));

		//Initialize activity variables
		_launchedPayment = false;
		_paypalLibraryInit = false;
		
		//Set default value of isPaySuccess (NO) and paymentResult blank
		mDb.open();
		// Row 1 starts each visit as unpaid with an empty message, so it reads "NO" unless a
		// RESULT_OK result overwrites it.
		mDb.updateTempIsPaySuccess(1, "NO", "");
		mDb.close();
		startPayPalInit();
		// The flag is set by the thread started just above, so it may still be false here; the
		// else branch then waits for it.
		if(_paypalLibraryInit)
		{
			// Hook the PayPal button up to this app
			((RelativeLayout)findViewById(R.id.RelativeLayout01)).addView(_launchPayPalButton);
		}
		else
		{
			//wait in the background until PayPal.initWithAppID has finished
			_progressDialog = new ProgressDialog(this);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.setMessage("Loading PayPal Payment Library");
			_progressDialog.setCancelable(false);
			_progressDialog.show();
			
			Thread newThread = new Thread(checkforPayPalInitRunnable);
			newThread.start();
		}
	}
	
	private boolean _launchedPayment;
	/**
	 * Set to true only as the last step of initPayPal, and read from onCreate and from the polling
	 * thread.
	 */
	private boolean _paypalLibraryInit;
        
        final Runnable checkforPayPalInitRunnable = new Runnable() {
        	public void run() {
        		PayToRegister.this.checkForPayPalLibraryInit();
        	}
        };
        
	/**
	 * Polls every 500 ms until initPayPal sets the flag, then hands showPayPalButton to the UI
	 * thread, because views may only be changed there.
	 */
	private void checkForPayPalLibraryInit() {
		while(!_paypalLibraryInit) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Error initializing PayPal Library")
					   .setCancelable(false)
					   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {}
					   });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		runOnUiThread(showPayPalButtonRunnable);
	}
	
	final Runnable showPayPalButtonRunnable = new Runnable() {
		public void run() {
			showPayPalButton();
		}
	};
	
	/**
	 * Reached only from the else branch of onCreate, which is where _progressDialog was created
	 * and shown.
	 */
	private void showPayPalButton()
	{
    		((RelativeLayout)findViewById(R.id.RelativeLayout01)).addView(_launchPayPalButton);
			_progressDialog.dismiss();
	}
	
	/**
	 * The PayPal object is static, so it outlives this activity; the first instance calls
	 * initWithAppID and later ones reuse it through getInstance.
	 */
	private void initPayPal() {
		if(ppObj == null) {
			// 1 = live payment environment
			ppObj = PayPal.initWithAppID(this, "YOUR_PAYPAL_APP_ID", 1);
		}
		else ppObj = PayPal.getInstance();

		ppObj.setLang("en_US");
		ppObj.setShippingEnabled(false);
		_launchPayPalButton = ppObj.getPaymentButton(4, this, 1);
	      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	      params.bottomMargin = 30;
	      _launchPayPalButton.setLayoutParams(params);
	      // The fixed id lets onClick look the button up with findViewById and compare it to the
	      // clicked view.
	      _launchPayPalButton.setId(PAYPAL_BUTTON_ID);
	      _launchPayPalButton.setOnClickListener(this); 
	      // Set last so waiting code never sees a button without its layout and listener.
	      _paypalLibraryInit = true;
	}
	private ProgressDialog _progressDialog;
	
	protected void startPayPalInit() {
		Thread t = new Thread() {
        	public void run() {
        		PayToRegister.this.initPayPal();
        	}
        };
        t.start();
	}
	private double _theSubtotal = 0.99;

	public void onClick(View v) {
		// Acts only on the PayPal button and only while no payment is in progress, so repeated
		// taps start one checkout.
		if ((v == (CheckoutButton)findViewById(PAYPAL_BUTTON_ID)) && (!_launchedPayment)) {
			_launchedPayment = true;
			PayPalPayment newPayment = new PayPalPayment();
			// With the English locale and USD, 0.99 formats as "$0.99"; stripping the sign leaves
			// the plain amount "0.99".
			String subTotalString = _df.format(_theSubtotal).replace("$", "");
			newPayment.setAmount(subTotalString);
			newPayment.setCurrency("USD");
			newPayment.setRecipient("merchant@shop.example");

			newPayment.setMerchantName("CyviRia");
			newPayment.setItemDescription("Product broadcast fee");
			
			Intent payPalIntent = new Intent(this, PayPalActivity.class);
			payPalIntent.putExtra("com.paypal.android.PAYPAL_PAYMENT", newPayment);
			// Request code 1 is what onActivityResult matches before it records a result.
			startActivityForResult(payPalIntent, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clears the in-progress flag and removes the button whatever the outcome.
		_launchedPayment = false;
		if (_launchPayPalButton != null) {
			((RelativeLayout)findViewById(R.id.RelativeLayout01)).removeView(_launchPayPalButton);
		}
		
		if(requestCode == 1)
		{
			String stringResult = ""; 
			// Only RESULT_OK stores "YES". Cancel and result code 2 store "NO" with a message. Any
			// other code leaves row 1 as onCreate reset it.
			switch(resultCode) {
			case Activity.RESULT_OK:
				String transactionID = data.getStringExtra("com.paypal.android.TRANSACTION_ID");
				stringResult = "Payment succeeded.\nTransaction ID:" + transactionID;
				mDb.open();
				mDb.updateTempIsPaySuccess(1, "YES", stringResult);
				mDb.close();
				break;
			case Activity.RESULT_CANCELED:
				stringResult = "Your payment has been canceled.\nYour account was not charged.";
				mDb.open();
				mDb.updateTempIsPaySuccess(1, "NO", stringResult);
				mDb.close();
				break;
			case 2:
				// payment failed
				String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
				String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				stringResult = "We're sorry, but your payment failed.\nError:" + errorMessage
				+ "\nError ID:" + errorID;
				mDb.open();
				mDb.updateTempIsPaySuccess(1, "NO", stringResult);
				mDb.close();
				break;
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
