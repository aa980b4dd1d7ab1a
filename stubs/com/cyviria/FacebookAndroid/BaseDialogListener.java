// Stand-in for the sign-in service: a dialog listener that ignores errors and cancels.
package com.cyviria.FacebookAndroid;

public abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onFacebookError(FacebookError e) {
	}

	public void onCancel() {
	}
}
