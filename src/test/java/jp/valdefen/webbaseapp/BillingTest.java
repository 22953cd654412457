package jp.valdefen.webbaseapp;

import static jp.valdefen.start.StartApp.describe;
import static jp.valdefen.start.StartApp.lastUrl;
import static jp.valdefen.start.StartApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Purchase;
import jp.valdefen.start.StartApp;
import jp.valdefen.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** In-app billing through ValdefenIabController as StartActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Full product id; the productId in LINK is its part after the package prefix.
	 */
	private static final String SKU = "jp.valdefen.sangoku.8_rg30";
	private static final String TITLE = "8_rg30 (jp.valdefen.sangoku)"; // the store stand-in's title
	private static final String LINK = "colosangokujs://payment/?productId=8_rg30&productName=P30&returnUrl=r";
	private GameServer server;
	private StartActivity a;
	private WebView wv;
	/**
	 * Page URL saved at launch, so response() can load it again after each answer.
	 */
	private String page;
	/**
	 * Last dialog returned by dialog(); the next wait must see a different one.
	 */
	private Dialog seen;

	@Before
	public void setUp() throws Exception {
		server = StartApp.startServer(new File("target/server-data"));
		StartApp.grantPermissions();
	}

	@After
	public void tearDown() {
		BillingServiceStandIn.reset();
		server.stop();
	}

	private void launch() {
		a = StartApp.launch(null).get();
		wv = StartApp.webView(a);
		page = wv.getUrl();
		shadowOf(wv).getWebViewClient().onPageStarted(wv, page, null);
	}

	private void link(String url) {
		// The client must handle the custom-scheme link itself, returning true.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
	}

	private void restore(boolean flag) throws Exception {
		Object js = shadowOf(wv).getJavascriptInterface("android");
		// The bridge's restoreInventory(boolean) is called through reflection.
		Method m = js.getClass().getDeclaredMethod("restoreInventory", boolean.class);
		m.setAccessible(true);
		m.invoke(js, flag);
	}

	/** The next dialog shown (progress dialogs aside); it must show titleAndMessage. */
	private AlertDialog dialog(String titleAndMessage) {
		// Waits for a showing dialog that differs from the last one seen and is not a progress
		// dialog.
		assertTrue("no dialog " + titleAndMessage, runUntil(() -> ShadowDialog.getLatestDialog() != seen
				&& ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
		seen = ShadowDialog.getLatestDialog();
		assertEquals(titleAndMessage, describe(seen));
		return (AlertDialog) seen;
	}

	private void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Waits up to 1000 ms for the dialog to close; a timeout is not itself a failure.
		runUntil(() -> !d.isShowing(), 1000);
	}

	/** The arguments of the next onPurchaseResponse; then the page URL is back, as a real WebView keeps it. */
	private String response() {
		assertTrue("no onPurchaseResponse", runUntil(() -> lastUrl(a).contains("onPurchaseResponse("), 5000));
		String u = lastUrl(a);
		wv.loadUrl(page);
		// Skips the 19 characters of "onPurchaseResponse(" and stops at ");}", so a URL ending in
		// onPurchaseResponse(0, "8_rg30", "P30");} gives 0, "8_rg30", "P30".
		return u.substring(u.indexOf("onPurchaseResponse(") + 19, u.indexOf(");}"));
	}

	private IntentForResult purchaseScreen() {
		// Peeks without consuming while waiting, then takes the started activity once it is there.
		assertTrue(runUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000));
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private void answer(IntentForResult buy) {
		BillingServiceStandIn.Answer ans = BillingServiceStandIn.answerPurchase(buy.intent);
		shadowOf(a).receiveResult(buy.intent, ans.resultCode, ans.data);
	}

	private String toast() {
		assertTrue(runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		String t = ShadowToast.getTextOfLatestToast();
		// Clears the toast so the next call waits for a new one.
		ShadowToast.reset();
		return t;
	}

	private ValdefenIabController controller() throws Exception {
		Field f = StartActivity.class.getDeclaredField("mValdefenIabController");
		f.setAccessible(true);
		return (ValdefenIabController) f.get(a);
	}

	private static Purchase purchase(String type, String token) throws Exception {
		// Builds a purchase whose orderId is "GPA." + token and whose payload is "p-" + token; the
		// deposit tests check these values.
		return new Purchase(type, "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"jp.valdefen.sangoku\",\"productId\":\""
				+ SKU + "\",\"developerPayload\":\"p-" + token + "\",\"purchaseToken\":\"" + token + "\"}", "sig");
	}

	@Test
	public void paymentLinkEndsInCancelledPurchase() {
		launch();
		link(LINK);
		press(dialog("購入の確認 / " + TITLE + "を購入します。利用規約に同意のうえ、購入してください。"),
				DialogInterface.BUTTON_POSITIVE);
		IntentForResult buy = purchaseScreen();
		// The purchase screen is started for result with request code 10001.
		assertEquals(10001, buy.requestCode);
		assertEquals(SKU, server.lastForm("/payment/prepare").get("productId"));
		// The payload the server handed out at prepare is passed on to the purchase screen.
		assertEquals(server.payloads.get(SKU), buy.intent.getStringExtra("developerPayload"));
		answer(buy);
		// Unpaid: 0, the short product id and the product name from the link.
		assertEquals("0, \"8_rg30\", \"P30\"", response());
		assertEquals(0, server.count("/payment/deposit"));
	}

	@Test
	public void restoreWithNothingOwned() throws Exception {
		launch();
		restore(true);
		dialog("購入の復元 / 未反映の購入はありません。");
		ProgressDialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				progress = (ProgressDialog) d;
			}
		}
		assertNotNull(progress);
		assertEquals("購入履歴を確認しています…", shadowOf(progress).getMessage().toString());
		// By the time the result dialog is up, the progress dialog is closed.
		assertFalse(progress.isShowing());
		assertEquals("0, \"null\", \"null\"", response());
		restore(false);
		// With false, the same empty answer comes back, and the check below shows no new dialog
		// was opened.
		assertEquals("0, \"null\", \"null\"", response());
		assertEquals(seen, ShadowDialog.getLatestDialog());
	}

	@Test
	public void secondPaymentLinkWhileOneRuns() {
		launch();
		link(LINK);
		AlertDialog terms = dialog("購入の確認 / " + TITLE + "を購入します。利用規約に同意のうえ、購入してください。");
		// A second link while the first run waits at its terms dialog opens nothing new.
		link("colosangokujs://payment/?productId=8_rg60&productName=P60&returnUrl=r");
		runUntil(() -> false, 300);
		assertEquals(terms, ShadowDialog.getLatestDialog());
		press(terms, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0, \"8_rg30\", \"P30\"", response());
		// the run has ended: a new link starts again
		link("colosangokujs://payment/?productId=8_rg60&productName=P60&returnUrl=r");
		dialog("購入の確認 / 8_rg60 (jp.valdefen.sangoku)を購入します。利用規約に同意のうえ、購入してください。");
	}

	@Test
	public void paidPurchaseConsumesAndDeposits() throws Exception {
		BillingServiceStandIn.paid = true;
		launch();
		link(LINK);
		press(dialog("購入の確認 / " + TITLE + "を購入します。利用規約に同意のうえ、購入してください。"),
				DialogInterface.BUTTON_POSITIVE);
		IntentForResult buy = purchaseScreen();
		BillingServiceStandIn.Answer paid = BillingServiceStandIn.answerPurchase(buy.intent);
		shadowOf(a).receiveResult(buy.intent, paid.resultCode, paid.data);
		// the licence key is none: the signature check refuses the paid purchase
		dialog("通信エラー / 通信エラーのため購入を反映できませんでした。しばらくしてから購入の復元を行ってください。");
		assertEquals("0, \"8_rg30\", \"P30\"", response());
		assertEquals(0, server.count("/payment/deposit"));
		// the owned purchase fails the signature check of the inventory too
		restore(true);
		dialog("購入履歴の確認エラー / 購入履歴を確認できませんでした。Google Playの設定を確認してください。");
		response();
		// from the test only: the same purchase as if its signature had verified -> consume, deposit
		Purchase p = new Purchase("inapp", paid.data.getStringExtra("INAPP_PURCHASE_DATA"), "sig");
		// A result code of 0 reports success, which leads on to consume and deposit.
		controller().onIabPurchaseFinished(new IabResult(0, null), p);
		assertEquals(TITLE + "を購入しました。", toast());
		assertEquals("1, \"8_rg30\", \"" + TITLE + "\"", response());
		assertEquals(server.payloads.get(SKU), server.lastForm("/payment/deposit").get("payload"));
		// After the deposit nothing is left kept as undeposited.
		assertTrue(new ValdefenDepositHelper(a).getUndepositedPurchase().isEmpty());
		restore(false); // consumed: nothing owned any more
		assertTrue(response().startsWith("0, "));
	}

	@Test
	public void undepositedPurchaseDepositsAfterRetriesOrIsCancelled() throws Exception {
		launch();
		ValdefenDepositHelper kept = new ValdefenDepositHelper(a);
		kept.addUndepositedPurchase(purchase("inapp", "t1"));
		server.depositFail = true;
		link(LINK); // a kept purchase goes first
		String recovery = "購入の復元 / 未反映の購入（" + TITLE + "）があります。反映しますか？";
		press(dialog(recovery), DialogInterface.BUTTON_POSITIVE);
		dialog("通信エラー / 通信エラーが発生しました。電波の良い所で再度お試しください。");
		assertEquals("0, \"8_rg30\", \"P30\"", response());
		// The deposit is tried three times before the error dialog, and the purchase stays kept.
		assertEquals(3, server.count("/payment/deposit"));
		assertEquals(1, kept.getUndepositedPurchase().size());

		server.depositFail = false;
		restore(true);
		press(dialog(recovery), DialogInterface.BUTTON_POSITIVE);
		assertEquals(TITLE + "を購入しました。", toast());
		assertEquals("1, \"8_rg30\", \"" + TITLE + "\"", response());
		assertEquals("p-t1", server.lastForm("/payment/deposit").get("payload"));
		// The deposit sends the kept purchase's payload and order id.
		assertEquals("GPA.t1", server.lastForm("/payment/deposit").get("order_id"));
		assertTrue(kept.getUndepositedPurchase().isEmpty());

		kept.addUndepositedPurchase(purchase("inapp", "t2"));
		// The server answers that the purchase was cancelled: a toast, and the kept purchase is
		// dropped.
		server.depositCancelled = true;
		restore(false);
		press(dialog(recovery), DialogInterface.BUTTON_POSITIVE);
		assertEquals("この購入は取り消されています。", toast());
		assertTrue(response().startsWith("0, "));
		assertTrue(kept.getUndepositedPurchase().isEmpty());
	}

	@Test
	public void failureDialogsEndTheRun() throws Exception {
		launch();
		ValdefenIabController c = controller();
		String networkError = "通信エラー / 通信エラーが発生しました。電波の良い所で再度お試しください。";
		// Each failure shows its own dialog and ends the run with a 0 response.
		c.onQueryInventoryFinished(new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, null), null);
		dialog("購入履歴の確認エラー / 購入履歴の確認中に不明なエラーが発生しました。");
		assertTrue(response().startsWith("0, "));
		// A consume result of 8 shows the "completed but slow to apply" message.
		c.onConsumeFinished(purchase("inapp", "t1"), new IabResult(8, null));
		dialog("通信エラー / 購入は完了しましたが、反映に時間がかかっています。しばらくしてから購入の復元を行ってください。");
		assertTrue(response().startsWith("0, "));
		c.onConsumeFinished(purchase("inapp", "t1"), new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, null));
		dialog("購入エラー / 購入中に不明なエラーが発生しました。");
		assertTrue(response().startsWith("0, "));
		// other consume errors are retried (a "subs" purchase cannot be consumed) until the limit
		c.onConsumeFinished(purchase("subs", "t1"), new IabResult(6, null));
		dialog(networkError);
		assertTrue(response().startsWith("0, "));
		assertEquals(0, server.count("/payment/deposit"));
		// the game server cannot prepare the deposit
		link(LINK);
		AlertDialog terms = dialog("購入の確認 / " + TITLE + "を購入します。利用規約に同意のうえ、購入してください。");
		// With the server down, prepare fails when the terms are accepted, and no purchase screen
		// opens.
		server.stop();
		press(terms, DialogInterface.BUTTON_POSITIVE);
		dialog(networkError);
		assertEquals("0, \"8_rg30\", \"P30\"", response());
		assertEquals(null, shadowOf(a).peekNextStartedActivityForResult());
	}

	@Test
	public void productNamesResolveFromStrings() {
		Activity act = Robolectric.setupActivity(Activity.class);
		assertEquals(AppConsts.itemCodeId.length, AppConsts.itemNameId.length);
		for (String id : AppConsts.itemCodeId) {
			// substring(20) drops the "jp.valdefen.sangoku." prefix, so jp.valdefen.sangoku.8_rg30
			// looks up item_name_8_rg30.
			int res = act.getResources().getIdentifier("item_name_" + id.substring(20), "string", act.getPackageName());
			assertEquals(id, act.getString(res), AppConsts.getProductNameById(id, act));
		}
		assertEquals("龍玉1160個", AppConsts.getProductNameById("jp.valdefen.sangoku.201711_rg1160", act));
		// An id with no name gives an empty string.
		assertEquals("", AppConsts.getProductNameById("jp.valdefen.sangoku.none", act));
	}
}
