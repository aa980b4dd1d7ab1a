// Stand-in for the billing service: the payment a checkout asks for.
package com.paypal.android.MEP;

import java.io.Serializable;

public class PayPalPayment implements Serializable {

	private String amount;
	private String currency;
	private String recipient;
	private String merchantName;
	private String itemDescription;

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}
}
