// Stand-in for the sign-in service: parses a graph answer, turning its error into a FacebookError.
package com.cyviria.FacebookAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// Only "error" is checked, unlike the SDK's Util, which also handles error_code and a
		// plain "false" answer.
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
