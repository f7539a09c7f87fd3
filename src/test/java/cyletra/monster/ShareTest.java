/*
 * Drives Twitter and Facebook sharing the way the game does: a JNIBridge call makes AppActivity
 * start a share screen for result, the test builds that screen with Robolectric, works its editor
 * dialog or its handed-off intent, then feeds the screen's result back to AppActivity and reads
 * the native calls that follow. Twitter runs against a local TwitterApiStandIn, whose posts list
 * records what was tweeted. Facebook is simulated by registering a package-manager activity that
 * accepts the send. The started field links a show call to the later result call, so result must
 * follow the show that opened the screen it answers. Much of the work finishes later on the main
 * looper, so the checks poll through await.
 */
package cyletra.monster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import cyletra.monster.jni.JNIBridge;
import jp.jalrera.sharekit.ShareKitConst;
import jp.jalrera.sharekit.facebook.ShareFacebookActivity;
import jp.jalrera.sharekit.twitter.ShareTwitterActivity;
import standin.TwitterApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing on Twitter and on Facebook.
 */
public class ShareTest extends AppTestCase
{
	/** One stand-in per JVM: twitter4j keeps the URLs it first read in static state. */
	private static TwitterApiStandIn twitterApi;

	private AppActivity app;
	/** The intent AppActivity started the share screen with. */
	private Intent started;

	@Before
	public void startTwitterApi() throws Exception
	{
		if (twitterApi == null) {
			twitterApi = new TwitterApiStandIn();
			twitterApi.pointTwitter4j();
		}
		// Without this, posts left over from earlier tests would break the checks that expect
		// exactly one post.
		twitterApi.posts.clear();
		app = launch();
	}

	@Test
	public void tweetWithStoredTokenPostsTextAndAssetImageAndTellsNative() throws Exception
	{
		String[] token = twitterApi.issueAccessToken();
		// The token's two parts are stored as if an earlier sign-in had saved them, so the editor
		// opens without the browser step.
		signedIn(token[0], token[1]);

		// The ANDROID_ASSETS/ prefix names an app asset. The test expects that asset to be copied
		// to share_temp.png in the cache directory, which is checked below.
		ActivityController<ShareTwitterActivity> share = showTwitter("Stage 12 cleared!", "ANDROID_ASSETS/share.png", true);
		AlertDialog editor = editor();
		assertEquals("Stage 12 cleared!", text(editor).getText().toString());
		// The count is the text length plus a fixed 23 for the attached image. "Stage 12 cleared!"
		// has 17 characters, giving 40/140.
		assertEquals((17 + 23) + "/140", count(editor).getText().toString());
		assertNotNull(((ImageView) editor.findViewById(R.id.imageView)).getDrawable());
		assertTrue(new File(app.getCacheDir(), "share_temp.png").exists());

		press(editor, AlertDialog.BUTTON_POSITIVE);
		// The screen finishes only after the post completes, so the test polls here rather than
		// checking at once.
		await(() -> share.get().isFinishing());

		assertEquals(1, twitterApi.posts.size());
		assertEquals("Stage 12 cleared!", twitterApi.posts.get(0).text);
		assertTrue(twitterApi.posts.get(0).withMedia);
		assertEquals(Arrays.asList("shareResult true true true"), result(share.get()));
	}

	@Test
	public void signInThroughBrowserStoresTokenThenTweetsVineTextWithoutImage() throws Exception
	{
		// Text holding the vine URL is expected to be tweeted without the image, even though
		// image() supplies a file (withMedia is checked false below).
		String text = "Watch " + app.getString(R.string.vine_url) + "v/1";
		ActivityController<ShareTwitterActivity> share = showTwitter(text, image(), false);

		Intent browser = browser(share.get());
		// Redirects are turned off so the test can read the callback address that a browser would
		// follow.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String location = page.getHeaderField("Location");
		assertTrue(location, location.startsWith("cyletramonstertw://twitter_callback?"));
		// The screen is stopped while the browser is in front. It then gets the callback as a new
		// intent and comes back to the front, as Android delivers it.
		share.pause().stop();
		share.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
		share.restart().start().resume();

		AlertDialog editor = editor();
		assertTrue(app.getSharedPreferences("Twitter_setting", Activity.MODE_PRIVATE).getBoolean("status", false));

		press(editor, AlertDialog.BUTTON_POSITIVE);
		await(() -> share.get().isFinishing());

		assertEquals(1, twitterApi.posts.size());
		assertEquals(text, twitterApi.posts.get(0).text);
		assertFalse(twitterApi.posts.get(0).withMedia);
		assertEquals(Arrays.asList("shareResult true false true"), result(share.get()));
	}

	@Test
	public void cancelFailedPostRefusedSignInOrBrowserLeftTellNativeFalse() throws Exception
	{
		String[] token = twitterApi.issueAccessToken();
		signedIn(token[0], token[1]);
		// A missing asset leaves no image, so the count is only the 3 characters of abc, with no
		// 23 added.
		ActivityController<ShareTwitterActivity> share = showTwitter("abc", "ANDROID_ASSETS/missing.png", true);
		AlertDialog editor = editor();
		assertEquals("3/140", count(editor).getText().toString());
		press(editor, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(share.get().isFinishing());
		assertEquals(Arrays.asList("shareResult false true true"), result(share.get()));

		signedIn("unknown", "secret");
		share = showTwitter("abc", "", false);
		press(editor(), AlertDialog.BUTTON_POSITIVE);
		ShareTwitterActivity failed = share.get();
		await(() -> failed.isFinishing());
		assertTrue(twitterApi.posts.isEmpty());
		assertEquals(Arrays.asList("shareResult false false true"), result(failed));

		// Clearing the stored token forces the browser sign-in.
		app.getSharedPreferences("Twitter_setting", Activity.MODE_PRIVATE).edit().clear().commit();
		share = showTwitter("abc", "", true);
		ShareTwitterActivity left = share.get();
		browser(left);
		// Coming back without a callback intent counts as leaving the browser, and the screen
		// finishes at once with false.
		share.pause().stop().restart().start().resume();
		assertTrue(left.isFinishing());
		assertEquals(Arrays.asList("shareResult false true true"), result(left));

		share = showTwitter("abc", "", false);
		ShareTwitterActivity refused = share.get();
		browser(refused);
		share.pause().stop();
		share.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyletramonstertw://twitter_callback?oauth_verifier=expired")));
		share.restart().start().resume();
		await(() -> refused.isFinishing());
		assertEquals(Arrays.asList("shareResult false false true"), result(refused));
	}

	@Test
	public void countTakesUrlsAndImageAtFixedLengthsAndBlocksOver140() throws Exception
	{
		// Any stored token will do, because this test only reads the editor and never posts.
		signedIn("t", "s");
		showTwitter("a http://x.jp/long/path/1", image(), false);
		AlertDialog editor = editor();
		// "a " counts 2, the http URL a fixed 22 whatever its length, and the image 23, for a
		// total of 47.
		assertEquals((2 + 22 + 23) + "/140", count(editor).getText().toString());
		assertEquals(Color.WHITE, count(editor).getCurrentTextColor());
		assertTrue(editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

		// An https URL counts 23: 94 letters plus 1 space plus 23 for the URL plus 23 for the
		// image gives 141, one over the limit.
		String url = " https://y.jp/long/path/2";
		char[] many = new char[94];
		Arrays.fill(many, 'a');
		text(editor).setText(new String(many) + url);
		assertEquals("141/140", count(editor).getText().toString());
		assertEquals(Color.RED, count(editor).getCurrentTextColor());
		assertFalse(editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

		// With one letter fewer the total is exactly 140, which is still allowed, so only counts
		// above 140 block posting.
		text(editor).setText(new String(many, 0, 93) + url);
		assertEquals("140/140", count(editor).getText().toString());
		assertEquals(Color.WHITE, count(editor).getCurrentTextColor());
		assertTrue(editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void facebookShareHandsTextAndStoreLinkToFacebookAndTellsNative() throws Exception
	{
		// Registers a Facebook activity that accepts a text/plain ACTION_SEND, so the share screen
		// finds a target for the send.
		facebookInstalled();
		ShareFacebookActivity share = showFacebook("Stage 12 cleared!", true);

		IntentForResult handed = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, handed.intent.getAction());
		assertEquals("com.facebook.katana", handed.intent.getPackage());
		// The expected text adds a newline, the store URL and &hl= followed by the default locale,
		// for example en_US.
		assertEquals("Stage 12 cleared!\n" + app.getString(R.string.store_url) + "&hl=" + Locale.getDefault(),
				handed.intent.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(share).receiveResult(handed.intent, Activity.RESULT_OK, null);

		assertTrue(share.isFinishing());
		assertEquals(Arrays.asList("shareResult true true false"), result(share));
	}

	@Test
	public void facebookMissingOrCancelledTellsNativeFalse() throws Exception
	{
		// Without facebookInstalled nothing handles the send, so the screen finishes at once with
		// false.
		ShareFacebookActivity share = showFacebook("abc", true);
		assertTrue(share.isFinishing());
		assertEquals(Arrays.asList("shareResult false true false"), result(share));

		facebookInstalled();
		share = showFacebook("abc", false);
		IntentForResult handed = shadowOf(share).getNextStartedActivityForResult();
		shadowOf(share).receiveResult(handed.intent, Activity.RESULT_CANCELED, null);
		assertTrue(share.isFinishing());
		assertEquals(Arrays.asList("shareResult false false false"), result(share));
	}

	private void signedIn(String token, String secret)
	{
		// The token, secret and status true are the stored sign-in the tests expect the share
		// screen to use. commit writes them before the screen starts.
		app.getSharedPreferences("Twitter_setting", Activity.MODE_PRIVATE).edit().putString("oauth_token", token)
				.putString("oauth_token_secret", secret).putBoolean("status", true).commit();
	}

	private String image() throws Exception
	{
		File file = new File(app.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 4x4 PNG is enough to give the screen a real image file.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}

	private ActivityController<ShareTwitterActivity> showTwitter(String text, String file, boolean isReward) throws Exception
	{
		// The JNI entry is called as the game would call it. The test then checks that AppActivity
		// started the Twitter screen for result with SHARE_TWITTER_ID, and builds that screen
		// through create, start and resume.
		game(() -> JNIBridge.showTwitter(text, file, isReward));
		IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(ShareKitConst.SHARE_TWITTER_ID, next.requestCode);
		started = next.intent;
		return Robolectric.buildActivity(ShareTwitterActivity.class, started).setup();
	}

	private ShareFacebookActivity showFacebook(String text, boolean isReward) throws Exception
	{
		// The image path is empty because the Facebook flow here shares only text.
		game(() -> JNIBridge.showFacebook(text, "", isReward));
		IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(ShareKitConst.SHARE_FACEBOOK_ID, next.requestCode);
		started = next.intent;
		return Robolectric.buildActivity(ShareFacebookActivity.class, started).setup().get();
	}

	private void facebookInstalled() throws Exception
	{
		ComponentName composer = new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(composer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(composer, filter);
	}

	/** Hands the finished share screen's result to AppActivity; the native calls that follow. */
	private List<String> result(Activity share) throws Exception
	{
		// Cleared first, so only the calls caused by this result are returned.
		nativeCalls(app).clear();
		// Passes the intent AppActivity used to start the screen, together with the result code
		// and data the screen set before finishing.
		shadowOf(app).receiveResult(started, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		return nativeCalls(app);
	}

	/** Waits for the share screen to open the sign-in page in the browser; that intent. */
	private static Intent browser(Activity share) throws Exception
	{
		return await(() -> {
			Intent next = shadowOf(share).getNextStartedActivity();
			// Each getNextStartedActivity call consumes one started activity, so any started
			// activity that is not a VIEW is skipped.
			return (next != null && Intent.ACTION_VIEW.equals(next.getAction())) ? next : null;
		});
	}

	private static AlertDialog editor() throws Exception
	{
		return await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only a dialog that is showing counts, so an editor dismissed earlier is never
			// returned.
			return (dialog != null && dialog.isShowing()) ? dialog : null;
		});
	}

	private static EditText text(AlertDialog editor)
	{
		return (EditText) editor.findViewById(R.id.sendtext);
	}

	private static TextView count(AlertDialog editor)
	{
		return (TextView) editor.findViewById(R.id.textCount);
	}

	private static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// A click can post work to the main looper. Idling runs that work before the caller checks
		// anything.
		GameHost.idle();
	}

	/** Idles the main looper until done answers non-null and not false, for up to 10 seconds. */
	private static <T> T await(Callable<T> done) throws Exception
	{
		// Fails the test after 10 seconds instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		T value;
		// A Boolean false keeps the wait going, so isFinishing checks can be passed in as the done
		// condition.
		while ((value = done.call()) == null || Boolean.FALSE.equals(value)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameHost.idle();
			// The short sleep lets work on other threads progress between polls.
			Thread.sleep(10);
		}
		return value;
	}
}
