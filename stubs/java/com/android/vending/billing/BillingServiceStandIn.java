/*
 * Stand-in for Google Play's in-app billing service (the Play Store's IInAppBillingService, API
 * version 3), which is not part of this build. jp.valdefen.iab.IabHelper calls it directly instead
 * of binding to the Play Store. It keeps the service's shape (Bundles with RESPONSE_CODE and the
 * same keys, a buy Intent, an answer of the purchase screen) but charges nothing:
 *
 * - By default it answers UNPAID: nothing is owned, and the purchase screen's answer is
 *   RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled), so every purchase flow ends unpaid.
 * - Only test code may set {@link #paid}. Then the purchase screen's answer is RESULT_OK with
 *   purchase data JSON (orderId, packageName, productId, purchaseTime, purchaseState 0,
 *   developerPayload, purchaseToken) and a signature, and the purchase is owned until consumed.
 *   The signature is not an RSA signature of Google's key: the app checks it with its licence key
 *   and refuses it, as it must.
 *
 * The purchase screen is an Activity of the Play Store. Here the buy Intent names no installed
 * activity; the app starts it with startActivityForResult and the screen's answer comes from
 * {@link #answerPurchase(Intent)}, which a test (or a launcher) delivers back to the activity, e.g.
 * under Robolectric:
 *   Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
 *   BillingServiceStandIn.Answer a = BillingServiceStandIn.answerPurchase(buy);
 *   shadowOf(activity).receiveResult(buy, a.resultCode, a.data);
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn {
	// Response codes of the billing service (API 3).
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	public static final String ITEM_TYPE_INAPP = "inapp";

	// Action of the buy Intent (the Play Store's purchase screen).
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String PLAY_STORE_PACKAGE = "com.android.vending";
	public static final String EXTRA_PACKAGE_NAME = "packageName";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_ITEM_TYPE = "type";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

	/** Test switch: false (default) answers unpaid. Only test code sets it; call reset() after. */
	public static volatile boolean paid = false;

	// Owned purchases by purchase token: purchase data JSON and signature.
	private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();
	private static int sOrderCounter = 0;

	/** The purchase screen's answer: the activity result code and data Intent. */
	public static final class Answer {
		public final int resultCode;
		public final Intent data;

		Answer(int resultCode, Intent data) {
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	/** Back to the unpaid default: nothing owned. */
	public static synchronized void reset() {
		paid = false;
		sOwned.clear();
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		if (apiVersion < 3 || packageName == null) {
			return RESULT_DEVELOPER_ERROR;
		}
		return ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/**
	 * skusBundle holds "ITEM_ID_LIST" (ArrayList of SKUs). The answer's "DETAILS_LIST" holds a JSON
	 * per known SKU; the store knows the SKUs of the calling app (packageName + ".").
	 */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null || !ITEM_TYPE_INAPP.equals(type)) {
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (!isKnownSku(packageName, sku)) {
				continue;
			}
			try {
				JSONObject o = new JSONObject();
				o.put("productId", sku);
				o.put("type", ITEM_TYPE_INAPP);
				o.put("price", "\u00a5120");
				o.put("price_currency_code", "JPY");
				o.put("title", titleOf(packageName, sku));
				o.put("description", titleOf(packageName, sku));
				details.add(o.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/** Owned (unconsumed) purchases; unpaid there are none. All fit in one page (no continuation). */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if (ITEM_TYPE_INAPP.equals(type)) {
			synchronized (BillingServiceStandIn.class) {
				for (String[] p : sOwned.values()) {
					JSONObject o;
					try {
						o = new JSONObject(p[0]);
					} catch (JSONException e) {
						continue;
					}
					if (!o.optString("packageName").equals(packageName)) {
						continue;
					}
					items.add(o.optString("productId"));
					data.add(p[0]);
					signatures.add(p[1]);
				}
			}
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		result.putString("INAPP_CONTINUATION_TOKEN", null);
		return result;
	}

	/** "BUY_INTENT" holds the Intent of the purchase screen, to start with startActivityForResult. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle result = new Bundle();
		if (!ITEM_TYPE_INAPP.equals(type)) {
			result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return result;
		}
		if (!isKnownSku(packageName, sku)) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		if (ownedTokenOf(packageName, sku) != null) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return result;
		}
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.setPackage(PLAY_STORE_PACKAGE);
		intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(EXTRA_ITEM_TYPE, type);
		intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", intent);
		return result;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (purchaseToken == null || purchaseToken.length() == 0) {
			return RESULT_DEVELOPER_ERROR;
		}
		synchronized (BillingServiceStandIn.class) {
			return sOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
		}
	}

	/**
	 * What the purchase screen started with buyIntent answers. Unpaid: RESULT_CANCELED with
	 * RESPONSE_CODE 1. Paid (tests only): RESULT_OK with INAPP_PURCHASE_DATA and
	 * INAPP_DATA_SIGNATURE, and the item is owned from then on.
	 */
	public static Answer answerPurchase(Intent buyIntent) {
		Intent data = new Intent();
		if (!paid || buyIntent == null) {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return new Answer(Activity.RESULT_CANCELED, data);
		}
		String packageName = buyIntent.getStringExtra(EXTRA_PACKAGE_NAME);
		String sku = buyIntent.getStringExtra(EXTRA_SKU);
		String payload = buyIntent.getStringExtra(EXTRA_DEVELOPER_PAYLOAD);
		String json;
		String signature;
		synchronized (BillingServiceStandIn.class) {
			sOrderCounter++;
			String token = "standin-token-" + System.currentTimeMillis() + "-" + sOrderCounter;
			try {
				JSONObject o = new JSONObject();
				o.put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", sOrderCounter));
				o.put("packageName", packageName);
				o.put("productId", sku);
				o.put("purchaseTime", System.currentTimeMillis());
				o.put("purchaseState", 0);
				o.put("developerPayload", payload == null ? "" : payload);
				o.put("purchaseToken", token);
				json = o.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			signature = signatureOf(json);
			sOwned.put(token, new String[] { json, signature });
		}
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Answer(Activity.RESULT_OK, data);
	}

	private static boolean isKnownSku(String packageName, String sku) {
		return packageName != null && sku != null && sku.startsWith(packageName + ".")
				&& sku.length() > packageName.length() + 1;
	}

	// e.g. "jp.valdefen.sangoku.8_rg30" -> "8_rg30 (jp.valdefen.sangoku)"
	private static String titleOf(String packageName, String sku) {
		return sku.substring(packageName.length() + 1) + " (" + packageName + ")";
	}

	private static synchronized String ownedTokenOf(String packageName, String sku) {
		for (Map.Entry<String, String[]> e : sOwned.entrySet()) {
			try {
				JSONObject o = new JSONObject(e.getValue()[0]);
				if (sku.equals(o.optString("productId"))
						&& packageName.equals(o.optString("packageName"))) {
					return e.getKey();
				}
			} catch (JSONException ignored) {
			}
		}
		return null;
	}

	// Base64 of the data's SHA-256: looks like a signature, but no key signed it.
	private static String signatureOf(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return Base64.encodeToString(md.digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
