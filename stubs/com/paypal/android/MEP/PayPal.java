// Stand-in for the billing service (it can't be had here): gives a checkout button; its payment
// screen, PayPalActivity, answers unpaid.
package com.paypal.android.MEP;

import android.content.Context;

public class PayPal {

	private static PayPal instance;
	private String lang;
	private boolean shippingEnabled;

	public static PayPal initWithAppID(Context context, String appID, int server) {
		instance = new PayPal();
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		this.shippingEnabled = shippingEnabled;
	}

	public CheckoutButton getPaymentButton(int buttonType, Context context, int paymentType) {
		return new CheckoutButton(context);
	}
}
