/*
 * Tests AppActivity's PlayBillingSupporter against PlayStoreStandIn. A JNIBridge purchase opens
 * the store's screen, and a paid result reaches native only when its signature verifies. Verified
 * purchases are consumed, and a recovery pass on start or resume reports and consumes what the
 * store still holds. Where verification must pass, a supporter built with the test's RSA public
 * key replaces or joins the app's one. FlakyStore fails one query or consume on demand, and
 * until() idles the main looper so billing answers arrive before the assertions.
 */
package cyletra.monster;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cyletra.monster.jni.JNIBridge;
import jp.jalrera.playbillingkit.PlayBillingSupporter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Purchases: the store's screen, the signature check, consuming, and the recovery pass on
 * start and resume. Paid purchases are signed with the test's own key, as a real build's b64 would
 * verify them.
 */
public class PurchaseTest extends AppTestCase
{
	private static KeyPair keys;

	@Test
	public void purchaseOpensStoreScreenAndCancelledOrUnverifiedReachesNoNative() throws Exception
	{
		AppActivity activity = launch();
		ready(field(activity, "mPlayBillingSupporter"));

		ShadowActivity.IntentSenderRequest request = buy(activity, 2);
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		assertEquals(PlayStoreStandIn.ACTION_PURCHASE_SCREEN, screen.getAction());
		assertEquals(sku(activity, 2), screen.getStringExtra("ITEM_ID"));
		assertEquals("2", screen.getStringExtra("DEVELOPER_PAYLOAD"));
		// A cancelled screen ends this purchase, so the next buy() can open a new request.
		activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);

		// The placeholder b64 is no key: a paid result signed by the store still fails the check.
		request = buy(activity, 0);
		String data = purchase(activity, 0, "0");
		store.addOwnedPurchase(data, sign(data));
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK, paid(data, sign(data)));

		assertEquals(Collections.emptyList(), nativeCalls(activity));
	}

	@Test
	public void verifiedPurchaseTellsNativeIndexAndSkuAndIsConsumed() throws Exception
	{
		AppActivity activity = launch();
		PlayBillingSupporter app = field(activity, "mPlayBillingSupporter");
		// Swaps in a supporter built with the test key through reflection, reusing the app's
		// recover listener.
		PlayBillingSupporter billing = new PlayBillingSupporter(activity, publicKey(), skus(activity),
				AppTestCase.<PlayBillingSupporter.PurchaseRecoverListener>field(app, "mPurchaseRecoverListener"));
		Field f = AppActivity.class.getDeclaredField("mPlayBillingSupporter");
		f.setAccessible(true);
		f.set(activity, billing);
		ready(billing);

		ShadowActivity.IntentSenderRequest request = buy(activity, 1);
		// The payload is read back from the screen intent and put in the purchase data, so the
		// result carries the payload this request sent.
		String payload = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent()
				.getStringExtra("DEVELOPER_PAYLOAD");
		String data = purchase(activity, 1, payload);
		store.addOwnedPurchase(data, sign(data));
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK, paid(data, sign(data)));

		assertEquals(asList("notifyPurchase 1 " + sku(activity, 1)), nativeCalls(activity));
		// Consuming finishes asynchronously, so the test idles until the store lists no owned
		// purchase.
		until(() -> owned(store).isEmpty());
	}

	@Test
	public void startPassRecoversOnlyVerifiedInProcessPurchasesAndConsumesAllOwned() throws Exception
	{
		AppActivity activity = launch();
		PlayBillingSupporter app = field(activity, "mPlayBillingSupporter");
		ready(app);
		// Stored values before the pass: indexes 0 and 1 hold 1, index 2 holds 2; after the pass,
		// index 0 reads 2.
		prefs(activity).edit().putInt(sku(activity, 0), 1).putInt(sku(activity, 1), 1).putInt(sku(activity, 2), 2).apply();
		String good = purchase(activity, 0, "0");
		store.addOwnedPurchase(good, sign(good));
		// Index 1 carries the signature of index 0's data, so its check fails.
		store.addOwnedPurchase(purchase(activity, 1, "1"), sign(good));
		String complete = purchase(activity, 2, "2");
		store.addOwnedPurchase(complete, sign(complete));

		// Building a second supporter runs the pass; nothing else is called on it before the wait.
		new PlayBillingSupporter(activity, publicKey(), skus(activity),
				AppTestCase.<PlayBillingSupporter.PurchaseRecoverListener>field(app, "mPurchaseRecoverListener"));

		until(() -> owned(store).isEmpty());
		// Only index 0 is reported, since index 1 fails verification and index 2 is stored as 2;
		// yet all three are consumed, as the emptied store shows.
		assertEquals(asList("notifyPurchase 0 " + sku(activity, 0)), nativeCalls(activity));
		assertEquals(2, prefs(activity).getInt(sku(activity, 0), 0));
	}

	@Test
	public void failedQueryOrConsumeIsRetriedOnResume() throws Exception
	{
		FlakyStore flaky = new FlakyStore(RuntimeEnvironment.getApplication());
		// The flaky store is bound before the activity is built, so the app's supporter talks to
		// it from setup on.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), flaky);
		flaky.failQuery = true;
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity activity = controller.get();
		PlayBillingSupporter billing = field(activity, "mPlayBillingSupporter");
		// Waits until the one failed query has been served, no async work runs, and the retry flag
		// is set in the prefs.
		until(() -> !flaky.failQuery && !(Boolean) field(billing, "isAsyncInProcess") && retry(activity));

		// Its signature cannot verify, yet the item still leaves the store in the end.
		flaky.addOwnedPurchase(purchase(activity, 0, "0"), "unchecked");
		flaky.failConsume = true;
		controller.pause().resume();
		until(() -> !flaky.failConsume && !(Boolean) field(billing, "isAsyncInProcess"));
		assertTrue(retry(activity));
		// The failed consume leaves the item owned and the retry flag set.
		assertEquals(1, owned(flaky).size());

		controller.pause().resume();
		until(() -> owned(flaky).isEmpty() && !(Boolean) field(billing, "isAsyncInProcess"));
		// The next resume consumes the item and clears the flag.
		assertFalse(retry(activity));
	}

	/** Fails the next inventory query or consume with the store's error 6 when told to. */
	private static class FlakyStore extends PlayStoreStandIn
	{
		/**
		 * Volatile because the test thread sets the flags and the store's methods clear them on
		 * whichever thread calls them.
		 */
		volatile boolean failQuery;
		volatile boolean failConsume;

		FlakyStore(Context context)
		{
			super(context);
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token)
		{
			// Each flag fails one call only: it is cleared before the error is returned.
			if (failQuery)
			{
				failQuery = false;
				Bundle error = new Bundle();
				error.putInt("RESPONSE_CODE", 6);
				return error;
			}
			return super.getPurchases(apiVersion, packageName, type, token);
		}

		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			if (failConsume)
			{
				failConsume = false;
				return 6;
			}
			return super.consumePurchase(apiVersion, packageName, purchaseToken);
		}
	}

	private static ShadowActivity.IntentSenderRequest buy(AppActivity activity, final int index) throws Exception
	{
		// Compared by identity with the earlier request, so a request left from a previous buy()
		// cannot pass as new.
		ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
		game(() -> JNIBridge.purchase(index));
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertTrue("no purchase screen", request != null && request != before);
		return request;
	}

	private static void ready(final PlayBillingSupporter billing) throws Exception
	{
		until(() -> (Boolean) field(billing, "isIabSetupSuccess") && !(Boolean) field(billing, "isAsyncInProcess"));
	}

	/** Idles the main looper until done holds, as the billing threads answer there. */
	private static void until(Callable<Boolean> done) throws Exception
	{
		// Gives up after 10 seconds with a "timed out" failure; the condition is checked right
		// after each idle, before any sleep.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			GameHost.idle();
			if (done.call())
			{
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static List<String> owned(PlayStoreStandIn s)
	{
		// On a FlakyStore this goes through the override, so it is only called once failQuery has
		// been cleared.
		return s.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	private static SharedPreferences prefs(Activity activity)
	{
		return activity.getSharedPreferences("PlayBillingSupporterID", Context.MODE_PRIVATE);
	}

	private static boolean retry(Activity activity)
	{
		return prefs(activity).getBoolean("retry_consume_items", false);
	}

	private static String[] skus(Activity activity)
	{
		return activity.getResources().getStringArray(R.array.product_ids);
	}

	private static String sku(Activity activity, int index)
	{
		return skus(activity)[index];
	}

	private static String purchase(Activity activity, int index, String payload)
	{
		// Index 1 with payload "1" gives sku 1 as productId, "1" as developerPayload and "token-1"
		// as purchaseToken.
		return "{\"productId\":\"" + sku(activity, index) + "\",\"developerPayload\":\"" + payload
				+ "\",\"purchaseToken\":\"token-" + index + "\"}";
	}

	private static Intent paid(String data, String signature)
	{
		// A result with RESPONSE_CODE 0 plus the data and its signature, in the form the store
		// returns for a paid purchase.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private static KeyPair keys() throws Exception
	{
		// One 2048-bit RSA pair is made lazily and kept in a static field, so every test in the
		// class signs and verifies with the same key.
		if (keys == null)
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		}
		return keys;
	}

	private static String publicKey() throws Exception
	{
		// The public key in its X.509 encoding, Base64 encoded, as passed to the supporter.
		return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
	}

	private static String sign(String data) throws Exception
	{
		// SHA1withRSA over the UTF-8 bytes, Base64 encoded; the supporter built with publicKey()
		// accepts it, as the verified tests show.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys().getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}
}
