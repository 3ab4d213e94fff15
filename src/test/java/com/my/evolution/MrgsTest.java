/*
 * Exercises the MRGS-backed features of MainActivity: users, server bonuses, ads and rewarded
 * video, support tickets, local notifications, rate and feedback dialogs, and billing. Everything
 * is observed through captured Unity messages, Robolectric dialogs and shadows. start may replace
 * the mrgs section of the default StubData, then builds the activity through a controller kept in
 * c and idles the looper. Most checks use count and last, which read UnityOut lines of the form
 * object, method, data. tearDown resets the data file and the static paid flag so state does not
 * carry into the next test.
 */
package com.my.evolution;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import com.facebook.appevents.AppEventsLogger;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import ru.mail.mrgservice.MRGSBilling;
import ru.mail.mrgservice.MRGSMap;
import ru.mail.mrgservice.MRGSUsers;
import stubdata.StubData;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MrgsTest {
	/**
	 * Kept so tests can pause, stop, restart and resume the same activity.
	 */
	private ActivityController<MainActivity> c;
	private MainActivity a;

	private void start(JSONObject mrgs) throws Exception {
		// With null no data file is written, and the default data is used.
		if (mrgs != null) {
			StubDataFile.use(StubData.get().put("mrgs", mrgs));
		}
		c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("useSingleApk", true)).setup();
		a = c.get();
		UnityOut.start();
		a.setUnityCallbackClassName("Game");
		idle();
	}

	@After
	public void tearDown() {
		System.clearProperty("stubs.data");
		// A static flag: left true, it would make later purchases succeed.
		MRGSBilling.paidForTests = false;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog dialog() {
		// Runs posted work first, so a dialog shown through the looper exists before the latest
		// one is fetched.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	private static String button(AlertDialog d, int which) {
		return d.getButton(which).getText().toString();
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private static int count(String method) {
		int n = 0;
		// The spaces around the name match only the method field, so a method whose name is a
		// prefix of another is not counted.
		for (String l : UnityOut.lines()) if (l.contains(" " + method + " ")) n++;
		return n;
	}

	private static String last(String method) {
		List<String> l = UnityOut.lines();
		// Scans from the newest line and returns everything after the method name and one space.
		// For "Game IOSCallNotificationList 3;7;" that is "3;7;", and a message with empty data
		// yields "".
		for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).contains(" " + method + " ")) return l.get(i).substring(l.get(i).indexOf(method) + method.length() + 1);
		return null;
	}

	@Test
	public void usersRegisterOrLoginByTheirBranches() throws Exception {
		start(null);
		MRGSUsers u = MRGSUsers.instance();
		// The same id again, and an empty id, add nobody and keep the very same user entry.
		a.registerOrLoginUserWithId("u1");
		assertEquals("u1", u.getCurrentUserId());
		Object first = u.getAllUsers().get(0);
		a.registerOrLoginUserWithId("u1");
		a.registerOrLoginUserWithId("");
		assertEquals(1, u.getAllUsers().size());
		assertSame(first, u.getAllUsers().get(0));
		// Registering u2 directly and then logging in u1 through the activity leaves one user, but
		// as a new entry object.
		u.registerNewUser("u2");
		a.registerOrLoginUserWithId("u1");
		assertEquals(1, u.getAllUsers().size());
		assertNotSame(first, u.getAllUsers().get(0));
		// An unknown id replaces the single entry and becomes the current user.
		a.registerOrLoginUserWithId("u3");
		assertEquals("u3", ((MRGSMap) u.getAllUsers().get(0)).objectForKey("userId"));
		assertEquals(1, u.getAllUsers().size());
		assertEquals("u3", u.getCurrentUserId());

		assertTrue(a.getUDID().length() > 0);
		assertEquals(a.getUDID(), a.getUDID());
		// Server time is in seconds and must lie within 5 of the local clock.
		assertEquals(System.currentTimeMillis() / 1000, a.getServerTime(), 5);
		// Sent with empty data during start.
		assertTrue(UnityOut.has("IOSCallNewGCContent", ""));
		a.openShowCase();
		// The showcase dialog lists the mrgs gameCenter entries in order, and item 1 is checked.
		assertEquals(StubData.section("mrgs").getJSONArray("gameCenter").get(1), dialog().getListView().getAdapter().getItem(1));
	}

	@Test
	public void serverDataWaitsForReadyThenGoesInOrderOnce() throws Exception {
		start(null);
		JSONArray maps = StubData.section("mrgs").getJSONArray("serverData");
		// Bonuses are held until Unity reports it is ready.
		assertEquals(0, count("IOSCallBonusesFromMRGS"));
		a.setIsReadyServerData();
		// The second ready call sends nothing more, so the two stored serverData maps go out only
		// once.
		a.setIsReadyServerData();
		assertEquals(2, count("IOSCallBonusesFromMRGS"));
		MRGSMap late = new MRGSMap();
		late.put("gift", "egg");
		// Data arriving after ready is forwarded once the looper runs, behind the earlier maps.
		a.loadServerDataDidFinished(late);
		idle();
		List<String> l = UnityOut.lines();
		assertEquals(3, count("IOSCallBonusesFromMRGS"));
		// The last three lines must be exactly the stored maps in order and then the late map, so
		// no other message may come between them.
		assertEquals("Game IOSCallBonusesFromMRGS " + maps.get(0), l.get(l.size() - 3));
		assertEquals("Game IOSCallBonusesFromMRGS " + maps.get(1), l.get(l.size() - 2));
		assertEquals("Game IOSCallBonusesFromMRGS {\"gift\":\"egg\"}", l.get(l.size() - 1));
	}

	@Test
	public void adsShowcaseFullscreenAndRewardedVideo() throws Exception {
		start(null);
		JSONObject mrgs = StubData.section("mrgs");
		a.initAdman("More games");
		// Starting the show reports the banners loaded with data true.
		a.admanStartShow();
		idle();
		assertTrue(UnityOut.has("IOSCallAdmanLoadBannersDidFinished", "true"));
		a.admanShow();
		AlertDialog d = dialog();
		assertEquals("More games", title(d));
		assertEquals(mrgs.getJSONArray("showcase").get(0), d.getListView().getAdapter().getItem(0));
		// Stopping hides the showcase dialog and reports banner loading a second time.
		a.admanStopShow();
		idle();
		assertFalse(d.isShowing());
		assertEquals(2, count("IOSCallAdmanLoadBannersDidFinished"));

		a.admanFullscreen();
		d = dialog();
		// The fullscreen dialog takes its title from the advert entry.
		assertEquals(mrgs.getJSONObject("advert").getString("title"), title(d));
		d.dismiss();

		assertTrue(a.isVideoAdAvailable());
		a.showVideoAd();
		// Cancelling the video dialog reports no prize, with empty data, and gives none.
		dialog().cancel();
		idle();
		assertEquals("", last("IOSCallVideoAdNoPrize"));
		assertNull(last("IOSCallVideoAdGivePrize"));
		// The MRGS advert is loaded again after each show; once it has none, IronSource serves.
		a.showVideoAd();
		d = dialog();
		assertTrue(d.isShowing());
		// Removing advert from the data file before the click means the reload after this show
		// finds no MRGS advert.
		mrgs.remove("advert");
		StubDataFile.use(StubData.get().put("mrgs", mrgs));
		// The positive button gives the first prize. The next show needs no dialog and prizes once
		// the looper runs.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, count("IOSCallVideoAdGivePrize"));
		a.showVideoAd();
		idle();
		assertEquals(2, count("IOSCallVideoAdGivePrize"));
	}

	@Test
	public void supportTicketAnswerReachesUnity() throws Exception {
		start(null);
		// A check made before any ticket exists sends nothing.
		a.checkMyComSupportTickets();
		idle();
		a.showMyComSupport();
		AlertDialog d = dialog();
		// The dialog title is the configured support secret.
		assertEquals("YOUR_SUPPORT_SECRET", title(d));
		((EditText) d.findViewById(android.R.id.edit)).setText("Lost my gems");
		click(d, AlertDialog.BUTTON_POSITIVE);
		// Submitting alone does not notify Unity. The answer arrives on a later check.
		assertEquals(0, count("IOSCallMyComSupportDidReceiveNotification"));
		a.checkMyComSupportTickets();
		// Two checks yield a single notification, so the answer is reported once.
		a.checkMyComSupportTickets();
		idle();
		assertEquals(1, count("IOSCallMyComSupportDidReceiveNotification"));
	}

	@Test
	public void localPushesListCancelAndArrive() throws Exception {
		start(null);
		a.showLocalPush("Come back", "3", 60);
		a.showLocalPush("Eggs", "7", 120);
		// The id x7 is refused and never listed or fired.
		a.showLocalPush("Bad", "x7", 10);
		a.getNotificationList();
		// Listed ids are each followed by a semicolon.
		assertEquals("3;7;", last("IOSCallNotificationList"));
		a.cancelLocalPush("7");
		// While backgrounded, 130 s pass. Push 3 (due at 60 s) is posted, cancelled push 7 (due at
		// 120 s) is not, and the refused one never fires.
		c.pause().stop();
		ShadowLooper.idleMainLooper(130, TimeUnit.SECONDS);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// After resuming, the notification count is 0, even once the new 10 s push is due.
		c.restart().resume();
		a.showLocalPush("Gift", "5", 10);
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		a.getNotificationList();
		// Fired and cancelled pushes leave the list, which ends up empty.
		assertEquals("", last("IOSCallNotificationList"));
	}

	@Test
	public void rateAndFeedbackTextsSplitOnBars() throws Exception {
		start(null);
		String url = "market://details?id=com.my.evolution";
		// Rate text is split on |||, with the first field as the title and the fourth as the
		// negative button. With an empty feedback text, the third field does not label the neutral
		// button.
		a.showRateItWindow(url, "Rate us|||Sure|||F|||Later", "", true);
		AlertDialog d = dialog();
		assertEquals("Rate us", title(d));
		assertEquals("Later", button(d, AlertDialog.BUTTON_NEGATIVE));
		assertNotEquals("F", button(d, AlertDialog.BUTTON_NEUTRAL));
		click(d, AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the given url.
		assertEquals(url, shadowOf(a).getNextStartedActivity().getDataString());

		// With only two rate fields the title is not taken from them, and the first field of the
		// feedback text labels the neutral button.
		a.showRateItWindow(url, "Rate us|||Sure", "Write us|||x|||Mail|||Topic|||Text|||Go", true);
		d = dialog();
		assertNotEquals("Rate us", title(d));
		assertEquals("Write us", button(d, AlertDialog.BUTTON_NEUTRAL));
		// The neutral button opens the feedback dialog, whose positive button takes the sixth
		// field. Its title is not the second field here.
		click(d, AlertDialog.BUTTON_NEUTRAL);
		d = dialog();
		assertNotEquals("x", title(d));
		assertEquals("Go", button(d, AlertDialog.BUTTON_POSITIVE));

		// Called directly, the feedback window takes its title from the second field and its
		// positive button from the sixth.
		a.showFeedbackWindow("F|||Tell us|||Mail|||Topic|||Text|||Send it", true);
		d = dialog();
		assertEquals("Tell us", title(d));
		assertEquals("Send it", button(d, AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void billingProductsUnpaidAndTestPaidPurchases() throws Exception {
		start(null);
		// The unknown sku nope is dropped from the reply.
		a.getProductsInfo("evo_gems_small|||evo_gems_big|||nope");
		idle();
		// Each product is key=value pairs joined by |, and products are joined by |||. Prices keep
		// their stored form, such as 1,99.
		assertEquals("productIdentifier=evo_gems_small|localizedCurrencyCode=USD|price=1.99|||productIdentifier=evo_gems_big|localizedCurrencyCode=EUR|price=1,99",
				last("IOSCallLoadingPaymentsResponce"));
		a.buyProduct("evo_gems_small");
		idle();
		// paidForTests is false, so buying fails.
		assertNotNull(last("IOSCallPaymentFailed"));
		assertNull(last("IOSCallPaymentSuccessful"));

		MRGSBilling.paidForTests = true;
		a.buyProduct("evo_gems_big");
		idle();
		String ok = last("IOSCallPaymentSuccessful");
		assertTrue(ok.startsWith("evo_gems_big|||"));
		// The offset 15 skips "evo_gems_big|||" (12 plus 3 characters), leaving the purchase JSON.
		JSONObject item = new JSONObject(ok.substring(15));
		assertEquals("EUR", item.get("price_currency_code"));
		String event = AppEventsLogger.loggedEvents().get(AppEventsLogger.loggedEvents().size() - 1);
		String[] ev = event.split(" ");
		// The purchase event is logged as name, amount and currency separated by spaces, and the
		// comma price 1,99 appears as 1.99.
		assertEquals("fb_mobile_purchase EUR", ev[0] + " " + ev[2]);
		assertEquals(1.99, new BigDecimal(ev[1]).doubleValue(), 1e-9);
		a.restoreTransaction();
		idle();
		// Restore sends the unclosed purchase again.
		assertEquals(2, count("IOSCallPaymentSuccessful"));
		a.closePayment(item.toString());
		a.restoreTransaction();
		idle();
		// Once closePayment gets the purchase JSON, restore no longer resends it.
		assertEquals(2, count("IOSCallPaymentSuccessful"));
	}

	@Test
	public void symbolPricesParseAndSamsungPromptsIapInstall() throws Exception {
		start(new JSONObject().put("billing", "samsung").put("products", new JSONArray()
				.put(new JSONObject().put("sku", "a").put("price", "$1.99"))
				.put(new JSONObject().put("sku", "b").put("price", "1,99 €"))));
		// The samsung billing mode first shows an install dialog. Its positive button starts the
		// store link through the application context.
		AlertDialog d = dialog();
		assertEquals(a.getString(R.string.samsung_install_title), title(d));
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("samsungapps://ProductDetail/com.sec.android.iap",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		a.getProductsInfo("a|||b");
		idle();
		// Symbol prices split into the non-numeric part and the number. "$1.99" gives $ and 1.99,
		// while "1,99 €" gives " €" with its space and 1,99.
		assertEquals("productIdentifier=a|localizedCurrencyCode=$|price=1.99|||productIdentifier=b|localizedCurrencyCode= €|price=1,99",
				last("IOSCallLoadingPaymentsResponce"));
		a.showMyComSupport();
		// In this mode the support dialog shows the samsung support secret.
		assertEquals("YOUR_SAMSUNG_SUPPORT_SECRET", title(dialog()));
	}
}
