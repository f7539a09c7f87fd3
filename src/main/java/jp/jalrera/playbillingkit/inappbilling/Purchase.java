/*
 * Parses the store's purchase JSON once in the constructor and keeps the raw string and signature
 * unchanged beside the parsed fields. Malformed JSON throws JSONException, while missing keys give
 * empty strings.
 */
package jp.jalrera.playbillingkit.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store signed it: the original JSON and its signature.
 */
public class Purchase
{
	private String mSku;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// Takes "token" if present, else "purchaseToken", else an empty string.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
