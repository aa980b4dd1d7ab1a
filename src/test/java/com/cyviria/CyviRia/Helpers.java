package com.cyviria.CyviRia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.cyviria.server.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: the stand-in server that the build points cyviria.url at, and waiting on the app. */
final class Helpers {

	private static final String KEY = "cyviria.standin";

	/** Starts the stand-in server once per test run; it is shared by every sandbox. */
	static void serverUp() throws Exception {
		if (System.getProperties().get(KEY) instanceof Runnable) {
			serverDown();
		}
		// A system property lives in the JVM, not in a sandbox, so every test class finds the same
		// server here.
		if (System.getProperties().get(KEY) == null) {
			System.getProperties().put(KEY, new StandInServer(Integer.getInteger("cyviria.port"), CyviRia.CyviRiaURL));
		}
	}

	/** Stops the server; the next serverUp() starts a new one with no data. */
	static void serverDown() throws Exception {
		Object server = System.getProperties().remove(KEY);
		if (server instanceof Runnable) {
			((Runnable) server).run();
		} else if (server != null) {
			// stop() is called by reflection, because the stored server may come from another
			// sandbox's class loader, where a cast to StandInServer could fail.
			server.getClass().getMethod("stop").invoke(server);
		}
	}

	static final String ERROR_PAGE = "<html><body>Internal Server Error</body></html>";

	/** Puts a failing server in the stand-in's place: every page answers an error page. */
	static void serverAnswersErrorPage() throws Exception {
		serverDown();
		// It binds the same cyviria.port, so the app's URL reaches it. serverDown() above frees
		// the port first.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("cyviria.port")), 0);
		http.createContext("/", ex -> {
			byte[] page = ERROR_PAGE.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		http.start();
		System.getProperties().put(KEY, (Runnable) () -> http.stop(0));
	}

	/** Turns the device a quarter turn into landscape, as a phone held sideways is. */
	static void landscape() {
		// Both the resource qualifier and the display rotation are set, so layouts and the display
		// agree on landscape.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE))
				.getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90);
	}

	/** Posts a form to a page of the server, as the app does, and answers its body. */
	static String post(String page, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// The arguments alternate name and value, and an odd count throws. Only values are
		// URL-encoded: ("a", "x y") gives "a=x+y".
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(CyviRia.CyviRiaURL + page).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		try (InputStream in = c.getInputStream()) {
			// The body is trimmed so answers such as "TRUE" compare equal despite trailing line
			// breaks.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** Registers an account on the server and signs the app's settings row in as it. */
	static String account(String email) throws Exception {
		serverUp();
		post("register.php", "email", email, "password", "pw", "device", "ANDROID", "token", "0000000000");
		CyviRiaDbAdapter db = new CyviRiaDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.updateUserAcc(1, email);
		db.close();
		return email;
	}

	/** Stores a location fix in the settings row that the searches and the product form read. */
	static void place(double lat, double lon) {
		CyviRiaDbAdapter db = new CyviRiaDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.updateCurLoc(1, lat, lon);
		db.close();
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms give about ten seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			// Work that background threads post to the UI thread only runs when the main looper is
			// idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Waits for a dialog whose message starts with this one to show and answers it. */
	static AlertDialog dialog(final String message) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null", which matches no expected text.
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of a showing dialog and lets the main looper run its handler. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reads a file the server serves, such as files/products.xml. */
	static byte[] get(String url) throws Exception {
		// A path without a scheme is read relative to the server's base URL.
		try (InputStream in = new URL(url.startsWith("http") ? url : CyviRia.CyviRiaURL + url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Reads an XML file the server serves as text. */
	static String xml(String file) throws Exception {
		return new String(get(file), StandardCharsets.UTF_8);
	}

	/** Waits until a list screen shows its list or its empty text. */
	static <T extends ListActivity> T shown(T list) throws Exception {
		waitFor(() -> list.getListAdapter() != null || list.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		return list;
	}

	static View row(ListActivity list, int position) {
		// A null convert view makes the adapter build a fresh row.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/** Writes a real JPEG picture of that size, as the camera would. */
	static File jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		// The picture is RGB with no alpha, which the JPEG writer accepts.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** Posts a product with real pictures to the server, as another phone would; answers its id. */
	static String product(String email, String name, String price, String keywords, double lat, double lon)
			throws Exception {
		// Tests that wait for a shown picture rely on this width of 64.
		File picture = jpeg(File.createTempFile("product", ".jpg"), 64, 48);
		String image = Base64.getEncoder().encodeToString(Files.readAllBytes(picture.toPath()));
		// The server answers the id before the first "~". The same data is sent as picture and
		// thumbnail.
		return post("product.php", "email", email, "product_name", name, "price", price, "keywords", keywords,
				"comments", name + " for sale", "latitude", "" + lat, "longitude", "" + lon, "image", image, "thumb", image)
				.split("~")[0];
	}

	/** Waits for the activity to start another one and answers its intent. */
	static Intent started(Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// The intent is kept from inside the condition, because each call to
		// getNextStartedActivity() takes an intent off the list.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
