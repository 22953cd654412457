/*
 * Runs one in-app purchase flow at a time through the billing v3 helper and a server deposit
 * helper, with mBillingRunning as the busy flag. A purchase starts with an inventory query. It
 * first offers to resume a stored purchase that has not been deposited, then an owned purchase
 * that has not been consumed, and only then fetches the product title and asks the user to confirm
 * a new purchase. Confirming chains prepareDepositAsync, launchPurchaseFlow, consumeAsync and
 * postDepositAsync, and each result comes back through this object's listener callbacks.
 * initBilling must run first, because the other methods call the helpers it creates directly.
 */
package jp.valdefen.webbaseapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;
import jp.valdefen.iab.SkuDetails;
import jp.valdefen.sangoku.R;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.LogUtil;

public class ValdefenIabController implements
		IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnConsumeFinishedListener, ValdefenDepositHelper.PrepareDepositFinishedListener,
		ValdefenDepositHelper.PostDepositFinishedListener {
	private final static String TAG = "ValdefenIabListener";
	/**
	 * Prefix joined to the lowercased product id to form the store SKU, and cut off again in
	 * finishBillingRunning before the activity is notified.
	 */
	private static final String BASE_ITEM_NAME = "jp.valdefen.sangoku.";
	/**
	 * Shared attempt limit for consuming and for depositing.
	 */
	private static int IABV3_API_RETRY_LIMIT = 3;

/** members *******************************************************************/
	private StartActivity mActivity = null;
	/**
	 * Created in initBilling and set to null by disposeInappbillingV3, which also runs when setup
	 * fails; checkInappbillingV3Supported reports whether it exists.
	 */
	private IabHelper mBillingHelper = null;
	private ValdefenDepositHelper mColoDepositHelper = null;
	/**
	 * Reset by every start and restore, and again after a successful consume.
	 */
	private int consumptionRetry = 0;
	/**
	 * Reset by every start and restore, and again after a deposit that returns a valid status.
	 */
	private int depositRetry = 0;
	/**
	 * Set by a start or restore and cleared only in finishBillingRunning; while it is set, a new
	 * start returns false and a new restore does nothing.
	 */
	private boolean mBillingRunning = false;
	/**
	 * Short id from the caller, lowercased and prefixed before any store query.
	 */
	String mPaymentProductId = null;
	/**
	 * Store title of the item in the current flow, used in dialogs and notifications; it keeps the
	 * previous flow's value until a title query overwrites it.
	 */
	String mPaymentProductName = null;
	/**
	 * Owned purchases with a non-empty payload, filled by restoreUnconsumedPurchase; the consume
	 * dialog takes only the head.
	 */
	ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
	/**
	 * Stored undeposited purchases with a non-empty payload; the deposit dialog takes only the
	 * head.
	 */
	ArrayList<Purchase> mUndepositedPurchaseList = new ArrayList<Purchase>();
	/**
	 * At most one spinner at a time; showProgressDialog replaces it and dismissProgressDialog
	 * clears it.
	 */
	ProgressDialog mProgressDialog = null;
/******************************************************************************/

	public ValdefenIabController(StartActivity activity) {
		mActivity = activity;
	}

	// IABV3 billing
	public void initBilling() {
		LogUtil.d(TAG, "[IABV3] initBilling start");
		// The deposit helper and the billing helper are recreated on every call, and both retry
		// counters and the busy flag are reset.
		mColoDepositHelper = new ValdefenDepositHelper(mActivity);
		mBillingHelper = new IabHelper(mActivity, AppConsts.getAppLicenseKey());
		mBillingHelper.enableDebugLogging(false);
		consumptionRetry = 0;
		depositRetry = 0;
		mBillingRunning = false;
		
		// Setup is asynchronous. A failure disposes both helpers, so checkInappbillingV3Supported
		// returns false afterwards. A success does nothing more here.
		mBillingHelper
				.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						LogUtil.d(TAG, "[IABV3] IAB Setup finished.");
						
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							LogUtil.e(TAG,
									"[IABV3] initBilling problem : " + result);
							disposeInappbillingV3();
							return;
						}
					}
				});
	}

	// IABV3 billing
	public void disposeInappbillingV3() {
		if (mBillingHelper != null) {
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
		if (mColoDepositHelper != null) {
			// The deposit helper is only dropped; no cleanup call is made on it.
			mColoDepositHelper = null;
		}
	}

	// IABV3 billing
	public boolean checkInappbillingV3Supported() {
		// Also returns true while setup is still pending, because only setup failure or disposal
		// clears the helper.
		if (mBillingHelper == null) {
			return false;
		} else {
			return true;
		}
	}

	// IABV3 billing
	public boolean inappbillingV3Start(String productId) {
		// Refusing a second start keeps two flows from sharing the product id, the lists and the
		// retry counters.
		if (mBillingRunning) {
			LogUtil.d(TAG, "[IABV3] Billing Process is already running");
			return false;
		}
		mBillingRunning = true;
		mPaymentProductId = productId;
		consumptionRetry = 0;
		depositRetry = 0;
		
		// The result arrives in this object's onQueryInventoryFinished, which decides between
		// restoring and buying.
		checkInventory();
		
		// True means only that the flow was started; the outcome is reported later through the
		// activity.
		return true;
	}

	// IABV3 billing
	private void checkInventory() {
		LogUtil.d(TAG, "[IABV3] checkInventory start querying inventory");
		mBillingHelper.queryInventoryAsync(this);
	}

	// Restore Inventory
	public void inappbillingV3Restore(boolean showDialog) {
		if (mBillingRunning) {
			LogUtil.d(TAG, "[IABV3] Billing Process is already running");
			return;
		}
		mBillingRunning = true;
		consumptionRetry = 0;
		depositRetry = 0;
		// Copied to a final local so the anonymous listener and runnable below can read it.
		final boolean dialog = showDialog;

		IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				LogUtil.d(TAG, "[IABV3] onQueryInventoryFinished");

				// Is it a failure?
				if (result.isFailure()) {
					LogUtil.e(TAG,
							"[IABV3] onQueryInventoryFinished problem : "
									+ result);
					// Errors are shown only when a dialog was requested. Unlike the purchase path,
					// an error that is not unknown also gets a generic message here.
					if (dialog) {
						if (result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR) {
							DialogUtil.showSimpleDialog(
									mActivity,
									R.string.payment_check_inventory_error_title,
									R.string.payment_check_inventory_unknown_error_message,
									R.string.dialog_button_ok);
						} else {
							DialogUtil.showSimpleDialog(
									mActivity,
									R.string.payment_check_inventory_error_title,
									R.string.payment_check_inventory_error_message,
									R.string.dialog_button_ok);
						}
					}
					// Passing null also reports through notifyErrorPurchasedFromIABV3, both here
					// and when nothing is found.
					finishBillingRunning(null);
					return;
				}

				LogUtil.d(TAG, "[IABV3] onQueryInventoryFinished success");

				// Undeposited purchases come first, since they were already consumed. If either
				// check returns true, its dialog or query now owns the rest of the flow and must
				// end it.
				if (restoreUndepositedPurchase())
					return;
				if (restoreUnconsumedPurchase(inventory))
					return;

				if (dialog) {
					DialogUtil.showSimpleDialog(
							mActivity,
							R.string.payment_no_purchased_item_title,
							R.string.payment_no_purchased_item_message,
							R.string.dialog_button_ok);
				}

				// Nothing needed restoring, so the flow ends with the same error notification used
				// for failures.
				finishBillingRunning(null);

				LogUtil.d(TAG,
						"[IABV3] enabling dialog to select action.");
				return;
			}
		};

		if (dialog) {
			// Posting defers the spinner and the query to a later turn of the current thread's
			// message loop.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					LogUtil.d(TAG, "[IABV3] restoreInventory start querying inventory");
					// A title resource of 0 leaves the spinner without a title.
					showProgressDialog(0, R.string.payment_checking_inventory);
					mBillingHelper.queryInventoryAsync(gotInventoryListener);
				}
			});
		} else {
			LogUtil.d(TAG, "[IABV3] restoreInventory start querying inventory");
			mBillingHelper.queryInventoryAsync(gotInventoryListener);
		}
	}

	// IABV3 billing
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// False lets the caller handle the activity result itself once billing is disposed or was
		// never set up.
		if (mBillingHelper == null) {
			return false;
		}
		return mBillingHelper.handleActivityResult(requestCode, resultCode,
				data);
	}

	// Restore processing for undeposited purchase
	private boolean restoreUndepositedPurchase() {
		// get undeposited purchase list
		mUndepositedPurchaseList.clear();
		// The stored list is filtered so that only purchases with a non-empty developer payload
		// are offered.
		ArrayList<Purchase> purchaseList = mColoDepositHelper
				.getUndepositedPurchase();
		// check undeposited purchase list
		if (purchaseList != null && purchaseList.size() > 0) {
			for (Purchase p : purchaseList) {
				if (verifyDeveloperPayload(p))
					mUndepositedPurchaseList.add(p);
			}
		}

		// check undeposited purchase list
		if (mUndepositedPurchaseList.size() > 0) {
			// get item name and ask deposit action to user
			final String depositProductId = mUndepositedPurchaseList.get(0)
					.getSku();
			IabHelper.QueryInventoryFinishedListener productNameListener = new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result,
						Inventory inventory) {
					if (result.isFailure()) {
						LogUtil.e(TAG,
								"[IABV3] onQueryInventoryFinished (for productName) problem : "
										+ result);
						// Only the unknown-error response gets a dialog; other failures end the
						// flow silently.
						if (result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR) {
							DialogUtil.showSimpleDialog(
									mActivity,
									R.string.payment_check_inventory_error_title,
									R.string.payment_check_inventory_unknown_error_message,
									R.string.dialog_button_ok);
						}
						finishBillingRunning(null);
						return;
					}

					SkuDetails skuDetail = inventory
							.getSkuDetails(depositProductId);
					// Without a title there is no dialog to show, so the flow ends.
					if (skuDetail == null) {
						LogUtil.d(TAG,
								"[IABV3] cannot getting product name.");
						finishBillingRunning(null);
						return;
					}
					mPaymentProductName = skuDetail.getTitle();

					// ask deposit action to user
					showDepositDialog();

					LogUtil.d(TAG,
							"[IABV3] undeposited purchase exists.");
					return;
				}
			};
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(depositProductId);
			// A second query that also returns SKU details (the true argument), limited to this
			// one SKU, made only to read its title.
			mBillingHelper.queryInventoryAsync(true, skuList, productNameListener);
			// True means the outcome is now pending in productNameListener.
			return true;
		}
		return false;
	}

	// Restore processing for unconsumed purchase
	private boolean restoreUnconsumedPurchase(Inventory inventory) {
		// get unconsumed purchase list
		mPurchaseList.clear();
		List<Purchase> purchaseList = inventory.getAllPurchases();
		// check unconsumed purchase list
		if (purchaseList != null && purchaseList.size() > 0) {
			for (Purchase p : purchaseList) {
				if (verifyDeveloperPayload(p))
					mPurchaseList.add(p);
			}
		}

		// check unconsumed purchase list
		if (mPurchaseList.size() > 0) {
			// get item name
			Purchase p = mPurchaseList.get(0);
			// The title comes from the inventory of the first query, not from a separate details
			// query as on the deposit path.
			SkuDetails skuDetail = inventory.getSkuDetails(p.getSku());
			mPaymentProductName = skuDetail.getTitle();

			// ask consumption action to user
			showConsumeDialog();

			LogUtil.d(TAG,
					"[IABV3] unconsumed purchase exists.");
			return true;
		}
		return false;
	}

	// ask consumption action to user
	private void showConsumeDialog() {
		// Both recovery dialogs fill the message with mPaymentProductName through the format
		// string.
		showBillingDialog(mActivity.getString(R.string.dialog_title_terms_recovery),
				String.format(mActivity.getString(R.string.dialog_message_terms_recovery), mPaymentProductName),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The list is checked again at click time. An empty list ends the flow
						// instead of consuming.
						if (mPurchaseList.size() > 0) {
							LogUtil.d(TAG,
									"[IABV3] onQueryInventoryFinished dialog start consumption");
							final Purchase purchase = mPurchaseList.get(0);
							// Consuming is posted to the message loop; its result arrives in
							// onConsumeFinished, which then deposits.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									mBillingHelper.consumeAsync(purchase,
											ValdefenIabController.this);
								}
							});
							// The head is removed right after posting; the runnable keeps its own
							// reference.
							mPurchaseList.remove(0);
						} else {
							finishBillingRunning(null);
						}
					}
				});
	}

	// ask deposit action to user
	private void showDepositDialog() {
		showBillingDialog(mActivity.getString(R.string.dialog_title_terms_recovery),
				String.format(mActivity.getString(R.string.dialog_message_terms_recovery), mPaymentProductName),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mUndepositedPurchaseList.size() > 0) {
							LogUtil.d(TAG,
									"[IABV3] onQueryInventoryFinished dialog start consumption");
							final Purchase purchase = mUndepositedPurchaseList.get(0);
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									// The deposit result arrives in onPostDepositFinished, which
									// handles the retry or notification.
									mColoDepositHelper.postDepositAsync(purchase,
											ValdefenIabController.this);
								}
							});
							mUndepositedPurchaseList.remove(0);
						} else {
							finishBillingRunning(null);
						}
					}
				});
	}

	// ask purchase action to user(inventory has no purchased item)
	private void showBillingStartDialog(final String fullProductId) {
		// The confirmation step for a new purchase; continuing starts the server prepare step, not
		// the store purchase itself.
		ValdefenIabController.this.showBillingDialog(mActivity.getString(R.string.dialog_title_terms_conditions),
				String.format(mActivity.getString(R.string.dialog_message_terms_conditions), mPaymentProductName),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LogUtil.d(TAG,
								"[IABV3] onQueryInventoryFinished dialog start deposit");
						// prepareDepositAsync reports to onPrepareDepositFinished, which launches
						// the store purchase only on success.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								// deposit start (ValdefenServiceでポスト前の部分)
								ValdefenIabController.this.mColoDepositHelper
										.prepareDepositAsync(fullProductId,
												ValdefenIabController.this);
							}
						});
					}
				});
	}

	// action dialog to billing (deposit/consume/purchase)
	private void showBillingDialog(String title, String message,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// The positive button runs the caller's action. Both the negative button and cancelling
		// (back key or outside touch) end the flow, so no dialog outcome leaves the busy flag set.
		alertDialog.setPositiveButton(
				R.string.dialog_button_terms_conditions_continue, listener);
		alertDialog.setNegativeButton(R.string.dialog_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finishBillingRunning(null);
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finishBillingRunning(null);
			}
		});
		alertDialog.create().show();
	}

	// finish billing(deposit/consume/purchase) processing
	private void finishBillingRunning(ValdefenDepositHelper.PostDepositResult pdr) {
		// The spinner is closed and the busy flag cleared before the activity is notified. With a
		// null result the activity always gets the error notification.
		dismissProgressDialog();
		mBillingRunning = false;
		if (pdr != null) {
			// Assumes the SKU starts with BASE_ITEM_NAME, whose 20 characters are cut off, e.g.
			// "jp.valdefen.sangoku.gem100" gives "gem100"; a SKU shorter than 20 characters throws
			// StringIndexOutOfBoundsException.
			String productId = pdr.getPurchasedSku().substring(
					BASE_ITEM_NAME.length());
			mActivity.notifyPurchasedFromIABV3(productId,
					mPaymentProductName);
		} else {
			mActivity.notifyErrorPurchasedFromIABV3();
		}
	}

	// check paylod
	protected boolean verifyDeveloperPayload(Purchase p) {
		// Accepts any purchase whose payload is non-null and non-empty; the payload's content is
		// not compared with anything.
		if (p == null) {
			return false;
		}

		String payload = p.getDeveloperPayload();
		if (payload != null && !payload.equals(""))
			return true;
		else
			return false;
	}

	/**
	 * Any spinner already showing is dismissed first. A resource id of 0 skips the title or
	 * message. Because it is not cancellable, only dismissProgressDialog closes it.
	 */
	private void showProgressDialog(int titleRes, int message) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(mActivity);
		if (titleRes != 0) {
			mProgressDialog.setTitle(titleRes);
		}
		if (message != 0) {
			mProgressDialog.setMessage(mActivity.getString(message));
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * Returns whether a spinner was showing.
	 */
	private boolean dismissProgressDialog() {
		if (mProgressDialog == null) {
			return false;
		}
		mProgressDialog.dismiss();
		mProgressDialog = null;
		return true;
	};

	// Callback method (v3) on query inventory
	// Listener that's called when we finish querying the items and subscriptions we own
	@Override
	public void onQueryInventoryFinished(IabResult result,
			Inventory inventory) {
		// Entry point of the purchase path started by inappbillingV3Start.
		LogUtil.d(TAG, "[IABV3] onQueryInventoryFinished");

		// Is it a failure?
		if (result.isFailure()) {
			LogUtil.e(TAG, "[IABV3] onQueryInventoryFinished problem : "
					+ result);
			// Only the unknown-error response gets a dialog here; every failure still ends the
			// flow.
			if (result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR) {
				DialogUtil.showSimpleDialog(mActivity,
						R.string.payment_check_inventory_error_title,
						R.string.payment_check_inventory_unknown_error_message,
						R.string.dialog_button_ok);
			}
			finishBillingRunning(null);
			return;
		}

		LogUtil.d(TAG, "[IABV3] onQueryInventoryFinished success");

		// A pending recovery always takes precedence over a new purchase.
		if (restoreUndepositedPurchase()) return;
		if (restoreUnconsumedPurchase(inventory)) return;

		// get purchase item name from inventory object
		IabHelper.QueryInventoryFinishedListener productNameListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				if (result.isFailure()) {
					LogUtil.e(TAG,
							"[IABV3] onQueryInventoryFinished (for productName) problem : "
									+ result);
					if (result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR) {
						DialogUtil.showSimpleDialog(
								mActivity,
								R.string.purchase_error_title,
								R.string.purchase_error_unknown,
								R.string.ok);
					}
					finishBillingRunning(null);
					return;
				}

				// Product ids are lowercased before the prefix is added, e.g. "Gem100" becomes
				// "jp.valdefen.sangoku.gem100"; this must match the SKU queried below.
				String fullProductId = BASE_ITEM_NAME
						+ mPaymentProductId.toLowerCase();
				SkuDetails skuDetail = inventory
						.getSkuDetails(fullProductId);
				// An id with no store entry ends the flow without a dialog.
				if (skuDetail == null) {
					LogUtil.d(TAG,
							"[IABV3] cannot getting product name.");
					finishBillingRunning(null);
					return;
				}
				mPaymentProductName = skuDetail.getTitle();

				// ask purchase action to user(inventory has no purchased item)
				showBillingStartDialog(fullProductId);

				LogUtil.d(TAG,
						"[IABV3] enabling dialog to select action.");
				return;
			}
		};
		ArrayList<String> skuList = new ArrayList<String>();
		// Must build the same SKU as fullProductId above, or getSkuDetails returns null.
		skuList.add(BASE_ITEM_NAME + mPaymentProductId.toLowerCase());
		mBillingHelper.queryInventoryAsync(true, skuList, productNameListener);
	}

	// Callback method (v3) for we finished consuming an item
	@Override
	public void onConsumeFinished(final Purchase purchase, IabResult result) {
		LogUtil.d(TAG, "[IABV3] Consumption finished. Purchase: " + purchase
				+ ", result: " + result);

		// On success, the purchase is recorded with the deposit helper before the post is
		// attempted, so the record exists even if every deposit attempt fails.
		if (result.isSuccess()) {
			LogUtil.d(TAG,
					"[IABV3] Consumption finished. Start deposit to valdefen srv");
			consumptionRetry = 0;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// store last consumed purchased item
					mColoDepositHelper.addUndepositedPurchase(purchase);
					// post purchase data to ValdefenService
					mColoDepositHelper.postDepositAsync(purchase,
							ValdefenIabController.this);

				}
			});
		} else {
			LogUtil.e(TAG,
					"[IABV3] Consumption failed. consume item " + result);
			// When the item is not owned, the user sees the delay message and no retry is made.
			if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
				DialogUtil.showSimpleDialog(
						mActivity,
						R.string.network_error,
						R.string.network_purchase_delay,
						R.string.ok);
				finishBillingRunning(null);
			} else if (result.getResponse() == IabHelper.IABHELPER_UNKNOWN_ERROR) {
				DialogUtil.showSimpleDialog(
						mActivity,
						R.string.purchase_error_title,
						R.string.purchase_error_unknown,
						R.string.ok);
				finishBillingRunning(null);
			} else {
				// The counter rises before the check, so with a limit of 3 the first and second
				// failures are retried and the third stops: at most three consume attempts run
				// per start (as for the deposit).
				consumptionRetry++;
				// For example, after the first failure the counter is 1, and since 3 > 1 a retry
				// is posted; after the third failure 3 > 3 fails and the error dialog ends the
				// flow.
				if (IABV3_API_RETRY_LIMIT > consumptionRetry
						&& purchase != null) {
					LogUtil.e(TAG,
							"[IABV3] Consumption finished. retry "
									+ purchase + "  retry="
									+ consumptionRetry);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mBillingHelper.consumeAsync(purchase,
									ValdefenIabController.this);
						}
					});
				} else {
					LogUtil.e(TAG,
							"[IABV3] Consumption failed. retry count Max");
					DialogUtil.showSimpleDialog(
							mActivity,
							R.string.network_error,
							R.string.network_error_occurred,
							R.string.ok);
					finishBillingRunning(null);
				}
			}
		}
		return;
	}

	// Callback method (v3) on purchase finished
	// Callback for when a purchase is finished
	@Override
	public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
		LogUtil.d(TAG,
				"[IABV3] Purchase finished: " + result + ", purchase: "
						+ purchase);

		// check purchase result
		if (result.isFailure()) {
			// A cancel by the user ends the flow without a dialog; other failures show the
			// purchase error.
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				LogUtil.e(TAG,
						"[IABV3] Purchase Canceled : " + result);
				finishBillingRunning(null);
			} else {
				LogUtil.e(TAG, "[IABV3] Purchase failed : " + result);
				DialogUtil.showSimpleDialog(
						mActivity,
						R.string.network_error,
						R.string.network_purchase_error,
						R.string.dialog_button_ok);
				finishBillingRunning(null);
			}
			return;
		}

		// check developer payload
		if (!verifyDeveloperPayload(purchase)) {
			// A purchase without a payload is neither consumed nor deposited.
			LogUtil.e(TAG,
					"[IABV3] Purchase verifyDeveloperPayload failed : "
							+ purchase);
			DialogUtil.showSimpleDialog(
					mActivity,
					R.string.network_error,
					R.string.network_purchase_error,
					R.string.dialog_button_ok);
			finishBillingRunning(null);
			return;
		}

		LogUtil.d(TAG,
				"[IABV3] Purchase successful. Start consume item");
		// Consuming happens right after purchase; onConsumeFinished then stores the purchase and
		// posts the deposit.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mBillingHelper.consumeAsync(purchase,
						ValdefenIabController.this);
			}
		});

		return;
	}

	// Callback method (ValdefenDepositHelper)
	@Override
	public void onPrepareDepositFinished(ValdefenDepositHelper.PrepareResult result) {
		// The error title and message come from the prepare result.
		if (!result.getSuccess()) {
			LogUtil.e(TAG,
					"[IABV3] Prepare deposit failed. Show Error.");

			DialogUtil.showSimpleDialog(
					mActivity,
					result.getErrorTitle(),
					result.getErrorMessage(),
					R.string.ok);

			finishBillingRunning(null);
			return;
		}

		// 決済処理開始
		LogUtil.d(TAG,
				"[IABV3] Prepare deposit successful. Start Purchase.");
		// handleActivityResult routes the purchase screen's result back through this request code.
		// The payload from the prepare step is attached, and onIabPurchaseFinished later requires
		// it to be non-empty.
		mBillingHelper.launchPurchaseFlow(mActivity, result.getItemId(),
				"inapp", 10001, this, result.getPayload());
	}

	// Callback method (ValdefenDepositHelper)
	@Override
	public void onPostDepositFinished(final ValdefenDepositHelper.PostDepositResult result) {
		// Success counts only with a valid status code or an already-cancelled status; anything
		// else falls through to the retry branch.
		if (result.getSuccess()
				&& (result.isValidStatusCode() || result.isAlreadyCancelled())) {
			if (result.isValidStatusCode()) {
				depositRetry = 0;
				LogUtil.d(TAG, "[IABV3] Post deposit successful. Start notify to user and process add item.");
				String mes;
				// The title can be null, for example in a flow where no title query has run yet,
				// so a default message is used.
				if(mPaymentProductName != null) {
					mes = String.format(mActivity.getString(R.string.notification_purchase_item), mPaymentProductName);
				} else {
					mes = mActivity.getString(R.string.notification_purchase_item_default);
				}
				Toast.makeText(mActivity, mes, Toast.LENGTH_LONG).show();
				// Passing the result makes finishBillingRunning report the bought SKU, minus its
				// prefix, as a success.
				finishBillingRunning(result);
			} else {
				String mes = mActivity.getString(R.string.notification_purchase_already_cancelled);
				Toast.makeText(mActivity, mes, Toast.LENGTH_LONG).show();
				// An already-cancelled deposit is shown as a toast but reported to the activity as
				// an error.
				finishBillingRunning(null);
			}
		} else {
			// デポジットをリトライ
			depositRetry++;
			LogUtil.e(TAG, "[IABV3] Post deposit failed. retrying... : " + depositRetry);
			
			// With the limit at 3, the first and second failures are retried and the third ends
			// the flow. A result without a purchase is never retried.
			if (IABV3_API_RETRY_LIMIT > depositRetry && result.getPurchase() != null) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mColoDepositHelper.postDepositAsync(result.getPurchase(), ValdefenIabController.this);
					}
				});
			} else {
				// After the last attempt the user gets a network error and the flow ends.
				DialogUtil.showSimpleDialog(
						mActivity,
						R.string.network_error,
						R.string.network_error_occurred,
						R.string.dialog_button_ok);
				finishBillingRunning(null);
			}
		}
	}
}
