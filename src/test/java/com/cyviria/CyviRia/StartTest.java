/*
 * Runs the splash screen with an account email already stored in the local database, then checks
 * three things: the splash sets its static font, it next starts the login screen, and the login
 * screen shows that email in its first text field.
 */
package com.cyviria.CyviRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLoadsFontThenLoginShowsStoredEmail() throws Exception {
		Helpers.serverUp();
		CyviRiaDbAdapter db = new CyviRiaDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.updateUserAcc(1, "start@example.com");
		db.close();

		CyviRia splash = Robolectric.buildActivity(CyviRia.class).setup().get();
		assertNotNull(CyviRia.fontStyle);
		Intent next = null;
		// Polls up to 50 times, 100 ms apart (about five seconds), since the next activity may
		// start some time after setup returns; if none starts, next stays null and the test fails
		// with a NullPointerException on the following line.
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());

		LoginScreen login = Robolectric.buildActivity(LoginScreen.class, next).setup().get();
		assertEquals("start@example.com", ((EditText) login.findViewById(R.id.EditText01)).getText().toString());
	}
}
