// Stand-in for the sign-in service: runs graph requests off the calling thread. No graph server
// can be had, so a request fails with a FacebookError.
package com.cyviria.FacebookAndroid;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			public void run() {
				listener.onFacebookError(new FacebookError("no graph server for " + graphPath
						+ (facebook.isSessionValid() ? "" : " (not signed in)")));
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onFacebookError(FacebookError e);
	}
}
