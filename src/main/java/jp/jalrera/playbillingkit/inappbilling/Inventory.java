/*
 * Map from SKU to Purchase, filled by IabHelper's inventory query. addPurchase is package-private,
 * so code outside this package only reads, and a repeated SKU keeps the last purchase added.
 */
package jp.jalrera.playbillingkit.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases that a query found, by SKU.
 */
public class Inventory
{
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}
}
