/*
 * Buys in-app products through IabHelper and then consumes them, keeping each product's purchase
 * status and a retry flag in SharedPreferences. The constructor starts setup, and its callback
 * runs consumeAllItems, which queries the inventory and consumes every owned product from the
 * list. A product whose stored status is still in progress is first offered to the recover
 * listener. buyItem launches the purchase flow and consumes the item once the purchase succeeds.
 * One isAsyncInProcess flag lets only one helper call run at a time. A failed setup, query or
 * consume sets the retry flag, which PlayBillingLifecycleHelper.onResume acts on.
 */
package jp.jalrera.playbillingkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.jalrera.playbillingkit.inappbilling.IabHelper;
import jp.jalrera.playbillingkit.inappbilling.IabResult;
import jp.jalrera.playbillingkit.inappbilling.Inventory;
import jp.jalrera.playbillingkit.inappbilling.Purchase;
import jp.jalrera.playbillingkit.inappbilling.Security;

public class PlayBillingSupporter
{
	/**
	 * Request code for launchPurchaseFlow; the result comes back through onActivityResult, which
	 * must be forwarded so the helper can finish the flow.
	 */
	private static final int RC_REQUEST = 10001;
	
	private static final String RETRY_CONSUME_ITEMS = "retry_consume_items";
	private static String SharedPrefID = "PlayBillingSupporterID";
	/**
	 * Status values stored under each product id in the same preferences file as the retry flag;
	 * only PURCHASE_IN_PROCESS is read back, in consumeAllItems.
	 */
	private static int PURCHASE_NONE = 0;
	private static int PURCHASE_IN_PROCESS = 1;
	private static int PURCHASE_COMPLETE = 2;
	private static int PURCHASE_CANCEL = 3;
	
	
	private Activity mActivity = null;
	private IabHelper mHelper = null;

	private String[] mProductIds = null;
	private String mB64pk = "";
	
	/**
	 * Stays false until the setup callback reports success; until then buyItem and consumeItem do
	 * nothing, and consumeAllItems only sets the retry flag.
	 */
	private boolean isIabSetupSuccess = false;
	private boolean isCalledDesttory = false;
	/**
	 * Set before each asynchronous helper call and cleared first thing in its callback, so
	 * overlapping calls are dropped rather than queued.
	 */
	private boolean isAsyncInProcess = false;
	private PlayBillingLifecycleHelper mPlayBillingLifecycleHelper = null;
	private PurchaseRecoverListener mPurchaseRecoverListener = null;
	private SharedPreferences mPreferences = null;
	
	public PlayBillingSupporter(Activity act, String b64pk, String[] productIds, PurchaseRecoverListener pListener)
	{
		mActivity = act;
		mHelper = new IabHelper(act, b64pk);
		
		mB64pk = b64pk;
		mProductIds = productIds;
		mPurchaseRecoverListener = pListener;

		mPlayBillingLifecycleHelper = new PlayBillingLifecycleHelper(this);
		mPreferences = act.getSharedPreferences(SharedPrefID, Context.MODE_PRIVATE);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				isIabSetupSuccess = result.isSuccess();
				// Runs on both outcomes; after a failed setup it only sets the retry flag, so
				// onResume tries again later.
				consumeAllItems();
			}
		});
	}
	
	public void buyItem(final String productId, String extraData, final PurchaseResultListener prListener)
	{
		// When setup failed or another call is pending, the request is dropped and the listener is
		// never called.
		if(isIabSetupSuccess && !isAsyncInProcess) {
			isAsyncInProcess = true;
			// Saved before launching so that, if the result never arrives, the next
			// consumeAllItems sees the product still in progress and offers it for recovery.
			setPurchaseStatus(productId, PURCHASE_IN_PROCESS);

			IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info)
				{
					// Cleared before consumeItem below, which would otherwise skip the consume as
					// busy.
					isAsyncInProcess = false;

					if (result.isSuccess()) {
						if(prListener != null) {
							prListener.onSuccess(info);
						}
						// The listener hears of success before the consume; a failed consume only
						// sets the retry flag.
						setPurchaseStatus(productId, PURCHASE_COMPLETE);
						consumeItem(info);
					} else {
						// キャンセルは表示を分ける
						switch(result.getResponse()) {
						case IabHelper.IABHELPER_USER_CANCELLED:
						// Response code 1 gets the same cancel handling as the helper's
						// user-cancelled code.
						case 1:
							setPurchaseStatus(productId, PURCHASE_CANCEL);
							if(prListener != null) {
								prListener.onCancel(result);
							}
							break;
						default:
							// Resetting to PURCHASE_NONE keeps this product out of the recovery
							// path on later inventory queries.
							setPurchaseStatus(productId, PURCHASE_NONE);
							if (prListener != null) {
								prListener.onFailed(result);
							}
							break;
						}
					}
				}
			};
			mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, mPurchaseFinishedListener, extraData);
		}
	}
	
	private void consumeAllItems()
	{
		if (!isIabSetupSuccess) {
			setRetryFlag(true);
			return;
		}
		
		if (isAsyncInProcess) { return; }

		isAsyncInProcess = true;
		// Cleared up front; each failure path below sets it again.
		setRetryFlag(false);
		
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{
				isAsyncInProcess = false;

				if (mHelper == null) {
					setRetryFlag(true);
					return;
				}
				if (result.isFailure()) {
					setRetryFlag(true);
					return;
				}
				// After onDestroy the inventory result is dropped and nothing is consumed.
				if (isCalledDesttory) { return; }

				List<Purchase> purchases = new ArrayList<Purchase>();
				for (String sku : mProductIds) {
					if (inv.hasPurchase(sku)) {
						boolean needConsume = true;

						Purchase p = inv.getPurchase(sku);
						// Recovery applies only to a status still in progress. With a valid
						// signature, recover returning true marks the product complete and it is
						// consumed; returning false leaves it owned, so the next query offers it
						// again. With no listener or a failed signature, the purchase is consumed
						// without recovery.
						if(mPreferences.getInt(sku, PURCHASE_NONE) == PURCHASE_IN_PROCESS) {
							if(Security.verifyPurchase(mB64pk, p.getOriginalJson(), p.getSignature())) {
								if(mPurchaseRecoverListener != null) {
									if((needConsume = mPurchaseRecoverListener.recover(p)) == true) {
										setPurchaseStatus(sku, PURCHASE_COMPLETE);
									}
								}
							}
						}
						if(needConsume) {
							purchases.add(p);
						}
					}
				}

				// Consume all not-consumed Items
				if (!purchases.isEmpty()) {
					isAsyncInProcess = true;
					mHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
						@Override
						public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {							
							isAsyncInProcess = false;
							// A single failed result in the batch is enough to schedule a full
							// retry.
							for (IabResult r : results) {
								if (r.isFailure()) {
									setRetryFlag(true);
									break;
								}
							}
						}
					});
				}
			}
		});
	}
	
	private void consumeItem(Purchase p)
	{
		// When skipped as busy, the item stays owned, and the next consumeAllItems finds it with a
		// non-pending status and consumes it.
		if(isIabSetupSuccess && !isAsyncInProcess) {
			isAsyncInProcess = true;
			mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					isAsyncInProcess = false;
					if (result.isFailure()) {
						setRetryFlag(true);
						return;
					}
				}
			});
		}
	}
	
	private boolean isRetryConsumeItems() {
		return mPreferences.getBoolean(RETRY_CONSUME_ITEMS, false);
	}
	
	private void setRetryFlag(boolean retry) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(RETRY_CONSUME_ITEMS, retry);
		editor.apply();
    }
	
	private void setPurchaseStatus(String productId, int stasus) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(productId, stasus);
		editor.apply();
	}
	
    public PlayBillingLifecycleHelper getPlayBillingLifecycleHelper() {
        return mPlayBillingLifecycleHelper;
    }
	
    // Event Handlers
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
        }
    }

	/**
	 * Forwards the activity's onResume and onDestroy: onResume reruns consumeAllItems only while
	 * the retry flag is set.
	 */
	public static class PlayBillingLifecycleHelper
	{
		private PlayBillingSupporter mSupporter;

		public PlayBillingLifecycleHelper(PlayBillingSupporter supporter) {
			mSupporter = supporter;
		}

		public void onResume()
		{
			if(mSupporter.isRetryConsumeItems()) {
				mSupporter.consumeAllItems();
			}
		}

		public void onDestroy()
		{
			mSupporter.isCalledDesttory = true;
		}
	}

	public interface PurchaseResultListener
	{
		public void onSuccess(Purchase purchase);
		public void onFailed(IabResult result);
		public void onCancel(IabResult result);
	}

	public interface PurchaseRecoverListener
	{
		/**
		 * Returning true marks the purchase complete so it is consumed; false keeps it unconsumed.
		 */
		public boolean recover(Purchase purchase);
	}

}
