/*
 * Drives the seller's own product screens under Robolectric against the server that Helpers talks
 * to: the list opened from the inbox, its delete mode, the product view opened from a row, and
 * that view's edit panel. Each test seeds products with Helpers.product for a fresh account, acts
 * through the UI, then reads the server's state back by posting create_xml.php and reading
 * files/products.xml. listed must come before opened, and opened records in toProduct the intent
 * that the edit test later answers on the list.
 */
package com.cyviria.CyviRia;

import static com.cyviria.CyviRia.Helpers.dialog;
import static com.cyviria.CyviRia.Helpers.press;
import static com.cyviria.CyviRia.Helpers.started;
import static com.cyviria.CyviRia.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProductsTest {

	private String me;

	@Before
	public void setUp() throws Exception {
		// A nanoTime-stamped address gives each test an account with no products, so counts such
		// as the single row below are not affected by products other tests leave on the same
		// server.
		me = Helpers.account("mine" + System.nanoTime() + "@example.com");
	}

	private static ViewRegisterProduct listed() throws Exception {
		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		inbox.findViewById(R.id.Button01).performClick();
		ViewRegisterProduct list = Robolectric.buildActivity(ViewRegisterProduct.class, started(inbox)).setup().get();
		// The list loads in the background; the progress view turning GONE marks the load as done,
		// so callers can count rows straight away.
		Helpers.waitFor(() -> list.findViewById(R.id.progress).getVisibility() == View.GONE);
		return list;
	}


	@Test
	public void listShowsOnlyMyProductsWithThumbnails() throws Exception {
		Helpers.product(me, "Kettle", "15", "kettle", 40, -74);
		// Another account's product at the same spot must not appear, so the expected count is 1,
		// not 2.
		Helpers.product("someone@example.com", "Teapot", "9", "kettle", 40, -74);
		ViewRegisterProduct list = listed();
		assertEquals(1, list.getListAdapter().getCount());
		View row = Helpers.row(list, 0);
		assertEquals("Kettle", text(row, R.id.TextView01));
		assertEquals("$15", text(row, R.id.TextView02));
		// Only the shape of the date is checked, so the test does not depend on the day it runs.
		assertTrue(text(row, R.id.TextView03).matches("\\d{4}-\\d\\d-\\d\\d"));
		ImageView thumb = (ImageView) row.findViewById(R.id.ImageView01);
		// The thumbnail arrives later; the wait passes once a 64-pixel-wide bitmap is set.
		Helpers.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 64);
	}

	@Test
	public void emptyListAndServerDown() throws Exception {
		assertEquals(View.VISIBLE, listed().findViewById(R.id.empty).getVisibility());
		Helpers.serverDown();
		listed();
		dialog("A network error has occurred.");
	}

	@Test
	public void deleteRemovesTheProductFromListAndServer() throws Exception {
		Helpers.product(me, "Rug", "40", "rug", 40, -74);
		String mat = Helpers.product(me, "Mat", "4", "rug", 40, -74);
		ViewRegisterProduct list = listed();
		// Button02 in the list header switches the rows into delete mode, which makes each row's
		// ImageButton01 visible.
		list.findViewById(R.id.LinearLayout01).findViewById(R.id.Button02).performClick();
		View row = Helpers.row(list, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ImageButton01).getVisibility());
		row.findViewById(R.id.ImageButton01).performClick();
		press(dialog("Are you sure you want to delete this product from server?"), DialogInterface.BUTTON_POSITIVE);
		Helpers.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("Mat", text(Helpers.row(list, 0), R.id.TextView01));
		Helpers.post("create_xml.php", "email", me);
		assertFalse(Helpers.xml("files/products.xml").contains("Rug"));

		// Mat is removed on the server outside the app, so the app's own delete of that row is
		// expected to end in the network error dialog and leave the row in place.
		Helpers.post("delete_product.php", "product_id", mat);
		Helpers.row(list, 0).findViewById(R.id.ImageButton01).performClick();
		press(dialog("Are you sure you want to delete this product from server?"), DialogInterface.BUTTON_POSITIVE);
		dialog("A network error has occurred.");
		assertEquals(1, list.getListAdapter().getCount());
	}

	private Intent toProduct;

	private MyProductView opened(ViewRegisterProduct list) throws Exception {
		// A row click starts the product view for result; the captured intent both builds that
		// view and is later used to report its result to the list.
		shadowOf(list.getListView()).performItemClick(0);
		toProduct = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MyProductView.class, toProduct).setup().get();
	}

	@Test
	public void viewShowsTheProductAndItsPicture() throws Exception {
		Helpers.product(me, "Clock", "25", "clock,wall", 40.25, -74.5);
		View product = opened(listed()).getWindow().getDecorView();
		assertEquals("Product : Clock", text(product, R.id.TextView01));
		assertEquals("Price : $ 25", text(product, R.id.TextView02));
		// The assertion expects the comment Helpers.product stores: the name followed by " for
		// sale".
		assertEquals("Seller Comments : Clock for sale", text(product, R.id.TextView03));
		assertEquals("Keywords : clock,wall", text(product, R.id.TextView04));
		// Only the start is matched, because more text may follow the coordinates 40.25, -74.5.
		assertTrue(text(product, R.id.TextView06).startsWith("40.25, -74.5"));
		ImageView picture = (ImageView) product.findViewById(R.id.ImageView01);
		Helpers.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
	}

	/**
	 * Fills only price and keywords and leaves the comment field as it is, then presses save; the
	 * caller answers the dialog that follows.
	 */
	private static void edit(Activity product, String price, String keywords) {
		((EditText) product.findViewById(R.id.EditText02)).setText(price);
		((EditText) product.findViewById(R.id.EditText04)).setText(keywords);
		product.findViewById(R.id.Button02).performClick();
	}

	@Test
	public void editUpdatesTheServerAndTheList() throws Exception {
		String id = Helpers.product(me, "Sofa", "100", "sofa", 40, -74);
		ViewRegisterProduct list = listed();
		MyProductView product = opened(list);
		product.findViewById(R.id.Button01).performClick();
		assertEquals(View.VISIBLE, product.findViewById(R.id.LinearLayout03).getVisibility());
		edit(product, "", "sofa");
		// Price is checked before keywords; NEGATIVE dismisses each warning and keeps the edit
		// panel open for the next try.
		press(dialog("Product price cannot be empty"), DialogInterface.BUTTON_NEGATIVE);
		edit(product, "80", "");
		press(dialog("Keywords cannot be empty"), DialogInterface.BUTTON_NEGATIVE);
		((EditText) product.findViewById(R.id.EditText03)).setText("Like new");
		edit(product, "80", "sofa, couch");
		press(dialog("Product is updated"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(product.isFinishing());

		Helpers.post("create_xml.php", "email", me);
		String xml = Helpers.xml("files/products.xml");
		// Keywords typed as "sofa, couch" are expected on the server as "sofa,couch", with the
		// space after the comma removed.
		assertTrue(xml, xml.contains("<id>" + id + "</id>") && xml.contains("<price>80</price>")
				&& xml.contains("<keywords>sofa,couch</keywords>") && xml.contains("<comments>Like new</comments>"));
		// RESULT_OK on the saved request makes the list reload, and the wait passes once row 0
		// shows the new price of $80.
		shadowOf(list).receiveResult(toProduct, Activity.RESULT_OK, null);
		Helpers.waitFor(() -> text(Helpers.row(list, 0), R.id.TextView02).equals("$80"));
	}
}
