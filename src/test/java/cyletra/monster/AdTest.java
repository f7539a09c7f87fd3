/*
 * Robolectric tests of the ad schedule, driven through JNIBridge entries from a game thread as the
 * native game calls them. Each test walks the lifecycle by hand: create() runs SplashActivity up
 * to AppActivity's onCreate, go() finishes start-up, launch(true) tears down the previous
 * AppActivity first, and back() leaves and returns. Frequencies, counters and network choices are
 * seeded in the default SharedPreferences, and a shown ad is read from the newest dialog's label.
 */
package cyletra.monster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ad_stir.videoreward.AdstirVideoReward;
import com.ad_stir.videoreward.AdstirVideoRewardListener;
import com.revolabinc.goodad.goodADSDK;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts.ADGErrorCode;
import com.socdm.d.adgeneration.ADGListener;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import cyletra.monster.ads.AdManager;
import cyletra.monster.jni.JNIBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch ad, resume ad, banner, tab and boss ads, closing for an ability, the reward video
 * and the fairy percent; ja runs the Japanese networks (ADG, FAN, GoodAd),
 * en AdMob.
 */
public class AdTest extends AppTestCase
{
	private ActivityController<SplashActivity> splash;
	private ActivityController<AppActivity> app;

	/** The launcher's start up to AppActivity's onCreate; go() does the rest, as GameHost.launch. */
	private AppActivity create()
	{
		// The splash, built with the launcher intent, starts AppActivity; that started intent is
		// taken from the application shadow, so AppActivity gets exactly what a real launch would
		// pass.
		splash = Robolectric.buildActivity(SplashActivity.class, GameHost.launcherIntent()).create();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		app = Robolectric.buildActivity(AppActivity.class, started).create();
		return app.get();
	}

	private AppActivity go()
	{
		// Brings the activity to a visible window, destroys the splash as its finish() would in a
		// real run, then idles the main looper so work posted during start-up has run.
		app.start().postCreate(null).resume().visible();
		splash.destroy();
		GameHost.idle();
		return app.get();
	}

	/** again: the last launch's activity is first stopped and destroyed, as when its process goes. */
	private AppActivity launch(boolean again)
	{
		if (again) {
			app.pause().stop().destroy();
		}
		create();
		return go();
	}

	/** The app goes to the background and comes back. */
	private void back()
	{
		// Idles after the stop and again after the resume, so work posted by each step runs in
		// that order, as with a real stay in the background.
		app.pause().stop();
		GameHost.idle();
		app.restart().resume();
		GameHost.idle();
	}

	private static void up() throws Exception
	{
		// Called from a game thread, as the native side reports the foreground; the launch tests
		// see their ad only after this call.
		game(JNIBridge::cocosWillEnterForeground);
	}

	private static String ad()
	{
		String label = shownAd();
		// Keeps only the label's first line; "X\nY" gives "X".
		return label == null ? null : label.split("\n")[0];
	}

	private static void close()
	{
		// Idles after the dismissal so anything it posted has run before the next step.
		ShadowDialog.getLatestDialog().dismiss();
		GameHost.idle();
	}

	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores the key/value strings, and that the first launch ever is past. */
	private static void store(String... kv)
	{
		// kv must hold key-then-value pairs, all stored as strings; with an odd count kv[i + 1] is
		// out of range.
		SharedPreferences.Editor edit = prefs().edit().putBoolean("is_first_start", false);
		for (int i = 0; i < kv.length; i += 2) {
			edit.putString(kv[i], kv[i + 1]);
		}
		edit.commit();
	}

	private static void set(Object owner, String name, Object value) throws Exception
	{
		// Looks only at fields declared on the owner's own class, unlike AppTestCase.field, which
		// also searches superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	private static void idleFor(int seconds)
	{
		// Advances the main looper's clock, running delayed tasks that fall due without waiting in
		// real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	@Config(qualifiers = "ja")
	public void launchAdFromSecondLaunchOnceLoadingViewGoes() throws Exception
	{
		// With nothing stored, the first launch shows no launch ad but leaves launch_ad_counter at
		// 1. The next launch shows the ADG FAN launch ad only after up(), not during start-up, and
		// resets the counter to 0.
		launch(false);
		up();
		assertNull(ad());
		assertEquals(1, prefs().getInt("launch_ad_counter", -1));

		launch(true);
		assertNull(ad());
		up();
		assertEquals("ADG placeholder_adg_inst_launch_fan", ad());
		assertEquals(0, prefs().getInt("launch_ad_counter", -1));
	}

	@Test
	public void resumeAdEveryNthReturnFromBackground() throws Exception
	{
		// The test expects no ad on the first return from the background and the AdMob launch-slot
		// ad on the second.
		launch(false);
		up();
		app.pause().resume();
		back();
		assertNull(ad());
		back();
		assertEquals("AdMob placeholder_admob_inst_launch", ad());
	}

	@Test
	@Config(qualifiers = "ja")
	public void bannerShownHiddenAndReloadedByTimer() throws Exception
	{
		AppActivity activity = launch(false);
		FrameLayout banner = field(activity, "banner");
		game(JNIBridge::startBannerAd);
		// Hiding uses INVISIBLE rather than GONE, so the banner view keeps its place in the
		// layout.
		assertEquals(View.VISIBLE, banner.getVisibility());
		game(JNIBridge::hideBannerAd);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		game(JNIBridge::showBannerAd);
		assertEquals(View.VISIBLE, banner.getVisibility());
		ADG adg = (ADG) banner.getChildAt(0);
		assertEquals("ADG placeholder_adg_banner_fan", ((TextView) adg.getChildAt(0)).getText());

		set(activity.getAdManager(), "refreshInterval", 50);
		app.pause().resume();
		GameHost.idle();
		View shown = adg.getChildAt(0);
		for (int i = 0; i < 100 && adg.getChildAt(0) == shown; i++) {
			Thread.sleep(20);
			GameHost.idle();
		}
		assertNotSame(shown, adg.getChildAt(0));
		app.pause();
	}

	@Test
	@Config(qualifiers = "ja")
	public void adgBannerFallsBackToPlainLocationOnceOnFirstFailure() throws Exception
	{
		// Built without go(), so the failure arrives before the banner is attached. The first
		// NO_AD from the FAN banner replaces manager.adg with a plain-location ADG, which go()
		// then puts in the banner; a second failure keeps that same instance.
		AdManager manager = create().getAdManager();
		ADG fan = field(manager, "adg");
		fan.stop();
		ADGListener listener = field(fan, "mListener");
		listener.onFailedToReceiveAd(ADGErrorCode.NO_AD);
		FrameLayout banner = field(go(), "banner");
		ADG plain = field(manager, "adg");
		assertSame(plain, banner.getChildAt(0));
		assertEquals("ADG placeholder_adg_banner", ((TextView) plain.getChildAt(0)).getText());

		listener.onFailedToReceiveAd(ADGErrorCode.NO_AD);
		assertSame(plain, field(manager, "adg"));
	}

	@Test
	public void tabAdEveryNthCall() throws Exception
	{
		// With frequency 3, the first two showTabInstAd calls show nothing and the third shows the
		// ad.
		store("tab_inst_frequency", "3");
		launch(false);
		up();
		game(JNIBridge::showTabInstAd);
		game(JNIBridge::showTabInstAd);
		assertNull(ad());
		game(JNIBridge::showTabInstAd);
		assertEquals("AdMob placeholder_admob_inst_tab", ad());
	}

	@Test
	@Config(qualifiers = "ja")
	public void bossAdEveryNthCall() throws Exception
	{
		// With no stored frequency, the boss ad comes on the second call.
		launch(false);
		up();
		game(JNIBridge::showBossInstAd);
		assertNull(ad());
		game(JNIBridge::showBossInstAd);
		assertEquals("ADG placeholder_adg_inst_boss", ad());
	}

	@Test
	public void countersPersistOrNotAndFrequenciesComeFromPreferences() throws Exception
	{
		// Frequencies are launch 3, boss 3 and tab 2, and the launch and boss counters start at 1.
		// This launch and one boss call bring both counters to 2, which are persisted; one tab
		// call and two returns show nothing. On relaunch both counters reach 3, show their ads and
		// reset to 0.
		store("launch_inst_frequency", "3", "boss_inst_frequency", "3", "tab_inst_frequency", "2");
		prefs().edit().putInt("launch_ad_counter", 1).putInt("boss_inst_ad_counter", 1).commit();
		launch(false);
		up();
		game(JNIBridge::showBossInstAd);
		game(JNIBridge::showTabInstAd);
		back();
		back();
		assertNull(ad());
		assertEquals(2, prefs().getInt("launch_ad_counter", -1));
		assertEquals(2, prefs().getInt("boss_inst_ad_counter", -1));

		launch(true);
		up();
		assertEquals("AdMob placeholder_admob_inst_launch", ad());
		close();
		game(JNIBridge::showBossInstAd);
		assertEquals("AdMob placeholder_admob_inst_boss", ad());
		close();
		assertEquals(0, prefs().getInt("launch_ad_counter", -1));
		assertEquals(0, prefs().getInt("boss_inst_ad_counter", -1));
		// The tab counter is not persisted: one call before the relaunch plus this one would reach
		// 2 and show an ad if it were.
		game(JNIBridge::showTabInstAd);
		back();
		assertNull(ad());
	}

	@Test
	@Config(qualifiers = "ja")
	public void abilityHoldsBackTabLaunchAndResumeAdsButNotBoss() throws Exception
	{
		// Every frequency is 1, so each call would show an ad; with abilityEffect set, launch, tab
		// and resume ads are held back and only the boss ad appears.
		store("launch_inst_frequency", "1", "tab_inst_frequency", "1", "boss_inst_frequency", "1");
		ShadowJNIBridge.abilityEffect = true;
		launch(false);
		up();
		assertNull(ad());
		game(JNIBridge::showTabInstAd);
		assertNull(ad());
		back();
		assertNull(ad());
		game(JNIBridge::showBossInstAd);
		assertEquals("ADG placeholder_adg_inst_boss", ad());
	}

	@Test
	@Config(qualifiers = "ja")
	public void launchAdPerPicksAdgOrGoodAd() throws Exception
	{
		// launch_ad_per reads as ADG share, then GoodAd share: "100,0" picks ADG and "0,100" picks
		// GoodAd. FAN is off, so the plain ADG slot is used. The value changes between returns and
		// the next pick follows it, so it is read at show time; a lone "1" still picks ADG.
		store("launch_inst_frequency", "1", "enable_fan", "0", "launch_ad_per", "100,0");
		launch(false);
		up();
		assertEquals("ADG placeholder_adg_inst_launch", ad());
		store("launch_ad_per", "0,100");
		back();
		assertEquals("GoodAd", ad());
		close();
		store("launch_ad_per", "1");
		back();
		assertEquals("ADG placeholder_adg_inst_launch", ad());
	}

	@Test
	@Config(qualifiers = "ja")
	public void fanWithoutAdFallsBackToLaunchAndResumeAd() throws Exception
	{
		store("launch_inst_frequency", "1", "launch_ad_per", "100,0");
		// The real FAN listener is wrapped so each received ad is reported as NO_AD; both the
		// launch ad and the later resume ad then fall back to the plain ADG launch interstitial.
		ADGInterstitial fan = field(launch(false).getAdManager(), "adgInst_launch_fan");
		final ADGInterstitialListener real = field(fan, "mListener");
		set(fan, "mListener", new ADGInterstitialListener() {
			@Override
			public void onReceiveAd()
			{
				real.onFailedToReceiveAd(ADGErrorCode.NO_AD);
			}

			@Override
			public void onFailedToReceiveAd(ADGErrorCode code)
			{
			}

			@Override
			public void onCloseInterstitial()
			{
			}
		});
		up();
		assertEquals("ADG placeholder_adg_inst_launch", ad());
		back();
		assertEquals("ADG placeholder_adg_inst_launch", ad());
	}

	@Test
	@Config(qualifiers = "ja")
	public void dismissForAbilityClosesOpenInterstitials() throws Exception
	{
		// GoodAd takes the launch ad and FAN is off, so after up() the GoodAd ad and then the ADG
		// tab dialog are both open; dismissInstForAbility closes both.
		store("launch_inst_frequency", "1", "enable_fan", "0", "launch_ad_per", "0,100", "tab_inst_frequency", "1");
		AppActivity activity = launch(false);
		up();
		assertTrue(goodADSDK.isShowing(activity));
		game(JNIBridge::showTabInstAd);
		assertEquals("ADG placeholder_adg_inst_tab", ad());

		game(JNIBridge::dismissInstForAbility);
		assertNull(ad());
		assertFalse(goodADSDK.isShowing(activity));
	}

	@Test
	public void videoAdOnceLoadedAndNetworkUpTellsNative() throws Exception
	{
		// enableVideoAd is false right after launch. After the looper idles 3 s it is still false
		// with no active network and true once the network is back.
		AppActivity activity = launch(false);
		assertFalse(game(JNIBridge::enableVideoAd));
		idleFor(3);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(game(JNIBridge::enableVideoAd));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertTrue(game(JNIBridge::enableVideoAd));

		game(JNIBridge::showVideoAd);
		// Showing the video reports to native, in order, its start, its finish, and endVideoAd
		// with true.
		assertEquals(Arrays.asList("videoAdWillStart", "videoAdDidFinish", "endVideoAd true"), nativeCalls(activity));
	}

	@Test
	public void failedVideoLoadRetriedOrDeferredToResume() throws Exception
	{
		AppActivity activity = launch(false);
		idleFor(3);
		AdstirVideoReward reward = field(activity.getVideoAdManager(), "adstirVideoReward");
		AdstirVideoRewardListener listener = field(reward, "mListener");
		set(reward, "mLoaded", false);
		listener.onFailed(1);
		// A failure while running is retried on a timer, so within 10 s of looper time the video
		// can show again.
		idleFor(10);
		assertTrue(game(JNIBridge::enableVideoAd));

		set(reward, "mLoaded", false);
		app.pause();
		// A failure while paused is not retried: after 60 s canShow is still false, and the load
		// is redone on resume.
		listener.onFailed(1);
		idleFor(60);
		assertFalse(reward.canShow());
		app.resume();
		GameHost.idle();
		assertTrue(game(JNIBridge::enableVideoAd));
	}

	@Test
	public void fairyVideoPercentStoredOr40() throws Exception
	{
		launch(false);
		// With no fairy_video_per stored the percent is 40; a stored string such as "25" is parsed
		// and returned.
		assertEquals(40, (int) game(JNIBridge::getFairyVideoPercent));
		store("fairy_video_per", "25");
		assertEquals(25, (int) game(JNIBridge::getFairyVideoPercent));
	}
}
