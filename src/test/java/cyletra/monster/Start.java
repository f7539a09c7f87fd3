package cyletra.monster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cyletra.monster.jni.JNIBridge;

/**
 * The start (README): launches the app under Robolectric as Android does, then brings the game
 * up as the C++ side does once it runs, and saves a screenshot of what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		GameHost.registerStore();
		AppActivity activity = GameHost.launch(GameHost.launcherIntent());
		GameHost.fromGame(() -> {
			JNIBridge.cocosWillEnterForeground();
			return null;
		});

		System.out.println("Showing: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}
}
