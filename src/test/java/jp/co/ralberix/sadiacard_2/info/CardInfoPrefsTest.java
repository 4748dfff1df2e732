/*
 * Drives the card screen through Robolectric as a user would: it launches the manifest's launcher
 * activity, taps preferences, types into their dialogs and presses buttons. It then checks the
 * account preferences, the accounts database, CardInfo's static fields and the dialogs and toasts
 * shown. A card server on loopback answers the screen's requests; it is started once per class
 * unless the card.server property already names one. CardInfo reads that property when its class
 * is first initialised, so the property must be set before then. answered() joins the screen's
 * worker threads so that each step finishes before its assertions.
 */
package jp.co.ralberix.sadiacard_2.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import jp.co.ralberix.sadiacard_2.R;
import jp.co.ralberix.sadiacard_2.db.DBAdapter;
import stubs.CardServer;

/** The card jobs, through the launcher activity, against the card-server stand-in (or the one -Dcard.server names). */
@RunWith(RobolectricTestRunner.class)
public class CardInfoPrefsTest {

	private static final String LINE_NUMBER = "09012345678";
	/**
	 * The registrar and proxy in the expected account rows are built from this; it matches the
	 * card server's basic account server.
	 */
	private static final String BASIC_SERVER = "sip.service.example:10510";
	/**
	 * Stays null when card.server was given from outside, so stopCardServer then leaves that
	 * server and the property alone.
	 */
	private static CardServer cardServer;
	/**
	 * Set only by tests that call slowNetwork(); closeSlowNetwork checks it.
	 */
	private HttpServer slowNetwork;
	private String cardServerUrl;
	/**
	 * Starts with no permits, so each answer through the slow network blocks until the test
	 * releases one.
	 */
	private final Semaphore answerPermits = new Semaphore(0);
	/**
	 * Counts answers already sent through the slow network, so a test can tell whether a tap
	 * returned before its request was answered.
	 */
	private final AtomicInteger answers = new AtomicInteger();

	@BeforeClass
	public static void startCardServer() throws IOException {
		if (System.getProperty("card.server") == null) {
			// Port 0 lets the system pick a free port; the cards file path is relative to the
			// working directory.
			cardServer = new CardServer(0, Paths.get("stubs/cards.tsv"));
			System.setProperty("card.server", "http://127.0.0.1:" + cardServer.getPort());
		}
	}

	@AfterClass
	public static void stopCardServer() {
		if (cardServer != null) {
			cardServer.stop();
			System.clearProperty("card.server");
		}
	}

	@After
	public void closeSlowNetwork() {
		if (slowNetwork != null) {
			slowNetwork.stop(0);
			// CARD_SERVER_URL is static, so it is pointed back at the real server for the tests
			// that follow.
			CardInfo.CARD_SERVER_URL = cardServerUrl;
		}
	}

	/** points the app at the card server through a slow network: each answer waits for a permit (at most 10 s) */
	private void slowNetwork() throws IOException {
		cardServerUrl = CardInfo.CARD_SERVER_URL;
		slowNetwork = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slowNetwork.createContext("/", exchange -> {
			try {
				// On a timeout after 10 s the answer goes ahead anyway.
				answerPermits.tryAcquire(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the server's thread.
				Thread.currentThread().interrupt();
			}
			byte[] answer;
			// Forwards the same path and query to the saved server and relays its bytes.
			try (InputStream in = new URL(cardServerUrl + exchange.getRequestURI()).openStream()) {
				answer = in.readAllBytes();
			}
			// Counted once the upstream answer is in hand, before it is sent.
			answers.incrementAndGet();
			// The exact length is sent because the whole body is already in memory.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		slowNetwork.start();
		CardInfo.CARD_SERVER_URL = "http://127.0.0.1:" + slowNetwork.getAddress().getPort();
	}

	/** opens the app as the host does: the launcher activity of the manifest */
	private CardInfoPrefs launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher activity is not a CardInfoPrefs.
		Class<? extends CardInfoPrefs> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(CardInfoPrefs.class);
		// setup() takes the activity through create, start and resume, as a launch would.
		CardInfoPrefs activity = Robolectric.buildActivity(launcher, intent).setup().get();
		device(activity).setDeviceId("356938035643809");
		// Lets any requests made at startup finish before the test goes on.
		answered();
		return activity;
	}

	private static ShadowTelephonyManager device(CardInfoPrefs activity) {
		// The Robolectric shadow lets tests set the device id and line number.
		return Shadow.extract(activity.getSystemService(Context.TELEPHONY_SERVICE));
	}

	private static void idle() {
		// Runs every task queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the screen's pending work until its requests to the card server are answered and shown */
	private static void answered() throws InterruptedException {
		boolean waited;
		// Each pass runs queued UI work, which may start worker threads, then joins every live
		// thread of a class nested in CardInfoPrefs for up to 30 s. A thread that ended may have
		// posted results, so the loop repeats; it stops on a pass that finds no such thread, or
		// where every one found is still alive after its 30 s.
		do {
			idle();
			waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith(CardInfoPrefs.class.getName() + "$")) {
					thread.join(30000);
					waited |= !thread.isAlive();
				}
			}
		} while (waited);
	}

	/** taps the preference in the screen's list */
	private static Preference tap(CardInfoPrefs activity, String key) throws InterruptedException {
		ListView list = activity.getListView();
		// Finds the row by preference key; a missing key fails the test with that key as the
		// message.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
				answered();
				// Re-read after the click and the waiting, so the caller gets the preference from
				// the list as it now stands.
				return (Preference) list.getAdapter().getItem(i);
			}
		}
		throw new AssertionError(key);
	}

	/** taps an EditTextPreference, types the text into its dialog and presses OK */
	private static EditTextPreference type(CardInfoPrefs activity, String key, String text) throws InterruptedException {
		EditTextPreference preference = (EditTextPreference) tap(activity, key);
		// Appends to whatever text the dialog's field already holds, rather than replacing it.
		preference.getEditText().getText().append(text);
		// OK commits the text through the preference's own dialog handling.
		press(preference.getDialog(), DialogInterface.BUTTON_POSITIVE);
		return preference;
	}

	private static void press(Dialog dialog, int button) throws InterruptedException {
		((AlertDialog) dialog).getButton(button).performClick();
		// A button may start a request, so its answer is awaited.
		answered();
	}

	/**
	 * A null serial or pin leaves that field as it is; the authentication checkbox is tapped last
	 * and returned.
	 */
	private static CheckBoxPreference authenticate(CardInfoPrefs activity, String serial, String pin) throws InterruptedException {
		if (serial != null) {
			type(activity, "serial_number", serial);
		}
		if (pin != null) {
			type(activity, "pin_number", pin);
		}
		return (CheckBoxPreference) tap(activity, "authentication");
	}

	private static Button regist(CardInfoPrefs activity) {
		return (Button) activity.findViewById(R.id.regist);
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static SharedPreferences prefsAccount() {
		// A private preferences file, apart from the default one, in which the screen keeps the
		// card's serial, pin, phone number and the like.
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs_account", Context.MODE_PRIVATE);
	}

	/** account 1 of the app's database: account URI, registrar, proxy, user, password */
	private static String[] account1() {
		String path = RuntimeEnvironment.getApplication().getDatabasePath(DBAdapter.DATABASE_NAME).getPath();
		// Opens the database file directly, read-only, so the check does not go through the
		// screen's adapter.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT acc_id, reg_uri, proxy, username, password FROM " + DBAdapter.ACCOUNTS_TABLE + " WHERE id = ?", new String[] {"1"})) {
			// Fails the test when there is no account 1.
			assertTrue("account 1", c.moveToFirst());
			return new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
		} finally {
			// Closed in finally, so the database is released even when the assertion fails; the
			// cursor closes first.
			db.close();
		}
	}

	@Test
	public void opensTheCardScreen() throws Exception {
		CardInfoPrefs activity = launch();
		ListView list = activity.getListView();
		// Serial number, pin number and the authentication checkbox, in that order.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.serial_number_summary), ((Preference) list.getAdapter().getItem(0)).getSummary());
		assertEquals(activity.getString(R.string.pin_number_summary), ((Preference) list.getAdapter().getItem(1)).getSummary());
		assertTrue(list.getAdapter().getItem(2) instanceof CheckBoxPreference);
		assertEquals("Activate", regist(activity).getText().toString());
		assertTrue(regist(activity).isEnabled());
	}

	@Test
	public void buttonShowsTheStoredNumberOnlyWhenUsableAndAuthenticated() throws Exception {
		// Marks the screen as authenticated before launch, so the screen reads these values at
		// startup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("authentication", true).commit();
		prefsAccount().edit().putString("phone_number", "05011112222").commit();
		Button button = regist(launch());
		assertEquals("05011112222", button.getText().toString());
		assertFalse(button.isEnabled());

		// Each launch builds a fresh activity that reads the stored number again; this all-zero
		// number gets the Activate label back.
		prefsAccount().edit().putString("phone_number", "0000000000").commit();
		button = regist(launch());
		assertEquals("Activate", button.getText().toString());
		assertTrue(button.isEnabled());
	}

	@Test
	public void enteringSerialAndPinShowsThemInCapitals() throws Exception {
		CardInfoPrefs activity = launch();
		EditTextPreference serial = type(activity, "serial_number", "ab12345");
		// Typed in lower case, stored and summarised in capitals.
		assertEquals("AB12345", serial.getText());
		assertEquals("AB12345", serial.getSummary());
		assertEquals("1234", type(activity, "pin_number", "1234").getSummary());
	}

	@Test
	public void authenticatingA050CardSetsUpTheAccount() throws Exception {
		CardInfoPrefs activity = launch();
		// The card server's cards file holds this serial and pin pair.
		assertTrue(authenticate(activity, "AB12345", "1234").isChecked());
		assertEquals("05011112222", CardInfo.ACCT_USER_NAME);
		SharedPreferences prefs = prefsAccount();
		assertEquals("AB12345", prefs.getString("serial2", null));
		assertEquals("1234", prefs.getString("pin2", null));
		assertEquals("05011112222", prefs.getString("phone_number", null));
		assertEquals("SMTCD", prefs.getString("service", null));
		// The account preferences hold the card's service, card set and number list after a good
		// answer.
		assertEquals("1", prefs.getString("card_set", null));
		assertEquals("2", prefs.getString("dn_count", null));
		assertEquals("05011113333", prefs.getString("dn_number_2", null));
		// Account URI is the user inside sip: and angle brackets; registrar and proxy are the
		// server with a sip: prefix.
		assertArrayEquals(new String[] {"<sip:05011112222@" + BASIC_SERVER + ">", "sip:" + BASIC_SERVER, "sip:" + BASIC_SERVER,
				"05011112222", "pw050card"}, account1());
		assertEquals("05011112222", regist(activity).getText().toString());
		assertFalse(regist(activity).isEnabled());
	}

	@Test
	public void failedAuthenticationUnticksAndRestoresTheLastGoodPair() throws Exception {
		// Stores a good pair before launch so the screen has one to restore after a refusal.
		prefsAccount().edit().putString("serial2", "AB12345").putString("pin2", "1234").commit();
		CardInfoPrefs activity = launch();
		// The serial is changed while the pin field keeps its value; the server refuses the pair.
		CheckBoxPreference box = authenticate(activity, "CD67890", null);
		assertEquals("Authentication failure", dialogMessage());
		assertFalse(box.isChecked());

		// A new pin alone is refused too, and both fields go back to the stored pair.
		authenticate(activity, null, "0000");
		assertFalse(box.isChecked());
		assertEquals("AB12345", ((EditTextPreference) activity.findPreference("serial_number")).getText());
		assertEquals("1234", ((EditTextPreference) activity.findPreference("pin_number")).getText());
		assertEquals("Authentication Fail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse("a refused card is not set", prefsAccount().contains("card_set"));
	}

	@Test
	public void activatingA090LineRegistersItsNumber() throws Exception {
		CardInfoPrefs activity = launch();
		// Set after launch, so the screen takes the line number when Activate is pressed.
		device(activity).setLine1Number(LINE_NUMBER);
		authenticate(activity, "CD67890", "5678");
		// This card authenticates but gives no number of its own, so the button still offers
		// activation.
		assertEquals("Activate", regist(activity).getText().toString());
		regist(activity).performClick();
		answered();
		assertEquals("Phone Number '" + LINE_NUMBER + "' Registed", ShadowToast.getTextOfLatestToast());
		assertEquals(LINE_NUMBER, prefsAccount().getString("phone_number", null));
		String[] account = account1();
		assertEquals("<sip:" + LINE_NUMBER + "@" + BASIC_SERVER + ">", account[0]);
		assertEquals(LINE_NUMBER, account[3]);
		// The row's password is the one the screen holds in CardInfo after the exchange.
		assertEquals(CardInfo.ACCT_PASSWORD, account[4]);
		assertEquals(LINE_NUMBER, regist(activity).getText().toString());
		assertFalse(regist(activity).isEnabled());
	}

	@Test
	public void activationIsRefusedWithoutLineAuthenticationOrUsablePrefix() throws Exception {
		CardInfoPrefs activity = launch();
		// No line number yet: refused before anything else.
		regist(activity).performClick();
		assertEquals("This Phone is Activate Number impossible!!", dialogMessage());

		device(activity).setLine1Number(LINE_NUMBER);
		// A line number but no authentication: refused for that reason.
		regist(activity).performClick();
		assertEquals("Please authentication!", dialogMessage());

		device(activity).setLine1Number("0312345678");
		CheckBoxPreference box = authenticate(activity, "CD67890", "5678");
		regist(activity).performClick();
		answered();
		boolean refused = false;
		// Every shown dialog is scanned, not just the latest, so the check does not depend on
		// which dialog came last.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			refused |= dialog instanceof AlertDialog && "This Phone Number is impossible!!".equals(shadowOf((AlertDialog) dialog).getMessage().toString());
		}
		assertTrue(refused);
		// The refusal also unticks the authentication box.
		assertFalse(box.isChecked());
		assertEquals("Activate", regist(activity).getText().toString());
	}

	@Test
	public void cancellingTheAuthenticationTakesTheBasicAccount() throws Exception {
		CardInfoPrefs activity = launch();
		device(activity).setLine1Number(LINE_NUMBER);
		CheckBoxPreference box = authenticate(activity, "CD67890", "5678");
		regist(activity).performClick();
		answered();
		// Taken after activation, to compare with the basic account later.
		String password = account1()[4];

		tap(activity, "authentication");
		assertEquals("Do yon want delete????", dialogMessage());
		// Cancelling the confirmation leaves the card account in place.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(box.isChecked());

		tap(activity, "authentication");
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(box.isChecked());
		assertEquals(LINE_NUMBER, CardInfo.DEFAULT_ACCT_USER_NAME);
		assertEquals(BASIC_SERVER, CardInfo.DEFAULT_ACCT_SERVER);
		// The card server hands back the password it issued when the number was registered, so the
		// password is unchanged.
		assertEquals(password, CardInfo.DEFAULT_ACCT_PASSWORD);
		assertEquals("SMTDF", CardInfo.SERVICE);
		// Account 1 is rewritten with the basic account's server and the line number.
		assertArrayEquals(new String[] {"<sip:" + LINE_NUMBER + "@" + BASIC_SERVER + ">", "sip:" + BASIC_SERVER, "sip:" + BASIC_SERVER,
				LINE_NUMBER, password}, account1());
		assertEquals("Activate", regist(activity).getText().toString());
		assertTrue(regist(activity).isEnabled());
	}

	@Test
	public void aSlowCardServerLeavesTheScreenResponding() throws Exception {
		CardInfoPrefs activity = launch();
		device(activity).setLine1Number(LINE_NUMBER);
		type(activity, "serial_number", "CD67890");
		type(activity, "pin_number", "5678");
		slowNetwork();
		// Clicked directly, not through tap(), which would block in answered() until the answer
		// came.
		activity.getListView().performItemClick(null, 2, 2);
		// The click has returned while the request still waits for its permit.
		assertEquals("authenticating waits for no answer", 0, answers.get());
		answerPermits.release();
		answered();

		regist(activity).performClick();
		// Only the authentication answer has been counted; the activation request is still held.
		assertEquals("activating waits for no answer", 1, answers.get());
		answerPermits.release();
		answered();
		assertEquals(LINE_NUMBER, regist(activity).getText().toString());

		tap(activity, "authentication");
		// Pressed directly and followed only by idle(), so the test does not wait on the held
		// request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Two answers so far: authentication and activation; the cancel request is still waiting.
		assertEquals("cancelling waits for no answer", 2, answers.get());
		answerPermits.release();
		answered();
		// After the cancel, the stored phone number is still the line number.
		assertEquals(LINE_NUMBER, prefsAccount().getString("phone_number", null));
	}

	@Test
	public void backKeyFinishesTheScreen() throws Exception {
		CardInfoPrefs activity = launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Finishing takes the key-up as well as the key-down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void publicCallsStoreTheCardSetResetToDefaultsAndToast() throws Exception {
		CardInfoPrefs activity = launch();
		// 0 stores the resource's default card set value; 1 stores "1".
		activity.setCardAccount(0);
		assertEquals(activity.getString(R.string.card_set_value), prefsAccount().getString("card_set", null));
		activity.setCardAccount(1);
		assertEquals("1", prefsAccount().getString("card_set", null));

		// CardInfo fields are static, so they are set here and checked directly.
		CardInfo.DEFAULT_ACCT_USER_NAME = "0501234";
		CardInfo.ACCT_USER_NAME = "0909999";
		// Copies the default user name into the current account and sets the number count to zero.
		activity.setDefaultDNInfo();
		assertEquals("0501234", CardInfo.ACCT_USER_NAME);
		assertEquals(0, CardInfo.DN_COUNT);

		// Shows its text in a toast.
		activity.MessageView("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}
}
