package cyletra.monster;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hosts' part, for the start and the tests: Android's (the launcher, the store's billing
 * service) and the C++ game's (calling JNIBridge from a thread of its own).
 */
public final class GameHost
{
	private static ActivityController<AppActivity> sShown;

	/** Registers the store stand-in as the billing service that Android binds. */
	public static PlayStoreStandIn registerStore()
	{
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreStandIn store = new PlayStoreStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	/** Sends intent to SplashActivity and follows it into the AppActivity it starts, resumed. */
	public static AppActivity launch(Intent intent)
	{
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).create();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		sShown = Robolectric.buildActivity(AppActivity.class, started).setup();
		AppActivity activity = sShown.get();
		// It finished in onCreate: Android destroys it, never started, once the next one shows.
		splash.destroy();
		idle();
		return activity;
	}

	/** Quits as the player does: the activity launched last finishes and Android destroys it. */
	public static void quit() throws InterruptedException
	{
		drainGLThread(sShown.get());
		sShown.get().finish();
		sShown.pause().stop().destroy();
		idle();
	}

	public static Intent launcherIntent()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		return intent;
	}

	/** Runs call on a game thread, as the C++ game does, while the UI thread keeps running. */
	public static <T> T fromGame(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "game").start();
		while (!task.isDone()) {
			idle();
			Thread.sleep(5);
		}
		idle();
		try {
			return task.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Waits until the GL thread has run what was posted to it so far. */
	public static void drainGLThread(AppActivity activity) throws InterruptedException
	{
		final CountDownLatch latch = new CountDownLatch(1);
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run()
			{
				latch.countDown();
			}
		});
		latch.await(5, TimeUnit.SECONDS);
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
