/*
 * Stand-in for the Play Store's billing service, registered by the start and the tests as the
 * service that Android binds. It answers unpaid: billing is supported and nothing is owned. Its
 * purchase screen is an intent for the host to answer with a result; only a test's own call to
 * addOwnedPurchase makes a purchase owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayStoreStandIn extends IInAppBillingService.Stub
{
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final ArrayList<String> mOwnedData = new ArrayList<String>();
	private final ArrayList<String> mOwnedSignatures = new ArrayList<String>();

	public PlayStoreStandIn(Context context)
	{
		mContext = context;
	}

	public synchronized void addOwnedPurchase(String purchaseData, String signature)
	{
		mOwnedData.add(purchaseData);
		mOwnedSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent screen = new Intent(ACTION_PURCHASE_SCREEN);
		screen.setPackage("com.android.vending");
		screen.putExtra("ITEM_ID", sku);
		screen.putExtra("DEVELOPER_PAYLOAD", developerPayload);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwnedData));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mOwnedSignatures));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (int i = 0; i < mOwnedData.size(); i++) {
			try {
				if (new JSONObject(mOwnedData.get(i)).optString("purchaseToken").equals(purchaseToken)) {
					mOwnedData.remove(i);
					mOwnedSignatures.remove(i);
					return RESULT_OK;
				}
			} catch (JSONException e) {
				// not a purchase this store can read
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
