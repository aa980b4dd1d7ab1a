// Stand-in for the sign-in service: its error type.
package com.cyviria.FacebookAndroid;

public class FacebookError extends Exception {

	public FacebookError(String message) {
		super(message);
	}
}
