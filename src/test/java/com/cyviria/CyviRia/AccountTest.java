/*
 * Robolectric tests of sign-up, sign-in, the tab host and location storage, run against the server
 * that Helpers starts before each test. Each test builds the activity it needs, types into fields
 * and clicks buttons through the private helpers. It then waits through Helpers for the dialog,
 * started intent or database row that should follow. Several tests create accounts straight on the
 * server by posting to register.php, so they can log in without going through the registration
 * screen.
 */
package com.cyviria.CyviRia;

import static com.cyviria.CyviRia.Helpers.dialog;
import static com.cyviria.CyviRia.Helpers.post;
import static com.cyviria.CyviRia.Helpers.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TabHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void up() throws Exception {
		// Starts the server if none is running, keeps a running one with its data, and replaces
		// the failing server that an earlier test may have left behind.
		Helpers.serverUp();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Fills the email, password and confirmation fields of a new RegistrationPage and presses
	 * submit; the outcome arrives later as a dialog, so callers follow with dialog().
	 */
	private static RegistrationPage register(String email, String password, String confirm) {
		RegistrationPage page = Robolectric.buildActivity(RegistrationPage.class).setup().get();
		type(page, R.id.EditText01, email);
		type(page, R.id.EditText02, password);
		type(page, R.id.EditText03, confirm);
		click(page, R.id.Button01);
		return page;
	}

	@Test
	public void registerFromLoginScreenThenLoginShowsNewEmail() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		// Button02 leads to registration, and the intent is kept so that a result can be handed
		// back for it at the end.
		click(login, R.id.Button02);
		Intent toRegistration = started(login);
		assertEquals(RegistrationPage.class.getName(), toRegistration.getComponent().getClassName());

		RegistrationPage page = register("new@example.com", "secret", "secret");
		dialog("Successfully Registered").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the OK button's handler, after which the registration page
		// is expected to be finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, page.isFinishing());
		// Delivering RESULT_OK for the registration intent is expected to put the registered email
		// into the login screen's email field.
		shadowOf(login).receiveResult(toRegistration, Activity.RESULT_OK, null);
		assertEquals("new@example.com", ((EditText) login.findViewById(R.id.EditText01)).getText().toString());
	}

	@Test
	public void registrationRefusesEmptyFieldsMismatchAndTakenEmail() throws Exception {
		register("", "a", "a");
		dialog("All fields are required");
		register("x@example.com", "a", "b");
		dialog("password and confirm password do not match");
		// Registering the address on the server first makes the app's own attempt collide with an
		// existing account.
		post("register.php", "email", "taken@example.com", "password", "p", "device", "ANDROID", "token", "0000000000");
		register("taken@example.com", "a", "a");
		dialog("Username already exist. Please try again with different username.");
	}

	private static LoginScreen login(String email, String password) {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		type(login, R.id.EditText01, email);
		type(login, R.id.EditText02, password);
		click(login, R.id.Button01);
		return login;
	}

	/**
	 * Reads the email column of settings row 1, which a successful login is expected to fill.
	 */
	private static String storedEmail() {
		CyviRiaDbAdapter db = new CyviRiaDbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.fetchUserAccData(1);
		String email = c.getString(c.getColumnIndexOrThrow("email"));
		c.close();
		db.close();
		return email;
	}

	@Test
	public void loginOpensTabsAndStoresEmail() throws Exception {
		post("register.php", "email", "in@example.com", "password", "pw", "device", "ANDROID", "token", "0000000000");
		LoginScreen login = login("in@example.com", "pw");
		assertEquals(TabContainer.class.getName(), started(login).getComponent().getClassName());
		assertEquals("in@example.com", storedEmail());
	}

	@Test
	public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
		post("register.php", "email", "wrong@example.com", "password", "pw", "device", "ANDROID", "token", "0000000000");
		login("wrong@example.com", "nope");
		dialog("Invalid username or password.");
		login("", "pw");
		dialog("Username cannot be empty");
		login("wrong@example.com", "");
		dialog("Password cannot be empty");
	}

	@Test
	public void loginFromNewDeviceAsksForNotificationAndUpdatesToken() throws Exception {
		Helpers.account("before@example.com");
		// Registering with another device type and token makes this phone look new to the account,
		// which is what brings up the notification question.
		post("register.php", "email", "moved@example.com", "password", "pw", "device", "IPHONE", "token", "42");
		LoginScreen login = login("moved@example.com", "pw");
		dialog("From now onwards do you want Email Notification on this device?")
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(TabContainer.class.getName(), started(login).getComponent().getClassName());
		assertEquals("moved@example.com", storedEmail());
		// A direct login.php post with this phone's device and token is expected to answer TRUE
		// once the login has updated them.
		assertEquals("TRUE", post("login.php", "email", "moved@example.com", "password", "pw", "device", "ANDROID", "token", "0000000000"));
	}

	@Test
	public void loginWithServerDownOrFailingShowsNetworkError() throws Exception {
		Helpers.serverDown();
		login("down@example.com", "pw");
		// The first dialog is dismissed because dialog() checks only the latest dialog by its
		// message prefix, so a still-showing old one would satisfy the second check at once.
		Helpers.press(dialog("A network error has occurred.Please try again later"), DialogInterface.BUTTON_POSITIVE);
		// A server answering status 500 with an HTML page must lead to the same message as no
		// server at all.
		Helpers.serverAnswersErrorPage();
		login("down@example.com", "pw");
		dialog("A network error has occurred.Please try again later");
	}

	@Test
	public void tabsOpenOnSell() throws Exception {
		TabContainer tabs = Robolectric.buildActivity(TabContainer.class).setup().get();
		TabHost host = tabs.getTabHost();
		// The two arrays run in parallel: the tab tagged tags[i] must launch activities[i].
		String[] activities = { "MapSearch", "BuySell", "Inbox", "Settings" };
		String[] tags = { "Map", "Sell", "Inbox", "Settings" };
		for (int i = 0; i < tags.length; i++) {
			assertEquals("com.cyviria.CyviRia." + activities[i], shadowOf(shadowOf(host).getSpecByTag(tags[i]))
					.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("Sell", host.getCurrentTabTag());
	}

	@Test
	public void locationFixIsStoredForSearches() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		// Lets 600 ms of main-looper time pass, so work the screen posts with a delay has run
		// before the fix is simulated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.5);
		fix.setLongitude(-74.25);
		fix.setTime(System.currentTimeMillis());
		// Both clocks of the fix are stamped with the current time.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) login.getSystemService(LocationManager.class)).simulateLocation(fix);
		// The fix is stored by the app's own code, so the row is polled until it holds exactly
		// these coordinates, or waitFor fails after 200 tries of about 50 ms.
		Helpers.waitFor(() -> {
			CyviRiaDbAdapter db = new CyviRiaDbAdapter(RuntimeEnvironment.getApplication()).open();
			Cursor c = db.fetchCurLocData(1);
			double lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
			double lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
			c.close();
			db.close();
			return lat == 40.5 && lon == -74.25;
		});
	}
}
