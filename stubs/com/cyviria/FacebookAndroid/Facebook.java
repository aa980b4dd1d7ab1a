// Stand-in for the sign-in and wall-post service (it can't be had here): signs in locally and
// keeps the last dialog it was asked for, which completes with no post id.
package com.cyviria.FacebookAndroid;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

	private String accessToken;
	private String lastDialogAction;
	private Bundle lastDialogParameters;

	public void authorize(String[] permissions) {
		accessToken = "local-" + System.nanoTime();
	}

	public boolean isSessionValid() {
		// Unlike the SDK, no expiry time is checked, so any token counts as valid.
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		lastDialogAction = action;
		lastDialogParameters = parameters;
		listener.onComplete(new Bundle());
	}

	public String getLastDialogAction() {
		return lastDialogAction;
	}

	public Bundle getLastDialogParameters() {
		return lastDialogParameters;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onCancel();
	}
}
