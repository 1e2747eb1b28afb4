/*
 * Runs a game inside an Activity: it builds a full-screen GLSurfaceView, acts as that view's
 * Renderer, and passes state between the UI thread and the GL thread under a lock. onPause records
 * Paused or Finished, and the next onDrawFrame turns that into scene.pause (plus finish) and sets
 * Idle. onSurfaceCreated builds the scene with createScene when needed, marks it Running and
 * resumes it. From then on each frame updates and draws the scene with the elapsed seconds.
 */
package com.norlano.scene.android;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.norlano.scene.AssetSource;
import com.norlano.scene.GameHost;
import com.norlano.scene.Scene;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GameActivity extends Activity implements GLSurfaceView.Renderer, GameHost
{
	public enum GameState
	{
		Initialized,
		Running,
		Paused,
		Finished,
		Idle;
	}
	
	GLSurfaceView surfaceView;
    Viewport viewport;
	AssetSource assetSource;
	Scene scene;
	GameState state;
	/**
	 * Guards state, which onPause writes on the UI thread and the GL callbacks read and write.
	 */
	Object lock = new Object();
	
	// time keepers
	long lastFrameNanos;
	
	/**
	 * Read in onCreate to request an OpenGL ES 2 context, and in onSurfaceCreated to force a new
	 * scene on every surface creation.
	 */
	boolean useGles2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(getLocalClassName(), "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		surfaceView = new GLSurfaceView(this);  
		
		if(useGles2)
			surfaceView.setEGLContextClientVersion(2);
		// 8 bits per RGBA channel, with no depth or stencil buffer.
		surfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
		surfaceView.setRenderer(this);
		setContentView(surfaceView);		

		// The Viewport reads its size from the live view, so it follows layout changes.
		viewport=new Viewport(this.surfaceView);
		assetSource=new AssetStore(getAssets());
	}

	@Override   
	public void onDrawFrame(GL10 gl)
	{
		// State is copied under the lock and the copy is acted on, so the UI thread is not blocked
		// while the scene updates and draws.
		GameState savedState=GameState.Idle;
		synchronized (lock)
		{
			savedState=state;
		}
		
		if (savedState == GameState.Running)
		{
			// Nanoseconds to seconds, e.g. 16,666,667 ns gives about 0.0167 s.
			final float deltaTime = (System.nanoTime() - lastFrameNanos) / 1000000000.0f;
			lastFrameNanos = System.nanoTime();
			scene.update(deltaTime);
			scene.draw(deltaTime, 0);
		}

		if (savedState == GameState.Paused)
		{
			// Both transitions end in Idle, so pause and finish run once; an Idle frame does
			// nothing.
			scene.pause();
			synchronized (lock)
			{
				state = GameState.Idle;
			}
		}
		if (savedState == GameState.Finished)
		{
			scene.pause();
			scene.finish();
			synchronized (lock)
			{
				state = GameState.Idle;
			}
		}
	}
	
	@Override
	public void onPause()
	{
		Log.d(getLocalClassName(), "onPause");
		synchronized (lock)
		{
			// isFinishing separates leaving for good (Finished) from a temporary pause.
			state = this.isFinishing() ?  GameState.Finished : GameState.Paused;
		}
		surfaceView.onPause();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		Log.d(getLocalClassName(), "onResume");
		super.onResume();
		surfaceView.onResume();
	}
	
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.d(getLocalClassName(), "onSurfaceChanged");
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.d(getLocalClassName(), "onSurfaceCreated");
		viewport.setGl(gl);
		synchronized (lock)
		{
			// Without GLES2, an existing scene is reused across surface recreation; with GLES2 a
			// new one is always built.
			if(state==GameState.Initialized || scene == null || useGles2)
			{
				scene=createScene();
			}
			state = GameState.Running;
			scene.resume();
			Log.d(getLocalClassName(), "onSurfaceCreated resume");
			// Restarting the clock keeps the first frame's delta from including time spent paused.
			lastFrameNanos = System.nanoTime();
		}
	}
}
