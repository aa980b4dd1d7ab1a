/*
 * Robolectric tests of the inbox, the sent list, the message viewer and the reply screen, run
 * against the shared server. Each test signs in with a new account and sends it mail by posting
 * message.php directly. It then opens a list screen and waits until the screen shows rows or its
 * empty text. open() clicks a row, builds the screen the click asked for and hands back RESULT_OK,
 * which the inbox is expected to answer by marking the row read.
 */
package com.cyviria.CyviRia;

import static com.cyviria.CyviRia.Helpers.dialog;
import static com.cyviria.CyviRia.Helpers.post;
import static com.cyviria.CyviRia.Helpers.started;
import static com.cyviria.CyviRia.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private String me;

	@Before
	public void setUp() throws Exception {
		// A unique email keeps mail from earlier tests out of this account's lists.
		me = Helpers.account("reader" + System.nanoTime() + "@example.com");
	}

	private void mail(String from, String subject, String text) throws Exception {
		// Sends mail from another address to the signed-in account, tied to no product.
		post("message.php", "receiver_email", me, "subject", subject, "message", text, "sender_email", from, "product_id", "0");
	}

	private static <T extends ListActivity> T listed(Class<T> screen) throws Exception {
		return Helpers.shown(Robolectric.buildActivity(screen).setup().get());
	}



	@Test
	public void inboxFetchesAllFirstThenOnlyNewOnes() throws Exception {
		mail("ann@example.com", "First", "one");
		mail("ann@example.com", "Second", "two");
		MessageInbox inbox = listed(MessageInbox.class);
		// Row 0 holds Second, so the inbox lists the most recent message first.
		assertEquals(2, inbox.getListAdapter().getCount());
		assertEquals("ann@example.com", text(Helpers.row(inbox, 0), R.id.TextView01));
		assertEquals("Second", text(Helpers.row(inbox, 0), R.id.TextView02));
		// The date column begins with the year, so it starts with 20.
		assertTrue(text(Helpers.row(inbox, 0), R.id.TextView03).startsWith("20"));

		mail("bob@example.com", "Third", "three");
		// A second inbox screen is expected to fetch just the new message, yet show all three with
		// Third on top.
		MessageInbox again = listed(MessageInbox.class);
		assertEquals(3, again.getListAdapter().getCount());
		assertEquals("Third", text(Helpers.row(again, 0), R.id.TextView02));
	}

	@Test
	public void emptyInboxAndServerDownOrFailing() throws Exception {
		// With no mail, the empty text must be visible.
		assertEquals(View.VISIBLE, listed(MessageInbox.class).findViewById(R.id.empty).getVisibility());
		Helpers.serverDown();
		Robolectric.buildActivity(MessageInbox.class).setup();
		// Dismissing the first error dialog keeps dialog() from matching it again in the next
		// check.
		Helpers.press(dialog("A network error has occurred."), DialogInterface.BUTTON_POSITIVE);
		Helpers.serverAnswersErrorPage();
		Robolectric.buildActivity(MessageSent.class).setup();
		dialog("A network error has occurred.");
	}

	private static Activity open(ListActivity list, int position, Class<? extends Activity> screen) {
		shadowOf(list.getListView()).performItemClick(position);
		// The list opens messages for a result, so the started intent is found among activities
		// started for result.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
		// Handing back RESULT_OK for that intent is what lets the list restyle the opened row.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		return opened;
	}

	@Test
	public void readingMarksTheMessageAndNotificationsHaveNoReply() throws Exception {
		// A buyer keyword posted before a matching product is expected to bring a notification
		// from CyviRia into the inbox, below the later mail.
		post("buyer-push.php", "email", me, "keywords", "kayak");
		Helpers.product("paddler@example.com", "Kayak", "300", "kayak", 40, -74);
		mail("ann@example.com", "Hello", "Still for sale?");
		MessageInbox inbox = listed(MessageInbox.class);
		// An unread row is not drawn in the serif typeface; after the message is read it must be.
		assertNotEquals(Typeface.SERIF, ((TextView) Helpers.row(inbox, 0).findViewById(R.id.TextView01)).getTypeface());

		Activity message = open(inbox, 0, ViewMessage.class);
		assertEquals("ann@example.com", text(message.getWindow().getDecorView(), R.id.TextView02));
		assertEquals("Still for sale?", text(message.getWindow().getDecorView(), R.id.TextView10));
		assertEquals(View.VISIBLE, message.findViewById(R.id.Button01).getVisibility());
		assertEquals(Typeface.SERIF, ((TextView) Helpers.row(inbox, 0).findViewById(R.id.TextView01)).getTypeface());

		// The notification in row 1 has no sender to answer, so the reply button and TextView09
		// must be hidden.
		Activity notice = open(inbox, 1, ViewMessage.class);
		assertEquals("CyviRia", text(notice.getWindow().getDecorView(), R.id.TextView02));
		assertTrue(text(notice.getWindow().getDecorView(), R.id.TextView10).contains("Kayak"));
		assertEquals(View.GONE, notice.findViewById(R.id.Button01).getVisibility());
		assertEquals(View.GONE, notice.findViewById(R.id.TextView09).getVisibility());
	}

	@Test
	public void replyQuotesTheMessageAndGoesToItsSender() throws Exception {
		// Sent mail is listed once before the reply, so the later listing must fetch the reply as
		// a new item; it is expected in row 1.
		post("message.php", "receiver_email", "carl@example.com", "subject", "Offer", "message", "20?", "sender_email", me, "product_id", "0");
		listed(MessageSent.class);
		// Mail already titled RE: Lamp sits below the newer Lamp, to check later that replying to
		// it does not add a second RE: prefix.
		mail("ann@example.com", "RE: Lamp", "Already asked");
		mail("ann@example.com", "Lamp", "Is it brass?");
		MessageInbox inbox = listed(MessageInbox.class);
		Activity message = open(inbox, 0, ViewMessage.class);
		message.findViewById(R.id.Button01).performClick();
		Helpers.landscape();
		ReplyMessage reply = Robolectric.buildActivity(ReplyMessage.class, started(message)).setup().get();
		assertEquals("RE: Lamp", ((EditText) reply.findViewById(R.id.EditText02)).getText().toString());
		String quoted = ((EditText) reply.findViewById(R.id.EditText01)).getText().toString();
		assertTrue(quoted, quoted.contains("From: ann@example.com") && quoted.endsWith("Is it brass?"));
		((EditText) reply.findViewById(R.id.EditText01)).setText("Yes, solid brass." + quoted);
		reply.findViewById(R.id.Button01).performClick();
		dialog("Message sent successfully");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reply.getRequestedOrientation());
		post("get-message.php", "receiver_email", "ann@example.com");
		String xml = Helpers.xml("files/message.xml");
		assertTrue(xml, xml.contains("<sender_email>" + me + "</sender_email>") && xml.contains("<subject>RE: Lamp</subject>"));
		LocalDate today = LocalDate.now();
		View replied = Helpers.row(listed(MessageSent.class), 1);
		assertEquals("RE: Lamp", text(replied, R.id.TextView02));
		// Month and day are not zero-padded, so month 3 and day 7 give year-3-7.
		assertEquals(today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth(), text(replied, R.id.TextView03));

		Activity earlier = open(inbox, 1, ViewMessage.class);
		earlier.findViewById(R.id.Button01).performClick();
		ReplyMessage again = Robolectric.buildActivity(ReplyMessage.class, started(earlier)).setup().get();
		assertEquals("RE: Lamp", ((EditText) again.findViewById(R.id.EditText02)).getText().toString());
	}

	@Test
	public void sentMessagesAreFetchedAndOpened() throws Exception {
		post("message.php", "receiver_email", "carl@example.com", "subject", "Offer", "message", "Would you take 20?",
				"sender_email", me, "product_id", "0");
		MessageSent sent = listed(MessageSent.class);
		assertEquals(1, sent.getListAdapter().getCount());
		assertEquals("carl@example.com", text(Helpers.row(sent, 0), R.id.TextView01));
		assertEquals("Offer", text(Helpers.row(sent, 0), R.id.TextView02));
		Activity opened = open(sent, 0, ViewSentMessage.class);
		assertEquals("Would you take 20?", text(opened.getWindow().getDecorView(), R.id.TextView10));
		// The viewer for sent mail must hide LinearLayout01.
		assertEquals(View.GONE, opened.findViewById(R.id.LinearLayout01).getVisibility());
	}
}
