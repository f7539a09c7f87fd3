/*
 * Stand-in for the Cocos2d-x engine's activity (the C++ game is not here): its content is a
 * focusable GL surface view, and runOnGLThread runs runnables in order on one GL thread of its
 * own.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxActivity extends Activity
{
	private GLSurfaceView mGLSurfaceView;
	private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "GLThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(this);
		mGLSurfaceView = new GLSurfaceView(this);
		mGLSurfaceView.setFocusable(true);
		mGLSurfaceView.setFocusableInTouchMode(true);
		frameLayout.addView(mGLSurfaceView);
		setContentView(frameLayout);
	}

	public GLSurfaceView getGLSurfaceView()
	{
		return mGLSurfaceView;
	}

	public void runOnGLThread(Runnable runnable)
	{
		mGLThread.execute(runnable);
	}
}
