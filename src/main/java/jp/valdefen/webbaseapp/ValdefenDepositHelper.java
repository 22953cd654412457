package jp.valdefen.webbaseapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.iab.Purchase;
import jp.valdefen.sangoku.R;
import jp.valdefen.util.HTTP;

/**
 * Deposit of in-app purchases with the game server.
 *
 * prepareDepositAsync asks the server (payment/prepare) for the item id and the developer payload
 * of a purchase about to start; postDepositAsync posts a consumed purchase (payment/deposit) so
 * that the server credits it. A consumed purchase is kept in SharedPreferences as undeposited until
 * the server has answered its deposit with "ok" or "cancelled", so it survives a failed post or a
 * restart and can be deposited again later.
 *
 * The requests run on a worker thread; the listeners are called on the main thread, and not at all
 * once the activity has been destroyed.
 */
public class ValdefenDepositHelper {
	private static final String TAG = "ValdefenDepositHelper";
	private static final String PREFS_NAME = "valdefen_deposit";
	private static final String KEY_UNDEPOSITED = "undeposited_purchases";
	private static final String PATH_PREPARE = "payment/prepare";
	private static final String PATH_DEPOSIT = "payment/deposit";
	private static final String STATUS_OK = "ok";
	private static final String STATUS_CANCELLED = "cancelled";

	public interface PrepareDepositFinishedListener {
		void onPrepareDepositFinished(PrepareResult result);
	}

	public interface PostDepositFinishedListener {
		void onPostDepositFinished(PostDepositResult result);
	}

	/** Answer of payment/prepare. On failure only the error title and message are set. */
	public static class PrepareResult {
		private final boolean mSuccess;
		private final String mErrorTitle;
		private final String mErrorMessage;
		private final String mItemId;
		private final String mPayload;

		PrepareResult(boolean success, String errorTitle, String errorMessage, String itemId,
				String payload) {
			mSuccess = success;
			mErrorTitle = errorTitle;
			mErrorMessage = errorMessage;
			mItemId = itemId;
			mPayload = payload;
		}

		// True when the server allows the purchase; then item id and payload are not empty.
		public boolean getSuccess() {
			return mSuccess;
		}

		public String getErrorTitle() {
			return mErrorTitle;
		}

		public String getErrorMessage() {
			return mErrorMessage;
		}

		// The full SKU to buy, e.g. "jp.valdefen.sangoku.8_rg30".
		public String getItemId() {
			return mItemId;
		}

		// The developer payload to send with the purchase.
		public String getPayload() {
			return mPayload;
		}
	}

	/** Answer of payment/deposit for one purchase. */
	public static class PostDepositResult {
		private final boolean mSuccess;
		private final String mStatus;
		private final Purchase mPurchase;

		PostDepositResult(boolean success, String status, Purchase purchase) {
			mSuccess = success;
			mStatus = status;
			mPurchase = purchase;
		}

		// True when the server answered with a JSON body (whatever its status); false for a failed
		// request, an error status code or an unreadable body.
		public boolean getSuccess() {
			return mSuccess;
		}

		// The server credited the purchase (status "ok").
		public boolean isValidStatusCode() {
			return mSuccess && STATUS_OK.equals(mStatus);
		}

		// The server knows the purchase as cancelled (status "cancelled"): nothing is credited.
		public boolean isAlreadyCancelled() {
			return mSuccess && STATUS_CANCELLED.equals(mStatus);
		}

		// The purchase that was posted, to post it again.
		public Purchase getPurchase() {
			return mPurchase;
		}

		public String getPurchasedSku() {
			return mPurchase == null ? null : mPurchase.getSku();
		}
	}

/** members *******************************************************************/
	private final Activity mActivity;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
/******************************************************************************/

	public ValdefenDepositHelper(Activity activity) {
		mActivity = activity;
	}

	/** Consumed purchases not yet deposited, oldest first; empty when none. */
	public ArrayList<Purchase> getUndepositedPurchase() {
		ArrayList<Purchase> list = new ArrayList<Purchase>();
		JSONArray entries = loadUndeposited();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject e = entries.optJSONObject(i);
			if (e == null) {
				continue;
			}
			try {
				list.add(new Purchase(e.optString("itemType"), e.getString("originalJson"),
						e.optString("signature")));
			} catch (JSONException ex) {
				Log.e(TAG, "broken undeposited purchase skipped: " + ex);
			}
		}
		return list;
	}

	/** Keeps a consumed purchase until its deposit succeeds. The same purchase is kept once. */
	public void addUndepositedPurchase(Purchase purchase) {
		if (purchase == null || purchase.getOriginalJson() == null) {
			return;
		}
		synchronized (ValdefenDepositHelper.class) {
			JSONArray entries = loadUndeposited();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject e = entries.optJSONObject(i);
				if (e != null && isSamePurchase(e, purchase)) {
					return;
				}
			}
			try {
				JSONObject e = new JSONObject();
				e.put("itemType", purchase.getItemType());
				e.put("originalJson", purchase.getOriginalJson());
				e.put("signature", purchase.getSignature());
				entries.put(e);
			} catch (JSONException ex) {
				Log.e(TAG, "cannot keep undeposited purchase: " + ex);
				return;
			}
			saveUndeposited(entries);
		}
	}

	/** Asks the game server to prepare the purchase of productId (a full SKU). */
	public void prepareDepositAsync(final String productId,
			final PrepareDepositFinishedListener listener) {
		final Config config = getConfig();
		final String baseUrl = config == null ? null : config.getBaseUrl();
		final String networkErrorTitle = mActivity.getString(R.string.network_error);
		final String networkErrorMessage = mActivity.getString(R.string.network_error_occurred);
		runInBackground(new Runnable() {
			@Override
			public void run() {
				PrepareResult result = new PrepareResult(false, networkErrorTitle,
						networkErrorMessage, null, null);
				if (baseUrl != null && baseUrl.length() > 0 && productId != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("productId", productId));
					String body = post(config, baseUrl + PATH_PREPARE, params);
					if (body != null) {
						try {
							JSONObject json = new JSONObject(body);
							String itemId = json.optString("item_id", productId);
							String payload = json.optString("payload");
							if (json.optBoolean("success", false)) {
								// Without a payload the bought item would be refused after
								// payment, so such an answer does not start a purchase.
								if (payload.length() > 0 && itemId.length() > 0) {
									result = new PrepareResult(true, null, null, itemId, payload);
								}
							} else {
								result = new PrepareResult(false,
										json.optString("error_title", networkErrorTitle),
										json.optString("error_message", networkErrorMessage),
										null, null);
							}
						} catch (JSONException e) {
							Log.e(TAG, "prepare: not JSON: " + e);
						}
					}
				}
				final PrepareResult r = result;
				postToMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPrepareDepositFinished(r);
						}
					}
				});
			}
		});
	}

	/**
	 * Posts a purchase to the game server. An answer "ok" or "cancelled" removes it from the
	 * undeposited purchases; anything else leaves it for a later try.
	 */
	public void postDepositAsync(final Purchase purchase,
			final PostDepositFinishedListener listener) {
		final Config config = getConfig();
		final String baseUrl = config == null ? null : config.getBaseUrl();
		runInBackground(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				String status = null;
				if (baseUrl != null && baseUrl.length() > 0 && purchase != null) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("sku", purchase.getSku()));
					params.add(new BasicNameValuePair("payload", purchase.getDeveloperPayload()));
					params.add(new BasicNameValuePair("purchase_data", purchase.getOriginalJson()));
					params.add(new BasicNameValuePair("signature", purchase.getSignature()));
					params.add(new BasicNameValuePair("order_id", purchase.getOrderId()));
					String body = post(config, baseUrl + PATH_DEPOSIT, params);
					if (body != null) {
						try {
							status = new JSONObject(body).optString("status");
							success = true;
						} catch (JSONException e) {
							Log.e(TAG, "deposit: not JSON: " + e);
						}
					}
				}
				final PostDepositResult r = new PostDepositResult(success, status, purchase);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (r.isValidStatusCode() || r.isAlreadyCancelled()) {
							removeUndepositedPurchase(purchase);
						}
						if (!mActivity.isDestroyed() && listener != null) {
							listener.onPostDepositFinished(r);
						}
					}
				});
			}
		});
	}

	private void removeUndepositedPurchase(Purchase purchase) {
		synchronized (ValdefenDepositHelper.class) {
			JSONArray entries = loadUndeposited();
			JSONArray kept = new JSONArray();
			boolean removed = false;
			for (int i = 0; i < entries.length(); i++) {
				JSONObject e = entries.optJSONObject(i);
				if (e == null) {
					continue;
				}
				if (isSamePurchase(e, purchase)) {
					removed = true;
				} else {
					kept.put(e);
				}
			}
			if (removed) {
				saveUndeposited(kept);
			}
		}
	}

	// Same purchase token, or the same purchase data when there is no token.
	private static boolean isSamePurchase(JSONObject entry, Purchase purchase) {
		String json = entry.optString("originalJson");
		if (json.equals(purchase.getOriginalJson())) {
			return true;
		}
		String token = purchase.getToken();
		if (token == null || token.length() == 0) {
			return false;
		}
		try {
			Purchase kept = new Purchase(entry.optString("itemType"), json, entry.optString("signature"));
			return token.equals(kept.getToken());
		} catch (JSONException e) {
			return false;
		}
	}

	private SharedPreferences prefs() {
		return mActivity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private JSONArray loadUndeposited() {
		String s = prefs().getString(KEY_UNDEPOSITED, null);
		if (s == null) {
			return new JSONArray();
		}
		try {
			return new JSONArray(s);
		} catch (JSONException e) {
			Log.e(TAG, "broken undeposited purchase list dropped: " + e);
			return new JSONArray();
		}
	}

	private void saveUndeposited(JSONArray entries) {
		// commit, not apply: a consumed purchase must be on disk before anything else happens.
		prefs().edit().putString(KEY_UNDEPOSITED, entries.toString()).commit();
	}

	private Config getConfig() {
		return ((ValdefenApplication) mActivity.getApplication()).getConfig();
	}

	// Worker thread. The body, or null when the request failed.
	private static String post(Config config, String url, List<NameValuePair> params) {
		try {
			return HTTP.post(url, params, HTTP.createCookies(config));
		} catch (Exception e) {
			Log.e(TAG, "post " + url + " failed: " + e);
			return null;
		}
	}

	private static void runInBackground(Runnable r) {
		Thread t = new Thread(r, TAG);
		t.setDaemon(true);
		t.start();
	}

	// Calls r on the main thread, unless the activity has been destroyed by then.
	private void postToMain(final Runnable r) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mActivity.isDestroyed()) {
					Log.d(TAG, "activity destroyed; dropping a callback.");
					return;
				}
				r.run();
			}
		});
	}
}
