/*
 * Launches the game through SplashActivity and checks what the resulting AppActivity sets up. It
 * also checks what one call from the game thread removes, and how a deep-link URL is kept at
 * launch and handled while the game already runs.
 */
package cyletra.monster;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cyletra.monster.jni.JNIBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch and the game coming up.
 */
public class LaunchTest extends AppTestCase
{
	@Test
	public void launcherOpensAppActivityBehindLoadingViewWithHiddenBanner() throws Exception
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		AppActivity activity = launch();

		// The launch alone sets the running flag, before any call arrives from the game thread.
		assertTrue(AppContext.GameRunning);
		View loading = field(activity, "loadingView");
		assertNotNull(loading.getParent());
		FrameLayout banner = field(activity, "banner");
		// The banner is INVISIBLE rather than GONE and stays attached, so it keeps its place in
		// the layout while hidden.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertNotNull(banner.getParent());
		WebView ga = field(activity, "gaweb");
		assertEquals(activity.getString(R.string.ga_tracking_url), shadowOf(ga).getLastLoadedUrl());
		// A launcher intent carries no URL, so the launch URL reads as the empty string.
		assertEquals("", JNIBridge.getLaunchURL());
	}

	@Test
	public void gameUpFromItsThreadRemovesLoadingView() throws Exception
	{
		AppActivity activity = launch();
		View loading = field(activity, "loadingView");

		game(new Runnable() {
			@Override
			public void run()
			{
				JNIBridge.cocosWillEnterForeground();
			}
		});

		// Both the view's parent and the activity's field are cleared, so the view is detached and
		// no longer held.
		assertNull(loading.getParent());
		assertNull(field(activity, "loadingView"));
	}

	@Test
	public void launchUrlIsKeptAndUrlWhileRunningOpensDataManager() throws Exception
	{
		AppActivity activity = GameHost.launch(viewIntent("cyletramonster://transfer?code=1"));
		assertEquals("cyletramonster://transfer?code=1", JNIBridge.getLaunchURL());

		// The second link arrives through a new SplashActivity while the first AppActivity still
		// runs.
		Robolectric.buildActivity(SplashActivity.class, viewIntent("cyletramonster://transfer?code=2")).setup();

		Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// No new activity starts; instead the running game gets launchDataManager and the launch
		// URL becomes the new one.
		assertNull(second);
		assertTrue(nativeCalls(activity).contains("launchDataManager"));
		assertEquals("cyletramonster://transfer?code=2", JNIBridge.getLaunchURL());
	}
}
