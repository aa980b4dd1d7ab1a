// Stand-in for the sign-in service: a button that signs in through the stand-in Facebook and
// tells SessionEvents' listeners.
package com.cyviria.FacebookAndroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button implements View.OnClickListener {

	private Facebook facebook;
	private String[] permissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Share");
	}

	public void init(Facebook facebook, String[] permissions) {
		this.facebook = facebook;
		this.permissions = permissions;
		setOnClickListener(this);
	}

	public void onClick(View v) {
		facebook.authorize(permissions);
		SessionStore.save(facebook, getContext());
		SessionEvents.onLoginSuccess();
	}
}
