/*
 * Walks a seller through selling under Robolectric: taking a photo from the camera or from a test
 * gallery provider, filling and validating ProductForm, paying through PayToRegister and the
 * billing screen, registering on the server, and falling back to the outbox when the server is
 * down. The Gallery provider answers picks from its static path, which each test sets before it
 * delivers a pick result. register chains form filling with two payment rounds, the first
 * cancelled and the second paid, and leaves the caller to answer the final registration or
 * network-error dialog. Server state is read back by posting create_xml.php and reading
 * files/products.xml.
 */
package com.cyviria.CyviRia;

import static com.cyviria.CyviRia.Helpers.dialog;
import static com.cyviria.CyviRia.Helpers.press;
import static com.cyviria.CyviRia.Helpers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyviria.FacebookAndroid.Facebook;
import com.google.android.maps.MapView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SellTest {

	/** Serves the DATA column of a picked gallery picture. */
	public static class Gallery extends ContentProvider {
		/**
		 * Shared by every query and set by the test just before a pick result is delivered; it may
		 * name a file that does not exist, which is how a failed pick is tested.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets one row holding path under whatever columns were requested, so it
			// suits a query that asks for the single image data column.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private File photo;

	@Before
	public void setUp() throws Exception {
		Helpers.account("seller@example.com");
		// A 320 by 240 JPEG on external storage is the photo each form starts with; the tests tell
		// it apart from the later 300- and 240-wide pictures by width.
		photo = Helpers.jpeg(new File(Environment.getExternalStorageDirectory(), "photo.jpg"), 320, 240);
		// 40, -74 is the seller's position, which appears as the product latitude 40.0 on the
		// server unless the map moves it.
		Helpers.place(40.0, -74.0);
	}

	/**
	 * Reads the width of the bitmap shown in ImageView01, which is how these tests tell which
	 * picture is on screen.
	 */
	private static int shownWidth(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ImageView01)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void photoFromCameraOrGalleryThenChooseThisOpensProductForm() throws Exception {
		BuySell sell = Robolectric.buildActivity(BuySell.class).setup().get();
		sell.findViewById(R.id.ImageButton01).performClick();
		ActivityController<PreviewImage> previewScreen = Robolectric.buildActivity(PreviewImage.class, started(sell)).setup();
		PreviewImage preview = previewScreen.get();

		// In the chooser, NEUTRAL starts the camera, POSITIVE starts the gallery pick and NEGATIVE
		// cancels, as the steps below use them.
		press(dialog("Take a picture of what you are selling"), DialogInterface.BUTTON_NEUTRAL);
		Intent camera = shadowOf(preview).getNextStartedActivity();
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is simulated by writing a 300-wide JPEG to the output URI the activity asked
		// for, then returning RESULT_OK.
		Helpers.jpeg(new File(output.getPath()), 300, 200);
		shadowOf(preview).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(300, shownWidth(preview));

		// Menu item 2 reopens the chooser; menu item 1, used further down, accepts the current
		// picture.
		shadowOf(preview).clickMenuItem(2);
		press(dialog("Take a picture of what you are selling"), DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The authority test.gallery matches the content URI handed back below, so the activity's
		// query reaches Gallery.
		Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
		Gallery.path = Helpers.jpeg(new File(Environment.getExternalStorageDirectory(), "gallery.jpg"), 240, 180).getPath();
		shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/1")));
		assertEquals(240, shownWidth(preview));
		// The bitmap still on screen must survive a pause and resume without being recycled.
		previewScreen.pause().resume();
		assertFalse(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.ImageView01)).getDrawable()).getBitmap().isRecycled());

		shadowOf(preview).clickMenuItem(1);
		Intent form = shadowOf(preview).getNextStartedActivity();
		assertEquals(ProductForm.class.getName(), form.getComponent().getClassName());
		// The form receives the gallery file's path rather than the camera file's, because the
		// gallery pick came last.
		assertEquals(Gallery.path, form.getStringExtra("path"));
		ProductForm productForm = Robolectric.buildActivity(ProductForm.class, form).setup().get();
		assertEquals(240, shownWidth(productForm));

		PreviewImage cancelled = Robolectric.buildActivity(PreviewImage.class).setup().get();
		// A fresh preview cancelled at the chooser finishes instead of staying open with no
		// picture.
		press(dialog("Take a picture of what you are selling"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());
	}

	private ProductForm form() {
		return Robolectric.buildActivity(ProductForm.class, new Intent().putExtra("path", photo.getPath())).setup().get();
	}

	private static void fill(Activity a, String name, String price, String comment, String keywords) {
		((EditText) a.findViewById(R.id.EditText01)).setText(name);
		((EditText) a.findViewById(R.id.EditText02)).setText(price);
		((EditText) a.findViewById(R.id.EditText03)).setText(comment);
		((EditText) a.findViewById(R.id.EditText04)).setText(keywords);
	}

	/**
	 * Submits, then dismisses the expected warning with NEGATIVE, leaving the form open for the
	 * next field.
	 */
	private static void submitExpecting(ProductForm form, String message) throws Exception {
		form.findViewById(R.id.Button01).performClick();
		press(dialog(message), DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void productFormChecksFieldsThenSubmitStartsPayment() throws Exception {
		ProductForm form = form();
		// Fields are checked in the order name, price, keywords; the comment may stay empty, as
		// the final successful fill shows.
		submitExpecting(form, "Product name cannot be empty");
		fill(form, "Lamp", "", "", "");
		submitExpecting(form, "Product price cannot be empty");
		fill(form, "Lamp", "12", "", "");
		submitExpecting(form, "Keywords cannot be empty");
		fill(form, "Lamp", "12", "", "lamp");
		form.findViewById(R.id.Button01).performClick();
		IntentForResult payment = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(PayToRegister.class.getName(), payment.intent.getComponent().getClassName());
		// The payment screen is started for result with SUB_ACTIVITY_PAYMENT, the request code the
		// form's answer is matched on.
		assertEquals(ProductForm.SUB_ACTIVITY_PAYMENT, payment.requestCode);

		// A place of 0, 0 is expected to count as no location and block the submit.
		Helpers.place(0.0, 0.0);
		ProductForm nowhere = form();
		fill(nowhere, "Lamp", "12", "", "lamp");
		submitExpecting(nowhere, "Location cannot be empty");
	}

	/** Pays through PayToRegister, answering the billing screen with the given result. */
	private static void pay(ProductForm form, int result, Intent data) throws Exception {
		IntentForResult toPayment = shadowOf(form).getNextStartedActivityForResult();
		PayToRegister pay = Robolectric.buildActivity(PayToRegister.class, toPayment.intent).setup().get();
		RelativeLayout holder = (RelativeLayout) pay.findViewById(R.id.RelativeLayout01);
		// The pay button is added to RelativeLayout01 after setup; waiting for its single child
		// avoids clicking before it exists.
		Helpers.waitFor(() -> holder.getChildCount() == 1);
		holder.getChildAt(0).performClick();
		IntentForResult toBilling = shadowOf(pay).getNextStartedActivityForResult();
		Activity billing = Robolectric.buildActivity(com.paypal.android.MEP.PayPalActivity.class, toBilling.intent).setup().get();
		// The billing screen reports RESULT_CANCELED unless told otherwise, so the result passed
		// in here is what PayToRegister receives.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
		shadowOf(pay).receiveResult(toBilling.intent, result, data);
		assertTrue(pay.isFinishing());
		// The form is handed RESULT_OK in both cases; the callers then check which dialog follows,
		// cancelled or succeeded.
		shadowOf(form).receiveResult(toPayment.intent, Activity.RESULT_OK, null);
	}

	/** Fills the form, is refused unpaid, then pays and registers the product. */
	private ProductForm register(String name, String price, String comment, String keywords) throws Exception {
		return register(form(), name, price, comment, keywords);
	}

	/**
	 * Submits once and cancels payment, expecting the not-charged dialog, then submits again and
	 * pays with transaction ID T-1, which the success dialog quotes. The dialog that follows,
	 * registration completed or saved to the outbox, is left for the caller.
	 */
	private static ProductForm register(ProductForm form, String name, String price, String comment, String keywords)
			throws Exception {
		fill(form, name, price, comment, keywords);
		form.findViewById(R.id.Button01).performClick();
		pay(form, Activity.RESULT_CANCELED, null);
		press(dialog("Your payment has been canceled.\nYour account was not charged.\n\nPlease pay to register your product on CyviRia"),
				DialogInterface.BUTTON_NEGATIVE);
		form.findViewById(R.id.Button01).performClick();
		pay(form, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.TRANSACTION_ID", "T-1"));
		press(dialog("Payment succeeded.\nTransaction ID:T-1\n\nClick OK to register your product."), DialogInterface.BUTTON_NEGATIVE);
		return form;
	}

	@Test
	public void paidProductIsRegisteredAndShownBesideNearbyOnes() throws Exception {
		// Another seller's lamp at 40.01, -74.01 sits next to this seller's 40, -74, which gives
		// the map one nearby item to show.
		Helpers.post("product.php", "email", "other@example.com", "product_name", "Desk lamp", "price", "30", "keywords", "lamp",
				"comments", "", "latitude", "40.01", "longitude", "-74.01", "image", "", "thumb", "");
		ProductForm form = register("Lamp", "12", "Brass", "lamp, light");
		press(dialog("Product registration completed"), DialogInterface.BUTTON_POSITIVE);

		Helpers.post("create_xml.php", "email", "seller@example.com");
		String xml = Helpers.xml("files/products.xml");
		for (String field : new String[] { "<product_name>Lamp</product_name>", "<price>12</price>",
				"<keywords>lamp,light</keywords>", "<comments>Brass</comments>", "<latitude>40.0</latitude>" }) {
			assertTrue(xml, xml.contains(field));
		}
		// The greedy leading .* makes each pattern capture the last image or thumb element in the
		// file, and both URLs must return non-empty content.
		String image = xml.replaceAll("(?s).*<image>(.*?)</image>.*", "$1");
		String thumb = xml.replaceAll("(?s).*<thumb>(.*?)</thumb>.*", "$1");
		assertTrue(Helpers.get(image).length > 0 && Helpers.get(thumb).length > 0);

		// Button02 appears after registration and opens the map of nearby products, where only the
		// other seller's Desk lamp is expected.
		assertEquals(View.VISIBLE, form.findViewById(R.id.Button02).getVisibility());
		form.findViewById(R.id.Button02).performClick();
		RegisterProductOnMap map = Robolectric.buildActivity(RegisterProductOnMap.class, started(form)).setup().get();
		Helpers.waitFor(() -> map.getMapLocations() != null);
		assertEquals(1, map.getMapLocations().size());
		assertEquals("Desk lamp", map.getMapLocations().get(0).getName());
	}

	@Test
	public void mapTapMovesTheProductLocation() throws Exception {
		ProductForm form = form();
		form.findViewById(R.id.ImageButton02).performClick();
		IntentForResult toMap = shadowOf(form).getNextStartedActivityForResult();
		ChangeMapLocation change = Robolectric.buildActivity(ChangeMapLocation.class, toMap.intent).setup().visible().get();
		MapView map = (MapView) change.findViewById(R.id.mapview);
		// A tap 40 pixels right of and 30 pixels above the map's centre lies east and north of 40,
		// -74, so both returned values must exceed the start in millionths of a degree, 40000000
		// and -74000000.
		float x = map.getWidth() / 2f + 40, y = map.getHeight() / 2f - 30;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		change.findViewById(R.id.Button01).performClick();
		Intent moved = shadowOf(change).getResultIntent();
		int lati = moved.getIntExtra("lati", 0);
		int longi = moved.getIntExtra("longi", 0);
		assertTrue(lati > 40000000 && longi > -74000000);
		shadowOf(form).receiveResult(toMap.intent, shadowOf(change).getResultCode(), moved);
		String shown = ((TextView) form.findViewById(R.id.TextView02)).getText().toString();
		// The form is expected to show the values divided by 1E6, so 40001234 would read as
		// 40.001234.
		assertTrue(shown, shown.startsWith(lati / 1E6 + ", " + longi / 1E6));
	}

	@Test
	public void offlineProductIsKeptInOutboxThenSent() throws Exception {
		Helpers.serverDown();
		ProductForm form = register("Chair", "5", "Oak", "chair");
		// With the server down, the product is saved locally and the dialog says so; the outbox is
		// then built from the intent the form started.
		press(dialog("A network error has occurred.Your product has been save in outbox."), DialogInterface.BUTTON_POSITIVE);
		Outbox outbox = Robolectric.buildActivity(Outbox.class, started(form)).setup().get();
		Helpers.waitFor(() -> outbox.getListAdapter() != null);
		assertEquals(1, outbox.getListAdapter().getCount());

		Helpers.serverUp();
		// The account is set up again once the server is back, before the row's own send button is
		// pressed.
		Helpers.account("seller@example.com");
		View row = Helpers.row(outbox, 0);
		row.findViewById(R.id.Button01).performClick();
		press(dialog("Product registration completed"), DialogInterface.BUTTON_POSITIVE);
		Helpers.waitFor(() -> outbox.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		Helpers.post("create_xml.php", "email", "seller@example.com");
		assertTrue(Helpers.xml("files/products.xml").contains("<product_name>Chair</product_name>"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendAllRegistersEveryOutboxProduct() throws Exception {
		CyviRiaDbAdapter db = new CyviRiaDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createProduct("seller@example.com", "Stool", photo.getPath(), "3", "", "stool", "40.0", "-74.0");
		db.createProduct("seller@example.com", "Bench", photo.getPath(), "9", "", "bench", "40.0", "-74.0");
		// Rows are written straight into the local outbox table; Crate points at a picture file
		// that does not exist.
		db.createProduct("seller@example.com", "Crate", photo.getPath() + ".gone", "2", "", "crate", "40.0", "-74.0");
		db.close();
		Outbox outbox = Robolectric.buildActivity(Outbox.class).setup().get();
		Helpers.waitFor(() -> outbox.getListAdapter() != null);
		assertEquals(3, outbox.getListAdapter().getCount());
		// Rows are listed in insertion order, so Crate is third.
		assertEquals("Crate", ((TextView) Helpers.row(outbox, 2).findViewById(R.id.TextView01)).getText().toString());
		outbox.findViewById(R.id.LinearLayout01).findViewById(R.id.Button01).performClick();
		// Send all is expected to empty the outbox and leave Stool and Bench on the server; Crate,
		// whose picture is missing, is not checked on the server.
		Helpers.waitFor(() -> outbox.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(0, outbox.getListView().getCount());
		Helpers.post("create_xml.php", "email", "seller@example.com");
		String xml = Helpers.xml("files/products.xml");
		assertTrue(xml.contains("Stool") && xml.contains("Bench"));
	}

	private static void pickFromGallery(ProductForm form) throws Exception {
		form.findViewById(R.id.ImageView01).performClick();
		press(dialog("Take a picture of what you are selling"), DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/1")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changedPhotoIsTheOneKeptAndTheGalleryFileIsLeftAlone() throws Exception {
		Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
		ProductForm form = form();
		// The first pick names a file that was never written, so the form must keep showing the
		// 320-wide photo from setUp.
		Gallery.path = new File(Environment.getExternalStorageDirectory(), "gone.jpg").getPath();
		pickFromGallery(form);
		assertEquals(320, shownWidth(form));
		Gallery.path = Helpers.jpeg(new File(Environment.getExternalStorageDirectory(), "gallery.jpg"), 240, 180).getPath();
		pickFromGallery(form);
		assertEquals(240, shownWidth(form));

		form.findViewById(R.id.ImageView01).performClick();
		press(dialog("Take a picture of what you are selling"), DialogInterface.BUTTON_NEUTRAL);
		Uri output = shadowOf(form).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera must write to its own file, so that a later camera shot cannot overwrite the
		// gallery picture.
		assertNotEquals(Gallery.path, output.getPath());

		Helpers.serverDown();
		register(form, "Crate", "2", "", "crate");
		dialog("A network error has occurred.Your product has been save in outbox.");
		CyviRiaDbAdapter db = new CyviRiaDbAdapter(form).open();
		Cursor kept = db.fetchAllProduct();
		// The outbox row keeps the gallery file's own path as its image.
		assertEquals(Gallery.path, kept.getString(kept.getColumnIndexOrThrow("image")));
		kept.close();
		db.close();
	}

	@Test
	public void shareHandsTheProductToTheWallDialog() throws Exception {
		ProductForm form = register("Vase", "7", "Blue glass", "vase");
		press(dialog("Product registration completed"), DialogInterface.BUTTON_POSITIVE);
		form.findViewById(R.id.login).performClick();
		// mFacebook and imageTempArray are private fields of the form and are read by reflection.
		Facebook facebook = ReflectionHelpers.getField(form, "mFacebook");
		assertEquals("stream.publish", facebook.getLastDialogAction());
		String attachment = facebook.getLastDialogParameters().getString("attachment");
		String[] registered = ReflectionHelpers.getField(form, "imageTempArray");
		// The stream.publish attachment must carry the quoted name, the price with $, the comment
		// and the second element of imageTempArray.
		for (String part : new String[] { "\"Vase\"", "\"$7\"", "\"Blue glass\"", registered[1] }) {
			assertTrue(attachment, attachment.contains(part));
		}
	}
}
