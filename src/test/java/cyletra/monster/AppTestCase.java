package cyletra.monster;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: each test starts as a fresh process would, with the store's billing
 * service registered and no native call seen yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	protected PlayStoreStandIn store;

	@Before
	public void freshProcess()
	{
		AppContext.GameRunning = false;
		AppContext.UrlScheme = "";
		Common.isDebugLeaderboard = false;
		ShadowJNIBridge.calls.clear();
		ShadowJNIBridge.abilityEffect = false;
		store = GameHost.registerStore();
	}

	protected AppActivity launch()
	{
		return GameHost.launch(GameHost.launcherIntent());
	}

	/** Calls a JNIBridge entry from a game thread of its own and waits for its answer. */
	protected static <T> T game(Callable<T> call) throws Exception
	{
		return GameHost.fromGame(call);
	}

	protected static void game(final Runnable call) throws Exception
	{
		GameHost.fromGame(new Callable<Void>() {
			@Override
			public Void call()
			{
				call.run();
				return null;
			}
		});
	}

	/** The native calls seen so far, once the GL thread has run what was posted to it. */
	protected static java.util.List<String> nativeCalls(AppActivity activity) throws InterruptedException
	{
		GameHost.drainGLThread(activity);
		return ShadowJNIBridge.calls;
	}

	/** The label of the ad placeholder dialog showing now, or null. */
	protected static String shownAd()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
		return (content.getChildAt(0) instanceof TextView) ? ((TextView) content.getChildAt(0)).getText().toString() : null;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) throws Exception
	{
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	protected static Intent viewIntent(String url)
	{
		return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
	}
}
