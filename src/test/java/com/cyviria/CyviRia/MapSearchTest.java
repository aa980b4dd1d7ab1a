/*
 * Robolectric tests of the map search tab and the product screens it leads to. They cover seller
 * and buyer searches, the dialogs for no match, nothing nearby and network failure, moving the
 * search point, picture loading, Facebook sharing and messaging the seller. Before each test a new
 * account with a unique email is signed in, a unique keyword is made, and the stored location is
 * set to 40, -74. The ShadowXml and PlacesGeocoder shadows are installed for the whole class.
 */
package com.cyviria.CyviRia;

import static com.cyviria.CyviRia.Helpers.dialog;
import static com.cyviria.CyviRia.Helpers.press;
import static com.cyviria.CyviRia.Helpers.started;
import static com.cyviria.CyviRia.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyviria.FacebookAndroid.Facebook;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowXml.class, PlacesGeocoder.class })
public class MapSearchTest {

	private String me;
	private String keyword;

	@Before
	public void setUp() throws Exception {
		// nanoTime suffixes keep accounts and keywords distinct from test to test, since the
		// running server keeps earlier tests' products and searches.
		me = Helpers.account("finder" + System.nanoTime() + "@example.com");
		keyword = "zither" + System.nanoTime();
		Helpers.place(40.0, -74.0);
	}

	private static MapSearch mapTab() {
		// visible() attaches the window, so the MapView has a size for projections and taps.
		return Robolectric.buildActivity(MapSearch.class).setup().visible().get();
	}

	private static void search(MapSearch map, String keyword, int button) {
		((EditText) map.findViewById(R.id.EditText01)).setText(keyword);
		map.findViewById(button).performClick();
	}

	// A down and an up event at the same view pixel make one tap.
	private static void tap(MapView map, float x, float y) {
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void sellerSearchMarksNearbyProductsAndOpensOne() throws Exception {
		// Only this product lies near the stored 40, -74; the next one is far away, so the seller
		// search must mark exactly one location.
		Helpers.product("maker@example.com", "Zither", "70", keyword, 40.01, -74.01);
		Helpers.product("maker@example.com", "Far zither", "75", keyword, -33.9, 151.2);
		MapSearch map = mapTab();
		search(map, keyword, R.id.ImageButton01);
		Helpers.waitFor(() -> map.getMapLocations() != null);
		assertEquals(1, map.getMapLocations().size());
		assertEquals("Zither", map.getMapLocations().get(0).getName());

		MapView view = map.getMapView();
		// toPixels turns the marker's GeoPoint into the screen pixel used for the taps below.
		Point at = view.getProjection().toPixels(map.getMapLocations().get(0).getPoint(), null);
		int bubble = BitmapFactory.decodeResource(map.getResources(), R.drawable.bubble).getHeight();
		// A tap half a bubble height above the point lands on the marker's drawing.
		tap(view, at.x, at.y - bubble / 2);
		// Drawing the map once lets the overlay draw the tapped marker's state; the next tap, 30
		// pixels above the bubble, is expected to start OtherProductView.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		tap(view, at.x, at.y - bubble - 30);
		Intent product = started(map);
		assertEquals(OtherProductView.class.getName(), product.getComponent().getClassName());
		// The product reaches the next screen as a serializable map under the ProductData extra.
		assertEquals("Zither", ((Map<?, ?>) product.getSerializableExtra("ProductData")).get("PRODUCT_NAME"));
	}

	@Test
	public void noMatchOffersNotificationAndNothingNearSaysSo() throws Exception {
		MapSearch map = mapTab();
		search(map, keyword, R.id.ImageButton01);
		// Confirming the no-match dialog is expected to save the keyword as a buyer notification,
		// both in the local table for this account and on the server.
		press(dialog("Your search matched no results"), DialogInterface.BUTTON_POSITIVE);
		Helpers.waitFor(() -> {
			CyviRiaDbAdapter db = new CyviRiaDbAdapter(RuntimeEnvironment.getApplication()).open();
			Cursor c = db.fetchBuyerKeywordData(me);
			boolean stored = c.getCount() == 1 && keyword.equals(c.getString(c.getColumnIndexOrThrow("keywords")));
			c.close();
			db.close();
			return stored;
		});
		// get-buyerpush.php for this account writes files/buyerpush.xml, which is read next to
		// find the keyword.
		Helpers.post("get-buyerpush.php", "email", me);
		assertTrue(Helpers.xml("files/buyerpush.xml").contains("<keyword>" + keyword + "</keyword>"));

		// -60, -150 is far from every product posted in these tests, so even an empty keyword is
		// expected to find nothing nearby.
		Helpers.place(-60.0, -150.0);
		search(mapTab(), "", R.id.ImageButton01);
		dialog("No products are currently registered near your location.\nBe a trendsetter and make a post.");

		// The stopped server makes the search fail; the next test's setUp starts a new server with
		// no data.
		Helpers.serverDown();
		search(mapTab(), keyword, R.id.ImageButton01);
		dialog("A network error has occurred.");
	}

	@Test
	public void buyerSearchMarksWhereTheKeywordWasSearched() throws Exception {
		// The buyer search places searches by zip code, so both zips are given coordinates before
		// any search is posted.
		PlacesGeocoder.PLACES.put("10001", new double[] { 40.75, -73.99 });
		PlacesGeocoder.PLACES.put("07030", new double[] { 40.74, -74.03 });
		// 10001 is searched twice and 07030 once, so the markers must read 2 and 1 times, the
		// larger count first, at 40.75 and -74.03, which are 40750000 and -74030000 in
		// microdegrees.
		for (String zip : new String[] { "07030", "10001", "10001" }) {
			Helpers.post("search.php", "keyword", keyword, "zipcode", zip, "latitude", "40.7", "longitude", "-74.0");
		}
		MapSearch map = mapTab();
		search(map, keyword, R.id.ImageButton03);
		Helpers.waitFor(() -> map.getMapLocations() != null);
		assertEquals(2, map.getMapLocations().size());
		assertEquals("Searched for 2 times", map.getMapLocations().get(0).getName());
		assertEquals(40750000, map.getMapLocations().get(0).getPoint().getLatitudeE6());
		assertEquals("Searched for 1 times", map.getMapLocations().get(1).getName());
		assertEquals(-74030000, map.getMapLocations().get(1).getPoint().getLongitudeE6());
	}

	@Test
	public void changedLocationMovesTheSearch() throws Exception {
		CyviRiaDbAdapter db = new CyviRiaDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.updateSearchSetting(1, "1", "10");
		db.close();
		MapSearch map = mapTab();
		MapView view = map.getMapView();
		// The tap between the two clicks of ImageButton02 is meant to move the search point 100
		// pixels east of the map's centre.
		map.findViewById(R.id.ImageButton02).performClick();
		float x = view.getWidth() / 2f + 100, y = view.getHeight() / 2f;
		tap(view, x, y);
		// fromPixels gives the coordinate of the tapped pixel, and the product is posted there so
		// that a search from the moved point is expected to find it.
		GeoPoint moved = view.getProjection().fromPixels((int) x, (int) y);
		map.findViewById(R.id.ImageButton02).performClick();
		// Dividing by 1E6 turns microdegrees back into degrees, so 40000000 becomes 40.0.
		Helpers.product("maker@example.com", "Oboe", "50", keyword, moved.getLatitudeE6() / 1E6, moved.getLongitudeE6() / 1E6);
		search(map, keyword, R.id.ImageButton01);
		Helpers.waitFor(() -> map.getMapLocations() != null);
		assertEquals("Oboe", map.getMapLocations().get(0).getName());
	}

	private static OtherProductView otherProduct(String id, String email) {
		// Points the picture at files/images/<id>.jpg, the path the server is expected to keep for
		// a product posted with that id.
		return Robolectric.buildActivity(OtherProductView.class, productIntent(id, email, CyviRia.CyviRiaURL + "files/images/" + id + ".jpg")).setup().get();
	}

	// Builds the ProductData map the product screen reads; image may be null or any URL.
	private static Intent productIntent(String id, String email, String image) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("PRODUCT_ID", id);
		data.put("PRODUCT_NAME", "Lute");
		data.put("PRICE", "90");
		data.put("COMMENTS", "Lute for sale");
		data.put("LATITUDE", "40.0");
		data.put("LONGITUDE", "-74.0");
		data.put("EMAIL", email);
		data.put("IMAGE", image);
		return new Intent().putExtra("ProductData", (java.io.Serializable) data);
	}

	// Native graphics make BitmapFactory decode for real, so an XML file served as a picture fails
	// to decode.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void missingOrBrokenPicturesShowTheNetworkError() throws Exception {
		// A null image URL must bring up the error dialog on the product screen.
		Robolectric.buildActivity(OtherProductView.class, productIntent("1", "luthier@example.com", null)).setup();
		press(dialog("A network error has occurred.Try again later"), DialogInterface.BUTTON_POSITIVE);
		// An address that is no URL, and a file that is XML rather than a picture, must each bring
		// up the same dialog on the full-picture screen.
		for (String url : new String[] { "no address", CyviRia.CyviRiaURL + "files/keywords.xml" }) {
			Robolectric.buildActivity(ViewFullProductImage.class, new Intent().putExtra("ImageURL", url)).setup();
			press(dialog("A network error has occurred.Try again later"), DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Test
	public void aClosedProductScreenNoLongerSharesOnLogin() throws Exception {
		String id = Helpers.product("luthier@example.com", "Lute", "90", keyword, 40.0, -74.0);
		ActivityController<OtherProductView> closed = Robolectric.buildActivity(OtherProductView.class,
				productIntent(id, "luthier@example.com", CyviRia.CyviRiaURL + "files/images/" + id + ".jpg")).setup();
		// The first screen is destroyed before the second one's login click, so the asserts check
		// that the click reaches only the open screen's Facebook object.
		closed.pause().stop().destroy();
		OtherProductView open = otherProduct(id, "luthier@example.com");
		open.findViewById(R.id.login).performClick();
		assertEquals("stream.publish", ((Facebook) ReflectionHelpers.getField(open, "mFacebook")).getLastDialogAction());
		assertNull(((Facebook) ReflectionHelpers.getField(closed.get(), "mFacebook")).getLastDialogAction());
	}


	// Polls until ImageView01 is visible and shows a bitmap of the given width; 64 matches the 64
	// by 48 JPEG that Helpers.product uploads.
	private static void waitForPicture(View screen, int width) throws Exception {
		ImageView picture = (ImageView) screen.findViewById(R.id.ImageView01);
		Helpers.waitFor(() -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == width);
	}

	@Test
	public void otherProductShowsDetailsAndFullPicture() throws Exception {
		String id = Helpers.product("luthier@example.com", "Lute", "90", keyword, 40.0, -74.0);
		OtherProductView product = otherProduct(id, "luthier@example.com");
		View screen = product.getWindow().getDecorView();
		assertEquals("Product : Lute", text(screen, R.id.TextView01));
		assertEquals("Price : $90", text(screen, R.id.TextView02));
		assertEquals("Seller Comment : Lute for sale", text(screen, R.id.TextView03));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Button01).getVisibility());
		waitForPicture(screen, 64);
		screen.findViewById(R.id.ImageView01).performClick();
		// Robolectric does not launch started activities itself, so the full-picture screen is
		// built from the started intent.
		ViewFullProductImage full = Robolectric.buildActivity(ViewFullProductImage.class, started(product)).setup().get();
		waitForPicture(full.getWindow().getDecorView(), 64);

		// Opened with the signed-in user as seller, the screen must hide the message button.
		View own = otherProduct(id, me).getWindow().getDecorView();
		assertEquals(View.GONE, own.findViewById(R.id.Button01).getVisibility());
	}

	@Test
	public void messageToTheSellerReachesTheServer() throws Exception {
		String id = Helpers.product("luthier@example.com", "Lute", "90", keyword, 40.0, -74.0);
		OtherProductView product = otherProduct(id, "luthier@example.com");
		product.findViewById(R.id.Button01).performClick();
		// Landscape is set before SendMessage is built, so the screen is created in that
		// orientation; the orientation request is checked after sending.
		Helpers.landscape();
		SendMessage send = Robolectric.buildActivity(SendMessage.class, started(product)).setup().get();
		assertEquals("luthier@example.com", text(send.getWindow().getDecorView(), R.id.TextView02));
		send.findViewById(R.id.Button01).performClick();
		// An empty message is refused, and the negative button dismisses the prompt.
		press(dialog("Please enter a message."), DialogInterface.BUTTON_NEGATIVE);
		((EditText) send.findViewById(R.id.EditText01)).setText("Is it in tune?");
		send.findViewById(R.id.Button01).performClick();
		dialog("Message sent successfully");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, send.getRequestedOrientation());
		// get-message.php for this sender writes files/message.xml; no subject was typed, so the
		// stored subject is expected to read no subject.
		Helpers.post("get-message.php", "sender_email", me);
		String xml = Helpers.xml("files/message.xml");
		assertTrue(xml, xml.contains("<receiver_email>luthier@example.com</receiver_email><message>Is it in tune?</message>")
				&& xml.contains("<product_name>Lute</product_name><subject>no subject</subject>"));
	}
}
