package com.norlano.lw.newyearscountdown.lw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.norlano.lw.newyearscountdown.Settings;
import com.norlano.lw.newyearscountdown.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its host: the two screens through their real lifecycle, with a
 * screenshot of each under target/, then the wallpaper engine with this thread playing the GL
 * thread's part. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		screenshot(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), "welcome");
		screenshot(Robolectric.buildActivity(Settings.class).setup().get(), "settings");

		WS service = Robolectric.setupService(WS.class);
		WS.WallpaperEngine engine = (WS.WallpaperEngine) service.onCreateEngine();
		step("WS engine created; preferences file now holds: "
				+ service.getSharedPreferences(service.getPackageName(), 0).getAll());
		WS.Renderer renderer = engine.renderer;
		step("renderer: viewport " + renderer.viewport.getWidth() + "x" + renderer.viewport.getHeight()
				+ ", " + renderer.colorKeys.length + " colour keys, screen diagonal " + renderer.screenDiagonal);
		try {
			renderer.onSurfaceCreated(null, null);
			step("onSurfaceCreated: scene " + renderer.scene + " built and resumed");
			renderer.onSurfaceChanged(null, 1080, 1920);
			step("onSurfaceChanged: viewport " + renderer.viewport.getWidth() + "x" + renderer.viewport.getHeight());
			for (int i = 0; i < 3; i++) {
				// Robolectric's clock stands still unless moved: a frame's worth passes before each.
				ShadowSystemClock.advanceBy(Duration.ofMillis(20));
				renderer.onDrawFrame(null);
				step("onDrawFrame " + (i + 1));
			}
		} catch (RuntimeException e) {
			// DESIGN.md: the shaders are hidden resources; the scene stops where it first loads one.
			step("scene stopped: " + e + (renderer.scene == null ? ""
					: " (scene " + renderer.scene.getClass().getSimpleName() + " created)"));
		}
		engine.onDestroy();
		step("engine destroyed");
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		step(activity.getClass().getSimpleName() + " resumed; screenshot " + file);
	}

	private static void step(String text) {
		System.out.println("[start] " + text);
	}
}
