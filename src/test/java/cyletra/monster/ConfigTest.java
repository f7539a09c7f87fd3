/*
 * Robolectric tests where values come either from the tracking page's script or from JNIBridge
 * calls on a game thread; the checks read preferences, started intents, dialogs and shadowed
 * views. page() copies the page's script: it calls named methods of the "android" JavaScript
 * interface on the gaweb view with string arguments from its own thread, then idles the main
 * looper so the app's follow-up work has run.
 */
package cyletra.monster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cyletra.monster.jni.JNIBridge;
import cyletra.monster.widget.GAWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote config, review, info badge, back key, web page dialog, mail, enquete, vibrate and device
 * facts.
 */
public class ConfigTest extends AppTestCase
{
	/** The page's script handing values to the "android" bridge, from a thread of its own. */
	private static void page(AppActivity activity, final String... calls) throws Exception
	{
		GAWebView web = field(activity, "gaweb");
		final Object bridge = shadowOf(web).getJavascriptInterface("android");
		game(() -> {
			try {
				// calls holds method-name, argument pairs; each method is found by name with one
				// String parameter, so a wrong name fails the test through AssertionError.
				for (int i = 0; i < calls.length; i += 2) {
					bridge.getClass().getMethod(calls[i], String.class).invoke(bridge, calls[i + 1]);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Idles after the game thread returns so work the bridge posted to the main thread has run
		// before assertions.
		GameHost.idle();
	}

	private static SharedPreferences prefs(AppActivity activity)
	{
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Test
	public void pageValuesLandUnderTheirKeysAndSteerTheirReaders() throws Exception
	{
		AppActivity activity = launch();
		// Before any page values, review is enabled and the fairy percent is 40.
		assertTrue(game(JNIBridge::enableReview));
		assertEquals(40, (int) game(JNIBridge::getFairyVideoPercent));

		// Page method names differ from the stored keys; launchAdPercent, for instance, lands
		// under key_launch_ad_per. The three frequencies are checked on the next launch's
		// AdManager.
		page(activity, "enableReview", "0", "launchAdPercent", "0,100", "tabInstFrequency", "3",
				"launchInstFrequency", "4", "bossInstFrequency", "5", "enableNajimaseAd", "1",
				"fairyVideoPercent", "55", "enableFAN", "0");

		SharedPreferences pref = prefs(activity);
		assertEquals("0,100", pref.getString(activity.getString(R.string.key_launch_ad_per), null));
		assertEquals("1", pref.getString(activity.getString(R.string.key_najimase_ad_enable), null));
		assertEquals("0", pref.getString(activity.getString(R.string.key_enable_fan), null));
		assertFalse(game(JNIBridge::enableReview));
		assertEquals(55, (int) game(JNIBridge::getFairyVideoPercent));
		AppActivity next = launch();
		assertEquals(3, (int) field(next.getAdManager(), "tabAdCount"));
		assertEquals(4, (int) field(next.getAdManager(), "launchAdCount"));
		assertEquals(5, (int) field(next.getAdManager(), "bossInstAdCount"));
	}

	@Test
	public void pageAsksForEachValueOnlyWhenItLoaded() throws Exception
	{
		AppActivity activity = launch();
		WebView web = field(activity, "gaweb");
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = activity.getString(R.string.ga_tracking_url);

		client.onPageStarted(web, url, null);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. A load that reported an error is not queried, so
		// the last loaded URL stays the page; the next onPageStarted begins afresh, and a clean
		// load then asks the page for infoVersion through a javascript: URL.
		client.onReceivedError(web, -2, "host lookup", url);
		client.onPageFinished(web, url);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		assertEquals("javascript:android.infoVersion(infoVersion())", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void newerInfoVersionTellsNativeAndShowsBadgeUntilUpdated() throws Exception
	{
		AppActivity activity = launch();
		assertFalse(JNIBridge.visibleInfoBadge());

		// With nothing saved, version 3 notifies native and shows the badge; updateInfoVersion
		// saves 3 and hides it. The same version again notifies nothing, and a non-numeric value
		// leaves the badge off.
		page(activity, "infoVersion", "3");
		assertTrue(nativeCalls(activity).contains("notifyInfoUpdate"));
		assertTrue(JNIBridge.visibleInfoBadge());

		game(JNIBridge::updateInfoVersion);
		assertEquals(3, prefs(activity).getInt(activity.getString(R.string.key_saved_info_version), 0));
		assertFalse(JNIBridge.visibleInfoBadge());

		ShadowJNIBridge.calls.clear();
		page(activity, "infoVersion", "3");
		assertFalse(nativeCalls(activity).contains("notifyInfoUpdate"));
		page(activity, "infoVersion", "soon");
		assertFalse(JNIBridge.visibleInfoBadge());
	}

	@Test
	public void reviewEnqueteAndMailOpenTheirScreens() throws Exception
	{
		AppActivity activity = launch();

		game(JNIBridge::showReview);
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals(activity.getString(R.string.store_url), review.getDataString());

		game(JNIBridge::showEnquete);
		Intent enquete = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.enquete_url), enquete.getDataString());
		// Opening the enquete also saves this build's version name and code, "1.0" and 1, as the
		// answered version.
		assertEquals("1.0", prefs(activity).getString(activity.getString(R.string.key_enquete_answer_version_name), null));
		assertEquals(1, prefs(activity).getInt(activity.getString(R.string.key_enquete_answer_version_code), 0));

		game(() -> JNIBridge.showMailer("support@example.com", "Help", "Body text"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body text", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webViewDialogShowsThePage() throws Exception
	{
		AppActivity activity = launch();
		game(() -> JNIBridge.showWebViewDialog("News", "http://localhost/news.html"));

		Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("")).getDialog();
		assertTrue(dialog.isShowing());
		// The WebView fills the fragment dialog's content view and has loaded the URL passed from
		// native.
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost/news.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void backKeyAsksWithRectangleAdBeforeFinishing() throws Exception
	{
		AppActivity activity = launch();
		game(JNIBridge::androidBack);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.finish_dialog_title), shadowOf(dialog).getTitle().toString());
		AdView rectangle = field(activity.getAdManager(), "admobRectangle");
		// The AdMob rectangle lives inside the finish dialog's window; a second back while the
		// dialog is open adds no new dialog.
		assertSame(dialog.getWindow().getDecorView(), rectangle.getRootView());

		game(JNIBridge::androidBack);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// Destroyed with the dialog open: the next launch's back key asks again.
		GameHost.quit();
		activity = launch();
		game(JNIBridge::androidBack);
		assertTrue(dialog != ShadowAlertDialog.getLatestAlertDialog());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());

		// The negative button keeps the game running; the next back builds a new dialog, whose
		// positive button finishes the activity and clears AppContext.GameRunning.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GameHost.idle();
		assertFalse(activity.isFinishing());

		game(JNIBridge::androidBack);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(second != dialog && second.isShowing());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertTrue(activity.isFinishing());
		assertFalse(AppContext.GameRunning);
	}

	@Test
	public void vibrateAndDeviceFacts() throws Exception
	{
		AppActivity activity = launch();
		game(JNIBridge::vibrate);
		Vibrator vibrator = (Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
		// vibrate runs for 300 ms.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());

		assertEquals(Build.VERSION.RELEASE, JNIBridge.getOSVersionString());
		assertEquals(Build.BRAND + "/" + Build.MODEL, JNIBridge.getDeviceString());
		assertEquals("1.0", JNIBridge.getAppVersion());
		// getLocalize gives the bare language code, "en" under the default test locale.
		assertEquals("en", JNIBridge.getLocalize());
		// Banner height is 50 dp in pixels; at density 2.0 that is 100.
		assertEquals(50f * activity.getResources().getDisplayMetrics().density, JNIBridge.getBannerHeight(), 0.01f);
		assertEquals(activity.getCacheDir().getAbsolutePath(), JNIBridge.getTempPath());
		assertEquals(activity.getString(R.string.vine_url), JNIBridge.getVineURL());
	}
}
