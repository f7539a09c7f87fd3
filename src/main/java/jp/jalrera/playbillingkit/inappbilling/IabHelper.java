/*
 * Runs in-app billing version 3 for one-time "inapp" items through the store's bound
 * IInAppBillingService. startSetup must succeed before any other call, because every store call
 * goes through mService, and only onServiceConnected sets it. A purchase takes two steps:
 * launchPurchaseFlow records a request code and listener, then the host activity hands its
 * activity result to handleActivityResult, which checks the signature with Security and builds a
 * Purchase. Inventory queries and consumes make their blocking service calls on a new thread and
 * post the listener back through mHandler, so those answers arrive on the main looper.
 */
package jp.jalrera.playbillingkit.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing (version 3) over the Play Store's bound billing service. Store calls that may
 * take long run off the UI thread; every listener is answered on the UI thread.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Codes the helper makes itself for local failures; they are negative, apart from the store
	 * codes 0 and 3 used here.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Bundle keys of the store's answers
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private Context mContext;
	private String mSignatureBase64;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; every store call
	 * below dereferences it.
	 */
	private IInAppBillingService mService = null;
	/**
	 * Bound to the main looper, so the async methods post results to the UI thread whatever thread
	 * built the helper.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow waiting for its activity result
	private int mRequestCode;
	/**
	 * Non-null only while a started purchase screen awaits its result; handleActivityResult clears
	 * it before answering.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context is kept so the helper does not hold on to an Activity passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the store's billing service and asks whether in-app billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Setup finishes in this callback, not after bindService, because binding is asynchronous;
		// the listener hears the isBillingSupported answer once the service connects.
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		// setPackage makes the service intent explicit, which bindService requires from Android
		// 5.0 on, and limits the bind to the store app.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// On false no service matched and this connection's callbacks will not run, so the
		// listener is answered here with the unavailable code.
		if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * Starts the store's purchase screen for result; handleActivityResult finishes the flow.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		try {
			// extraData travels as the developer payload and comes back in the purchase JSON,
			// where Purchase exposes it through getDeveloperPayload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts so handleActivityResult can tell this flow's result
			// from others by its request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The three zeros are flagsMask, flagsValues and extraFlags; the empty Intent adds no
			// fill-in data.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception"), null);
		}
	}

	/**
	 * Returns false for a result that is not the running purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result for another request code, or one arriving with no flow pending (such as a
		// second delivery), is left to the caller's own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call, so each flow is answered at most once, and a new flow
		// started from inside the listener keeps its own listener.
		mPurchaseListener = null;

		// Checks run in order: user cancel, then any other non-OK result or missing data, then the
		// store code inside the extras, then the signature; only data passing all four reaches
		// Purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
			return true;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
			return true;
		}
		int response = getResponseCode(data.getExtras());
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// The raw JSON string is verified exactly as received, and Purchase keeps that same
		// string, so getOriginalJson is the signed text.
		if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
			return true;
		}
		try {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, dataSignature));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
		}
		return true;
	}

	/**
	 * Lists every owned in-app purchase; signatures are left to the caller.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Filled page by page; a failure partway still delivers the purchases from earlier
				// pages together with the error result.
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh");
				try {
					String continueToken = null;
					// The store pages its answer. With two pages, the first call sends a null
					// token, the second sends the first page's continuation token, and the second
					// page's missing token ends the loop.
					do {
						Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
						int response = getResponseCode(owned);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory");
							break;
						}
						ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
						for (int i = 0; i < dataList.size(); i++) {
							// Inventory keys purchases by SKU, so a later entry with the same SKU
							// replaces an earlier one.
							inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
						}
						continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
					} while (!TextUtils.isEmpty(continueToken));
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
				}
				// The posted Runnable can only capture an effectively final value, and result is
				// reassigned above.
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
	{
		consumeAsyncInternal(purchases, null, listener);
	}

	private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// One result per purchase in list order, so results.get(i) belongs to
				// purchases.get(i).
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					int response;
					try {
						// A remote failure is recorded for that purchase alone, and the loop goes
						// on to the next one.
						response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					} catch (RemoteException e) {
						response = IABHELPER_REMOTE_EXCEPTION;
					}
					results.add(new IabResult(response, "Consume " + purchase.getSku()));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run()
					{
						// The public overloads pass exactly one non-null listener; the single form
						// reads entry 0 of its one-element list.
						if (singleListener != null) {
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
						if (multiListener != null) {
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}).start();
	}

	// A missing code means OK, as the store leaves it out on success.
	private static int getResponseCode(Bundle b)
	{
		// A null bundle also counts as OK; the value is read as any Number, so an Integer or a
		// Long both convert.
		Object o = (b == null) ? null : b.get(RESPONSE_CODE);
		return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
}
