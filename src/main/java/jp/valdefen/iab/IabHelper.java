/*
 * Drives the in-app billing service: setup, listing owned purchases and SKU details, consuming
 * purchases, and running the purchase screen. Each public asynchronous call queues a task on a
 * single worker thread and sends its result back through postToMain, which checks mDisposed when
 * the result is delivered. startSetup fills mService and mSetupDone, which later tasks read; a
 * task queued after startSetup runs after it and sees its outcome. A purchase spans two calls:
 * launchPurchaseFlow records the pending flow on the main thread and starts the purchase activity.
 * handleActivityResult then checks and verifies that activity's answer and ends the flow through
 * finishPurchase.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingServiceStandIn;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.valdefen.libs.sec.Security;

/**
 * In-app billing (API version 3) for the app.
 *
 * Calls to the billing service run one at a time, in order, on one worker thread; every listener
 * is called on the main thread. startSetup runs first, so an operation started before setup has
 * finished waits for it, and fails with IABHELPER_NOT_SET_UP when setup failed. After dispose no
 * listener is called any more.
 *
 * Purchase data is accepted only when Security.verifyData accepts its signature with the key
 * given to the constructor: an owned purchase that fails fails the whole inventory query, a
 * bought one fails the purchase flow (IABHELPER_VERIFICATION_FAILED).
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Passed as the API version on every call to the billing service.
	 */
	private static final int API_VERSION = 3;
	// SKUs per getSkuDetails call.
	private static final int SKU_DETAILS_BATCH = 20;

	// Billing service response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Positive codes come from the billing service. The negative IABHELPER_* codes are made only
	 * in this class, so the two ranges never overlap.
	 */
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// IabHelper's own error codes
	public static final int IABHELPER_ERROR_BASE = -1000;
	/**
	 * The helper codes count down from -1001, and -1009 has no constant, so getResponseDesc(-1009)
	 * gives "-1009:Unknown".
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
	public static final int IABHELPER_NOT_SET_UP = -1011;

	// Keys of the billing service's answers
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Bundle and Intent extra keys used to read the service's answers and to build the
	 * getSkuDetails query.
	 */
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	// Item types
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Called on the main thread once setup has finished, whether it succeeded or failed.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * The purchase comes first and the result second, the reverse of the purchase listener.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

/** members *******************************************************************/
	private final Context mContext;
	/**
	 * The public key handed to Security.verifyData for every purchase, owned or newly bought.
	 */
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper whatever thread builds the helper, so listeners always run there.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One worker thread makes billing calls run one after another in the order they were queued.
	 */
	private final ExecutorService mWorker;
	/**
	 * volatile because these fields are written on one thread (worker or main) and read on the
	 * other.
	 */
	private volatile BillingServiceStandIn mService = null;
	private volatile boolean mDebugLog = false;
	private volatile boolean mSetupDone = false;
	private volatile boolean mDisposed = false;

	// The purchase flow waiting for its activity result (main thread only).
	private boolean mPurchasePending = false;
	/**
	 * These fields are touched only on the main thread, in the posted part of launchPurchaseFlow,
	 * in handleActivityResult and in finishPurchase, so they are not volatile.
	 */
	private int mRequestCode = 0;
	private String mPurchasingItemType = null;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;
/******************************************************************************/

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
		// A daemon thread does not keep the process alive, and its name shows up in thread dumps.
		mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "IabHelper");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Connects to the billing service and checks that in-app items are supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// After dispose the listener is never called; the call is only logged.
		if (mDisposed) {
			logError("startSetup after dispose");
			return;
		}
		logDebug("Starting in-app billing setup.");
		runInBackground(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Each startSetup creates its own service object. A second setup that succeeds
					// replaces mService for the tasks after it.
					BillingServiceStandIn service = new BillingServiceStandIn();
					int response = service.isBillingSupported(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP);
					// Only an OK answer sets mSetupDone. Any other answer leaves it false, so the
					// queued operations after it report IABHELPER_NOT_SET_UP.
					if (response == BILLING_RESPONSE_RESULT_OK) {
						mService = service;
						mSetupDone = true;
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					} else {
						result = new IabResult(response, "Error checking for billing v3 support.");
					}
				} catch (RuntimeException e) {
					logError("setup failed: " + e);
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug("Setup finished: " + result);
				final IabResult r = result;
				postToMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onIabSetupFinished(r);
						}
					}
				});
			}
		});
	}

	/** Ends the helper: queued work is dropped and no listener is called after this. */
	public void dispose() {
		logDebug("Disposing.");
		// mDisposed is set first, so results posted by a task that is still running are dropped in
		// postToMain.
		mDisposed = true;
		mSetupDone = false;
		// With mService null, service() throws in a running task. That exception is caught as a
		// RuntimeException, and its result is then dropped.
		mService = null;
		// Clearing the pending flow makes a later handleActivityResult return false instead of
		// calling a listener.
		mPurchasePending = false;
		mPurchaseListener = null;
		// shutdownNow discards the queued tasks and interrupts the worker. Later calls to
		// runInBackground are rejected.
		mWorker.shutdownNow();
	}

	/** Owned purchases and the details of their SKUs. */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Owned purchases; with querySkuDetails also the details of the owned SKUs and of moreSkus
	 * (SKUs the store does not know are simply missing from the inventory).
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		if (mDisposed) {
			logError("queryInventoryAsync after dispose");
			return;
		}
		// The caller's list is copied now, so changes made to it after this call do not reach the
		// queued query.
		final List<String> skus = moreSkus == null ? null : new ArrayList<String>(moreSkus);
		runInBackground(new Runnable() {
			@Override
			public void run() {
				// inv is filled on the worker and is only read on the main thread after the post.
				final Inventory inv = new Inventory();
				IabResult result;
				if (!mSetupDone) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
				} else {
					try {
						int r = queryPurchases(inv, ITEM_TYPE_INAPP);
						// SKU details are queried only when the purchase listing succeeded. One
						// purchase that fails verification therefore skips them.
						if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
							r = querySkuDetails(inv, ITEM_TYPE_INAPP, skus);
						}
						result = r == BILLING_RESPONSE_RESULT_OK
								? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.")
								: new IabResult(r, "Error refreshing inventory.");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
					} catch (RuntimeException e) {
						logError("query inventory failed: " + e);
						result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown error while refreshing inventory.");
					}
				}
				logDebug("Query inventory finished: " + result);
				final IabResult r = result;
				postToMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							// The inventory is passed only on success. On failure the listener
							// gets null, even if some purchases were already added.
							listener.onQueryInventoryFinished(r, r.isSuccess() ? inv : null);
						}
					}
				});
			}
		});
	}

	/** Consumes an owned in-app purchase, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		if (mDisposed) {
			logError("consumeAsync after dispose");
			return;
		}
		runInBackground(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				if (!mSetupDone) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
				} else if (purchase == null || !ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
					result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '"
							+ (purchase == null ? null : purchase.getItemType()) + "' can't be consumed.");
				} else if (purchase.getToken() == null || purchase.getToken().length() == 0) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
							+ purchase.getSku());
				} else {
					try {
						logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
						int response = service().consumePurchase(API_VERSION,
								mContext.getPackageName(), purchase.getToken());
						result = response == BILLING_RESPONSE_RESULT_OK
								? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
								: new IabResult(response, "Error consuming sku " + purchase.getSku());
					} catch (RuntimeException e) {
						logError("consume failed: " + e);
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
					}
				}
				final IabResult r = result;
				postToMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							// The listener gets back the purchase it was given, together with the
							// result.
							listener.onConsumeFinished(purchase, r);
						}
					}
				});
			}
		});
	}

	/**
	 * Starts the purchase screen with act.startActivityForResult(buyIntent, requestCode). Its
	 * answer must be passed to handleActivityResult from act's onActivityResult; the listener is
	 * called from there. Failures before the screen starts reach the listener on the main thread.
	 */
	public void launchPurchaseFlow(final Activity act, final String sku, final String itemType,
			final int requestCode, final OnIabPurchaseFinishedListener listener,
			final String extraData) {
		if (mDisposed) {
			logError("launchPurchaseFlow after dispose");
			return;
		}
		runInBackground(new Runnable() {
			@Override
			public void run() {
				IabResult failure = null;
				Intent buyIntent = null;
				if (!mSetupDone) {
					failure = new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
				} else if (!ITEM_TYPE_INAPP.equals(itemType)) {
					failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Only in-app items are supported.");
				} else {
					try {
						logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
						Bundle buyIntentBundle = service().getBuyIntent(API_VERSION,
								mContext.getPackageName(), sku, itemType, extraData);
						// A Bundle without a response code counts as OK; see
						// getResponseCodeFromBundle.
						int response = getResponseCodeFromBundle(buyIntentBundle);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							failure = new IabResult(response, "Unable to buy item");
						} else {
							buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
							// An OK answer without an intent is reported as
							// IABHELPER_BAD_RESPONSE.
							if (buyIntent == null) {
								failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in the answer.");
							}
						}
					} catch (RuntimeException e) {
						logError("getBuyIntent failed: " + e);
						failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
					}
				}
				final IabResult f = failure;
				final Intent intent = buyIntent;
				postToMain(new Runnable() {
					@Override
					public void run() {
						if (f != null) {
							logError("Purchase flow failed: " + f);
							if (listener != null) {
								listener.onIabPurchaseFinished(f, null);
							}
							return;
						}
						// The pending state is set before the activity starts, so its answer finds
						// it. Only one flow can wait at a time: launching again replaces the
						// request code and listener of the earlier flow.
						mPurchasePending = true;
						mRequestCode = requestCode;
						mPurchasingItemType = itemType;
						mPurchaseListener = listener;
						try {
							logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
							act.startActivityForResult(intent, requestCode);
						} catch (ActivityNotFoundException e) {
							logError("No purchase screen: " + e);
							// Also clears the pending state just set, so this request code is not
							// handled later.
							finishPurchase(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
						}
					}
				});
			}
		});
	}

	/**
	 * Handles the purchase screen's answer. Returns true only when requestCode is that of the
	 * purchase flow waiting for its answer; the flow's listener has then been called.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for foreign request codes, so the activity can handle them itself.
		if (mDisposed || !mPurchasePending || requestCode != mRequestCode) {
			return false;
		}
		// Cancellation is checked first because a canceled answer may carry no data.
		if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Purchase canceled - Response: " + getResponseDesc(getResponseCodeFromIntent(data)));
			finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			logError("Null data in IAB activity result.");
			finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// Read before the result-code check, where it is used only for logging.
		int responseCode = getResponseCodeFromIntent(data);
		if (resultCode != Activity.RESULT_OK) {
			logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			finishPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
			return true;
		}
		if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
			finishPurchase(new IabResult(responseCode, "Problem purchashing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (purchaseData == null || dataSignature == null) {
			logError("BUG: either purchaseData or dataSignature is null.");
			finishPurchase(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
			return true;
		}
		Purchase purchase;
		try {
			// Parsing comes before verification so the failure message can name the SKU. A parse
			// failure ends the flow with IABHELPER_BAD_RESPONSE.
			purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
		} catch (JSONException e) {
			logError("Failed to parse purchase data.");
			finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		if (!Security.verifyData(mSignatureBase64, purchaseData, dataSignature)) {
			logError("Purchase signature verification FAILED for sku " + purchase.getSku());
			// Even on verification failure the listener receives the parsed purchase, together
			// with the failure result.
			finishPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku "
					+ purchase.getSku()), purchase);
			return true;
		}
		logDebug("Purchase signature successfully verified.");
		finishPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	// Ends the waiting purchase flow and calls its listener (main thread).
	private void finishPurchase(IabResult result, Purchase purchase) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The pending state is cleared before the listener runs, so a listener that starts a new
		// flow is not undone afterwards.
		mPurchasePending = false;
		mPurchaseListener = null;
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	// Worker thread: adds the verified owned purchases to inv.
	private int queryPurchases(Inventory inv, String itemType) throws JSONException {
		boolean verificationFailed = false;
		String continueToken = null;
		// Pages through the owned purchases, following the continuation token until it is null or
		// empty.
		do {
			Bundle ownedItems = service().getPurchases(API_VERSION, mContext.getPackageName(),
					itemType, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("getPurchases() failed: " + getResponseDesc(response));
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Purchase data and signatures are paired by index, so both lists must exist and have
			// the same length.
			if (purchaseDataList == null || signatureList == null
					|| purchaseDataList.size() != signatureList.size()) {
				logError("Bundle returned from getPurchases() doesn't contain required fields.");
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// A failed signature does not stop the loop. Later purchases are still checked,
				// but the method then returns IABHELPER_VERIFICATION_FAILED.
				if (Security.verifyData(mSignatureBase64, purchaseData, signature)) {
					// A parse failure here throws JSONException up to queryInventoryAsync.
					Purchase purchase = new Purchase(itemType, purchaseData, signature);
					logDebug("Sku is owned: " + purchase.getSku());
					inv.addPurchase(purchase);
				} else {
					logError("Purchase signature verification FAILED: " + purchaseData);
					verificationFailed = true;
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	// Worker thread: adds the details of the owned SKUs and moreSkus to inv.
	private int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus)
			throws JSONException {
		// Owned SKUs come first, then the extra SKUs without nulls or repeats. For example, owned
		// [a] and extra [a, b, null] give [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (sku != null && !skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// Asks in batches of SKU_DETAILS_BATCH. For example, 45 SKUs give calls for 0-19, 20-39
		// and 40-44, and an empty list makes no call and returns OK.
		for (int from = 0; from < skuList.size(); from += SKU_DETAILS_BATCH) {
			// subList is a view, and putStringArrayList needs an ArrayList, so each batch is
			// copied.
			ArrayList<String> batch = new ArrayList<String>(
					skuList.subList(from, Math.min(from + SKU_DETAILS_BATCH, skuList.size())));
			Bundle query = new Bundle();
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
			Bundle skuDetails = service().getSkuDetails(API_VERSION, mContext.getPackageName(),
					itemType, query);
			// Without a detail list the answer is read as an error. A missing code is read as OK,
			// which is then reported as IABHELPER_BAD_RESPONSE.
			if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
				int response = getResponseCodeFromBundle(skuDetails);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					logDebug("getSkuDetails() failed: " + getResponseDesc(response));
					return response;
				}
				logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
				return IABHELPER_BAD_RESPONSE;
			}
			ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			// A null detail list adds nothing and is not an error.
			if (responseList != null) {
				for (String thisResponse : responseList) {
					SkuDetails d = new SkuDetails(itemType, thisResponse);
					logDebug("Got sku details: " + d);
					inv.addSkuDetails(d);
				}
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private BillingServiceStandIn service() {
		// The volatile field is read once, so a concurrent dispose cannot turn the value null
		// between the check and the return.
		BillingServiceStandIn service = mService;
		if (service == null) {
			// Before setup or after dispose this throws. Each caller catches it as a
			// RuntimeException and turns it into a result code.
			throw new IllegalStateException("billing service disconnected");
		}
		return service;
	}

	private void runInBackground(Runnable r) {
		try {
			// After dispose the executor rejects the task; the rejection is only logged, and its
			// listener is never called.
			mWorker.execute(r);
		} catch (java.util.concurrent.RejectedExecutionException e) {
			logError("IabHelper was disposed: " + e);
		}
	}

	// Runs r on the main thread unless the helper has been disposed by then.
	private void postToMain(final Runnable r) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// mDisposed is checked when the callback runs on the main thread, not when it is
				// posted.
				if (mDisposed) {
					logDebug("Disposed; dropping a callback.");
					return;
				}
				r.run();
			}
		});
	}

	// The response code of an answer Bundle; a missing code means OK.
	static int getResponseCodeFromBundle(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			// A missing code, or a null Bundle, counts as OK.
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			// A Long is narrowed to int, so Long 7 gives 7. A value of any other type gives
			// IABHELPER_BAD_RESPONSE.
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	// The response code of an activity result; a missing code means OK.
	static int getResponseCodeFromIntent(Intent i) {
		// A null Intent or one without extras gives OK through the null-Bundle case.
		return getResponseCodeFromBundle(i == null ? null : i.getExtras());
	}

	/** A readable description of a BILLING_RESPONSE_RESULT_* or IABHELPER_* code. */
	public static String getResponseDesc(int code) {
		// Codes without a case here fall to the default, which adds ":Unknown" after the number.
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK: return "0:OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
		case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
		case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
		case IABHELPER_ERROR_BASE: return "-1000:OK";
		case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
		case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
		case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
		case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
		case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
		case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
		case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
		case IABHELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
		case IABHELPER_NOT_SET_UP: return "-1011:In-app billing not set up";
		default: return code + ":Unknown";
		}
	}

	private void logDebug(String msg) {
		// Debug messages are written only after enableDebugLogging(true). logError always logs.
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	private void logError(String msg) {
		Log.e(TAG, "In-app billing error: " + msg);
	}
}
