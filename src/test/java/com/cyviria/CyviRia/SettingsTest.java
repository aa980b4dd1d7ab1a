/*
 * Checks the settings screens under Robolectric: the search radius and result count that
 * SearchSettings stores and MapSearch applies, the buyer and seller keyword lists in PushTags with
 * their delete and add flows, and the server messages sent when a product or a search matches a
 * watched keyword. Each test takes a fresh account and a fresh tag from nanoTime, so products and
 * keywords other tests leave on the same server do not match. Server state is read back by posting
 * to the PHP endpoints and reading the XML files they produce.
 */
package com.cyviria.CyviRia;

import static com.cyviria.CyviRia.Helpers.dialog;
import static com.cyviria.CyviRia.Helpers.post;
import static com.cyviria.CyviRia.Helpers.press;
import static com.cyviria.CyviRia.Helpers.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private String me;
	private String tag;

	@Before
	public void setUp() throws Exception {
		me = Helpers.account("settler" + System.nanoTime() + "@example.com");
		// A unique tag keeps searches and keyword matches limited to this test's own products.
		tag = "t" + System.nanoTime();
		// The user stands at 10, 10, where the products below are placed.
		Helpers.place(10.0, 10.0);
	}

	/**
	 * Opens Settings, presses the given button and returns the intent that button started:
	 * Button01 leads to search settings, Button03 to buyer keywords and Button04 to seller
	 * keywords.
	 */
	private static Intent fromSettings(int button) throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(button).performClick();
		return started(settings);
	}

	private static MapSearch search(String keyword) {
		MapSearch map = Robolectric.buildActivity(MapSearch.class).setup().get();
		((EditText) map.findViewById(R.id.EditText01)).setText(keyword);
		map.findViewById(R.id.ImageButton01).performClick();
		return map;
	}

	private int found(String keyword) throws Exception {
		MapSearch map = search(keyword);
		// The search runs in the background, and the map locations stay null until it answers.
		Helpers.waitFor(() -> map.getMapLocations() != null);
		return map.getMapLocations().size();
	}

	@Test
	public void searchSettingsAreStoredAndUsedByTheNextSearch() throws Exception {
		// The 16 products run north from 10.00 to 10.15 degrees, about 10 miles, while Far at 12.2
		// is about 150 miles away, since one degree of latitude is about 69 miles.
		for (int i = 0; i < 16; i++) {
			Helpers.product("maker@example.com", "Near " + i, "1", tag, 10.0 + i * 0.01, 10.0);
		}
		Helpers.product("maker@example.com", "Far", "1", tag, 12.2, 10.0);
		SearchSettings settings = Robolectric.buildActivity(SearchSettings.class, fromSettings(R.id.Button01)).setup().get();
		assertEquals("500 miles", ((TextView) settings.findViewById(R.id.TextView03)).getText().toString());
		// With the default 500 miles all 17 products are in range, so finding 10 reflects the
		// default result count, not the radius.
		assertEquals(10, found(tag));

		((SeekBar) settings.findViewById(R.id.SeekBar01)).setProgress(100);
		((Spinner) settings.findViewById(R.id.Spinner01)).setSelection(1);
		// The seek bar and spinner listeners post their updates, and idling the main looper runs
		// them before the label is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("100 miles", ((TextView) settings.findViewById(R.id.TextView03)).getText().toString());
		settings.findViewById(R.id.Button01).performClick();
		assertTrue(settings.isFinishing());
		// Far now lies outside 100 miles, and the 16 near products are capped at the chosen 15.
		assertEquals(15, found(tag));
		// A fresh SearchSettings must show the saved values.
		SearchSettings reopened = Robolectric.buildActivity(SearchSettings.class).setup().get();
		assertEquals(100, ((SeekBar) reopened.findViewById(R.id.SeekBar01)).getProgress());
		assertEquals("15", ((Spinner) reopened.findViewById(R.id.Spinner01)).getSelectedItem());
	}


	private static PushTags pushTags(Intent intent) throws Exception {
		return Helpers.shown(Robolectric.buildActivity(PushTags.class, intent).setup().get());
	}

	@Test
	public void notifyMeListsComeFromTheServerAndDelete() throws Exception {
		post("buyer-push.php", "email", me, "keywords", "violin,cello");
		PushTags buyer = pushTags(fromSettings(R.id.Button03));
		assertEquals(2, buyer.getListAdapter().getCount());
		View violin = Helpers.row(buyer, 0);
		assertEquals("violin", ((TextView) violin.findViewById(R.id.TextView01)).getText().toString());
		violin.findViewById(R.id.ImageButton01).performClick();
		// Deleting violin must also remove it on the server, while cello stays.
		press(dialog("Are you sure you want to delete this keyword"), DialogInterface.BUTTON_POSITIVE);
		Helpers.waitFor(() -> buyer.getListAdapter().getCount() == 1);
		post("get-buyerpush.php", "email", me);
		String xml = Helpers.xml("files/buyerpush.xml");
		assertFalse(xml.contains("violin"));
		assertTrue(xml.contains("cello"));

		PushTags seller = pushTags(fromSettings(R.id.Button04));
		assertEquals("No Keywords", ((TextView) seller.findViewById(R.id.empty)).getText().toString());
		assertEquals(View.VISIBLE, seller.findViewById(R.id.empty).getVisibility());

		// With the server answering an error page, the delete is expected to fail with the network
		// error dialog and leave cello in the local table.
		Helpers.serverAnswersErrorPage();
		Helpers.row(buyer, 0).findViewById(R.id.ImageButton01).performClick();
		press(dialog("Are you sure you want to delete this keyword"), DialogInterface.BUTTON_POSITIVE);
		press(dialog("A network error has occurred."), DialogInterface.BUTTON_POSITIVE);
		CyviRiaDbAdapter db = new CyviRiaDbAdapter(buyer).open();
		Cursor kept = db.fetchBuyerKeywordData(me);
		assertEquals("cello", kept.getString(kept.getColumnIndexOrThrow("keywords")));
		kept.close();
		db.close();
		// Loading the seller list against the same error page also ends in the network error
		// dialog.
		Robolectric.buildActivity(PushTags.class, fromSettings(R.id.Button04)).setup();
		dialog("A network error has occurred.");
	}

	@Test
	public void addKeywordsFromTheKnownOnes() throws Exception {
		post("keywords.php", "keyword", tag);
		post("buyer-push.php", "email", me, "keywords", "harp");
		PushTags buyer = pushTags(fromSettings(R.id.Button03));
		buyer.findViewById(R.id.Button01).performClick();
		IntentForResult toAdd = shadowOf(buyer).getNextStartedActivityForResult();
		AddTags add = Robolectric.buildActivity(AddTags.class, toAdd.intent).setup().get();
		EditText field = (EditText) add.findViewById(R.id.EditText01);
		add.findViewById(R.id.Button01).performClick();
		// An empty field is refused before anything is sent.
		dialog("Keywords field cannot be empty!");

		Helpers.waitFor(() -> add.getListAdapter() != null);
		int known = -1;
		for (int i = 0; i < add.getListAdapter().getCount(); i++) {
			// Finds the row holding this test's tag among the known keywords, which keywords.php
			// added it to.
			known = tag.equals(add.getListAdapter().getItem(i)) ? i : known;
		}
		shadowOf(add.getListView()).performItemClick(known);
		assertEquals(tag, field.getText().toString());
		// harp is already watched, so adding tag, harp and flute leaves 3 rows, harp, tag and
		// flute, with no second harp.
		field.setText(field.getText() + ", harp, flute");
		add.findViewById(R.id.Button01).performClick();
		// Saving runs in the background and finishes the screen when it is done.
		Helpers.waitFor(add::isFinishing);
		shadowOf(buyer).receiveResult(toAdd.intent, Activity.RESULT_OK, null);
		assertEquals(3, buyer.getListAdapter().getCount());
		post("get-buyerpush.php", "email", me);
		String xml = Helpers.xml("files/buyerpush.xml");
		assertTrue(xml, xml.contains("<keyword>" + tag + "</keyword>") && xml.contains("<keyword>flute</keyword>"));
	}

	private static String inboxText(String email) throws Exception {
		post("get-message.php", "receiver_email", email);
		return Helpers.xml("files/message.xml");
	}

	@Test
	public void matchingProductsAndSearchesNotifyWatchers() throws Exception {
		post("buyer-push.php", "email", me, "keywords", tag);
		Helpers.product("maker@example.com", "Bell", "8", tag, 10.0, 10.0);
		// A product carrying a watched keyword puts a message from CyviRia in the watcher's inbox.
		assertTrue(inboxText(me).contains("<sender_email>CyviRia</sender_email>"));

		String seller = "watcher" + System.nanoTime() + "@example.com";
		post("seller-push.php", "email", seller, "keywords", "gong" + tag);
		search("gong" + tag);
		// A search for a keyword watched through seller-push notifies that watcher, and the wait
		// covers the background search.
		Helpers.waitFor(() -> inboxText(seller).contains("<sender_email>CyviRia</sender_email>"));
	}
}
