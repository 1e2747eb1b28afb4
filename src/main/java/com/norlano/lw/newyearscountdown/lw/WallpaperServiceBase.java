package com.norlano.lw.newyearscountdown.lw;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engines draw with OpenGL ES 2 through a GLSurfaceView that lives on
 * the engine's own surface.
 */
public abstract class WallpaperServiceBase extends WallpaperService {

	public class BaseEngine extends Engine {
		private EngineSurfaceView surfaceView;

		public BaseEngine() {
			surfaceView = new EngineSurfaceView(WallpaperServiceBase.this);
			// The client version has to be chosen before setRenderer.
			surfaceView.setEGLContextClientVersion(2);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Taps and scrolls reach onTouchEvent only once asked for.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			// Through the engine's own onPause/onResume, so subclasses follow visibility too.
			if (visible) {
				onResume();
			} else {
				onPause();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			surfaceView.onDestroy();
		}

		public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
			surfaceView.setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
		}

		/**
		 * Starts the GL thread, which waits until the engine's surface exists.
		 */
		public void setRenderer(GLSurfaceView.Renderer renderer) {
			surfaceView.setRenderer(renderer);
		}

		public void setRenderMode(int renderMode) {
			surfaceView.setRenderMode(renderMode);
		}

		public void requestRender() {
			surfaceView.requestRender();
		}

		public void onPause() {
			surfaceView.onPause();
		}

		public void onResume() {
			surfaceView.onResume();
		}

		/**
		 * Never attached to a window: its holder is the engine's, so the view registers itself
		 * as that holder's callback and receives the surface created, changed and destroyed
		 * calls the engine gets.
		 */
		class EngineSurfaceView extends GLSurfaceView {
			EngineSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			/**
			 * Ends the GL thread, as detaching from a window would.
			 */
			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}
	}
}
