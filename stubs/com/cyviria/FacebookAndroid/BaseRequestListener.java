// Stand-in for the sign-in service: a request listener that ignores failures.
package com.cyviria.FacebookAndroid;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onFacebookError(FacebookError e) {
	}
}
