package com.norlano.lw.newyearscountdown.lw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.norlano.lw.newyearscountdown.crypto.CipherParams;
import com.norlano.lw.newyearscountdown.graphics.RawResourceLoader;
import com.norlano.math.Quaternion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The wallpaper engine as the system drives it: this thread plays the system's calls and, where
 * said, the GL thread's (surface created and changed, frames).
 */
@RunWith(RobolectricTestRunner.class)
public class WSTest {

	WS service;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// DESIGN.md: the shaders hide behind a key this code does not hold, and building that key
		// stops the scene. The test fills the cipher with a stand-in that holds no secret, so each
		// (empty) shader line is kept as it is.
		RawResourceLoader.cipherKeys = new CipherParams(new byte[0], "", "");
		service = Robolectric.setupService(WS.class);
		prefs = service.getSharedPreferences(service.getPackageName(), Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		RawResourceLoader.cipherKeys = null;
	}

	/** The system makes the engine and creates it; a plain view's holder stands in for its own. */
	WS.WallpaperEngine engine() {
		WS.WallpaperEngine engine = (WS.WallpaperEngine) service.onCreateEngine();
		engine.onCreate(new SurfaceView(service).getHolder());
		return engine;
	}

	/** The GL thread's start: surface created and sized, the loading frame, the building frame. */
	static WS.Renderer started(WS.WallpaperEngine engine) throws Exception {
		engine.renderer.onSurfaceCreated(null, null);
		engine.renderer.onSurfaceChanged(null, 1080, 1920);
		frame(engine.renderer, 50);
		frame(engine.renderer, 50);
		return engine.renderer;
	}

	/**
	 * One frame on a GL thread, gapMillis after the last. The clock is Robolectric's, so while the
	 * frame sleeps off its interval this thread moves the clock on, a millisecond at a time.
	 * Returns the milliseconds from the end of the last frame to the end of this one.
	 */
	static long frame(WS.Renderer renderer, long gapMillis) throws Exception {
		long start = SystemClock.elapsedRealtime();
		ShadowSystemClock.advanceBy(Duration.ofMillis(gapMillis));
		Throwable[] failure = new Throwable[1];
		Thread gl = new Thread(() -> {
			try {
				renderer.onDrawFrame(null);
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		gl.start();
		while (gl.isAlive()) {
			if (gl.getState() == Thread.State.TIMED_WAITING) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			}
			gl.join(1);
		}
		if (failure[0] != null) throw new AssertionError(failure[0]);
		return SystemClock.elapsedRealtime() - start;
	}

	static Object field(Object scene, String name) {
		return ReflectionHelpers.getField(scene, name);
	}

	void set(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) editor.putInt(key, (Integer) value);
		else editor.putString(key, (String) value);
		editor.commit();
	}

	static void touch(WS.WallpaperEngine engine, long time, int action, float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	@Test
	public void newInstallGetsTheDefaultsInThePackagesFile() {
		engine();

		assertEquals(30000, prefs.getInt("pref_version", -1));
		assertTrue(prefs.getBoolean("pref_previewislaunched", false));
		assertTrue(prefs.getBoolean("key_pref_enable_fade", false));
		assertTrue(prefs.getBoolean("key_pref_enable_countdown", false));
		assertTrue(prefs.getBoolean("key_pref_countdown_message", false));
		assertEquals("2019", prefs.getString("key_pref_yearnumber", null));
		assertEquals("30", prefs.getString("pref_key_days_showing_message", null));
		// the free build's scenes and colours
		assertFalse(prefs.getBoolean("key_pref_scene_cyclic_slow_motion_numbers", true));
		assertFalse(prefs.getBoolean("key_pref_scene_fireworks", true));
		assertTrue(prefs.getBoolean("key_pref_colors_orange_red_purple", false));
		assertEquals("key_pref_colors_orange_red_purple", prefs.getString("pref_key_colors", null));
	}

	@Test
	public void anUpdateResetsOnlyTheYearFromTheNamedOldVersions() {
		int[] versions = {10300, 10301, 11000, 11001, 20300, 20301};
		boolean[] reset = {true, false, false, true, true, false};
		for (int i = 0; i < versions.length; i++) {
			prefs.edit().clear().putInt("pref_version", versions[i]).putString("key_pref_yearnumber", "2030").commit();
			engine();
			assertEquals("from " + versions[i], reset[i] ? "2019" : "2030", prefs.getString("key_pref_yearnumber", null));
			assertFalse(prefs.contains("key_pref_enable_fade"));
			assertEquals(30000, prefs.getInt("pref_version", -1));
		}
	}

	@Test
	public void theRendererHasTheTiltSensorTheColourKeysAndTheScreenSize() {
		WS.Renderer renderer = engine().renderer;

		assertEquals(Sensor.TYPE_GYROSCOPE, renderer.motionSensor.getSensorType());
		assertEquals(26, renderer.colorKeys.length);
		assertEquals("key_pref_colors_orange_blue_blue", renderer.colorKeys[13]);
		DisplayMetrics dm = service.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels, renderer.viewport.getWidth());
		assertEquals(dm.heightPixels, renderer.viewport.getHeight());
		assertEquals(Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi), renderer.screenDiagonal, 1e-4);

		// A display that reports an unusable size gets a phone's.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(40);
		renderer = engine().renderer;
		assertEquals(768, renderer.viewport.getWidth());
		assertEquals(1280, renderer.viewport.getHeight());
		assertEquals(5, renderer.screenDiagonal, 0);
	}

	@Test
	public void surfaceCreatedMakesTheSceneWithEveryStoredPreference() {
		WS.WallpaperEngine engine = engine();
		// Stored before the scene exists: they wait for it.
		prefs.edit().putBoolean("key_pref_automaticcamera", false).putBoolean("key_pref_hologram", true)
				.putString("pref_key_sceneswitchtime", "45").putBoolean("key_pref_scene_orbit", false)
				.putString("pref_key_colors", "key_pref_colors_orange_blue_blue").putString("pref_key_2016", "radial")
				.putString("key_pref_yearnumber", "2031").putBoolean("key_pref_enable_countdown", false)
				.putBoolean("key_pref_countdown_show_hours", false).putBoolean("key_pref_countdown_daylight", false)
				.putBoolean("key_pref_countdown_message", false).putString("pref_key_days_showing_message", "7")
				.putInt("pref_key_countdown_month", 5).putInt("pref_key_countdown_day", 20)
				.putString("pref_key_graphicsperformance", "30").putString("pref_key_detaillevel", "low")
				.putBoolean("key_pref_32bitcolor", false).commit();

		engine.renderer.onSurfaceCreated(null, null);

		Object scene = engine.renderer.scene;
		assertEquals(false, field(scene, "automatic"));
		assertEquals(true, field(scene, "hologram"));
		assertEquals(45f, field(scene, "sceneSeconds"));
		assertEquals(true, field(scene, "fadeEnabled"));
		assertEquals("[true, false, false, true, true, false, true]",
				java.util.Arrays.toString((boolean[]) field(scene, "sceneFlags")));
		assertEquals(13, field(scene, "paletteIndex"));
		assertEquals(true, field(scene, "paletteAtOnce"));
		assertEquals("sphere", field(scene, "shapeName"));
		assertEquals(2031, field(scene, "targetYear"));
		assertEquals(false, field(scene, "numbersShown"));
		assertEquals(false, field(scene, "showTime"));
		assertEquals(false, field(scene, "daylight"));
		assertEquals(false, field(scene, "messageEnabled"));
		assertEquals(7, field(scene, "messageDays"));
		assertEquals(5, field(scene, "month"));
		assertEquals(20, field(scene, "day"));
		assertEquals(3.2f, field(scene, "launchInterval"));
		assertEquals(true, field(scene, "dither"));
		assertEquals(1 / 30f, engine.renderer.frameIntervalSeconds, 1e-6);
		assertEquals(33333334, engine.renderer.frameIntervalNanos, 10);
		assertFalse(engine.renderer.interactive);
		assertFalse(engine.renderer.randomColors);
		// A later surface keeps the scene.
		engine.renderer.onSurfaceCreated(null, null);
		assertSame(scene, engine.renderer.scene);

		// The full build takes its shape and colour behaviour from the preferences too.
		engine = engine();
		engine.isLiteVersion = false;
		prefs.edit().putBoolean("key_pref_color_interactive", false).putBoolean("key_pref_color_random", true)
				.putString("pref_key_color_random_time", "2").commit();
		engine.renderer.onSurfaceCreated(null, null);
		assertEquals("radial", field(engine.renderer.scene, "shapeName"));
		assertFalse(engine.renderer.interactive);
		assertTrue(engine.renderer.randomColors);
		assertEquals(120, engine.renderer.colorInterval, 0);
		assertEquals(120, engine.renderer.colorTimer, 0);
	}

	@Test
	public void surfaceChangedResizesTheViewportAndResetsTheScene() throws Exception {
		WS.Renderer renderer = started(engine());
		frame(renderer, 50);
		assertFalse((boolean) field(renderer.scene, "resetRequested"));

		renderer.onSurfaceChanged(null, 1920, 1080);

		assertEquals(1920, renderer.viewport.getWidth());
		assertEquals(1080, renderer.viewport.getHeight());
		assertTrue((boolean) field(renderer.scene, "resetRequested"));
		frame(renderer, 50);
		assertFalse((boolean) field(renderer.scene, "resetRequested"));
	}

	@Test
	public void eachFrameStepsTheSceneAtTheStoredPace() throws Exception {
		prefs.edit().putString("pref_key_graphicsperformance", "30").commit();
		WS.Renderer renderer = started(engine());
		// After the build the scene launches its first rocket on the next step and then waits
		// its launch interval (0.8 s, high quality) less the steps since.
		float interval = 0.8f;

		// A frame 5 ms after the last steps by the whole 1/30 s and sleeps off the rest of it.
		long took = frame(renderer, 5);
		assertEquals(interval - 1 / 30f, (float) field(renderer.scene, "launchTimer"), 1e-5);
		assertTrue("took " + took, took >= 31 && took <= 34);

		// A frame late by half a second steps by 0.1 s at most, and does not wait.
		took = frame(renderer, 500);
		assertEquals(interval - 1 / 30f - 0.1f, (float) field(renderer.scene, "launchTimer"), 1e-5);
		assertEquals(500, took);
	}

	@Test
	public void aChangedPreferenceReachesTheScene() throws Exception {
		WS.WallpaperEngine engine = engine();
		engine.isLiteVersion = false;
		WS.Renderer renderer = started(engine);
		Object scene = renderer.scene;

		set("key_pref_automaticcamera", false);
		assertEquals(false, field(scene, "automatic"));
		set("key_pref_hologram", true);
		assertEquals(true, field(scene, "hologram"));
		set("pref_key_sceneswitchtime", "12");
		assertEquals(12f, field(scene, "sceneSeconds"));
		set("key_pref_scene_side", false);
		assertFalse(((boolean[]) field(scene, "sceneFlags"))[4]);
		set("key_pref_enable_fade", false);
		assertEquals(false, field(scene, "fadeEnabled"));
		set("pref_key_colors", "key_pref_colors_red_white_blue");
		assertEquals(19, field(scene, "paletteIndex"));
		assertEquals(false, field(scene, "paletteAtOnce"));
		set("key_pref_color_interactive", false);
		assertFalse(renderer.interactive);
		set("key_pref_color_random", true);
		assertTrue(renderer.randomColors);
		set("pref_key_color_random_time", "5");
		assertEquals(300, renderer.colorInterval, 0);
		assertEquals(0, renderer.colorTimer, 0);
		set("pref_key_2016", "sprinkle");
		assertEquals("sprinkle", field(scene, "shapeName"));
		set("key_pref_yearnumber", "2040");
		assertEquals(2040, field(scene, "targetYear"));
		set("key_pref_enable_countdown", false);
		assertEquals(false, field(scene, "numbersShown"));
		set("key_pref_countdown_show_hours", false);
		assertEquals(false, field(scene, "showTime"));
		set("key_pref_countdown_daylight", false);
		assertEquals(false, field(scene, "daylight"));
		set("key_pref_countdown_message", false);
		assertEquals(false, field(scene, "messageEnabled"));
		set("pref_key_days_showing_message", "3");
		assertEquals(3, field(scene, "messageDays"));
		set("pref_key_countdown_month", 6);
		set("pref_key_countdown_day", 4);
		assertEquals(6, field(scene, "month"));
		assertEquals(4, field(scene, "day"));
		set("pref_key_graphicsperformance", "20");
		assertEquals(0.05f, renderer.frameIntervalSeconds, 1e-6);
		set("pref_key_detaillevel", "medium");
		assertEquals(1.6f, field(scene, "launchInterval"));

		// The free build keeps its forced colour and shape.
		engine.isLiteVersion = true;
		set("pref_key_2016", "radial");
		set("pref_key_colors", "key_pref_colors_orange_blue_blue");
		assertEquals("sprinkle", field(scene, "shapeName"));
		assertEquals(19, field(scene, "paletteIndex"));
	}

	@Test
	public void aDoubleTapInTheFullBuildCyclesTheColourScheme() throws Exception {
		WS.WallpaperEngine engine = engine();
		engine.isLiteVersion = false; // as the full build's package sets it
		WS.Renderer renderer = started(engine);
		String before = prefs.getString("pref_key_colors", null);

		doubleTap(engine, 0);

		int index = (int) field(renderer.scene, "paletteIndex");
		assertNotEquals(before, prefs.getString("pref_key_colors", null));
		assertEquals(renderer.colorKeys[index], prefs.getString("pref_key_colors", null));
		assertTrue(prefs.getBoolean(renderer.colorKeys[index], false));
		assertFalse(prefs.getBoolean(before, true));
		assertEquals(false, field(renderer.scene, "paletteAtOnce"));

		// Not while interactive colours are off, nor in the free build.
		String cycled = prefs.getString("pref_key_colors", null);
		set("key_pref_color_interactive", false);
		doubleTap(engine, 1000);
		engine.isLiteVersion = true;
		renderer.interactive = true;
		doubleTap(engine, 2000);
		assertEquals(cycled, prefs.getString("pref_key_colors", null));
	}

	static void doubleTap(WS.WallpaperEngine engine, long time) {
		touch(engine, time, MotionEvent.ACTION_DOWN, 100, 100);
		touch(engine, time + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(engine, time + 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(engine, time + 200, MotionEvent.ACTION_UP, 100, 100);
	}

	@Test
	public void randomColoursCycleOnTheirTimer() throws Exception {
		WS.WallpaperEngine engine = engine();
		engine.isLiteVersion = false; // as the full build's package sets it
		WS.Renderer renderer = started(engine);
		String before = prefs.getString("pref_key_colors", null);
		set("key_pref_color_random", true);
		set("pref_key_color_random_time", "1");

		frame(renderer, 50);
		// The GL thread's commit reaches the listener through the main thread.
		shadowOf(Looper.getMainLooper()).idle();

		String cycled = prefs.getString("pref_key_colors", null);
		assertNotEquals(before, cycled);
		assertEquals(renderer.colorKeys[(int) field(renderer.scene, "paletteIndex")], cycled);
		assertEquals(60, renderer.colorTimer, 0);
		frame(renderer, 50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cycled, prefs.getString("pref_key_colors", null));
		assertEquals(59.95f, renderer.colorTimer, 1e-4);
	}

	@Test
	public void aScrollResetsTheCamera() throws Exception {
		WS.WallpaperEngine engine = engine();
		WS.Renderer renderer = started(engine);

		touch(engine, 0, MotionEvent.ACTION_DOWN, 100, 100);
		touch(engine, 20, MotionEvent.ACTION_MOVE, 100, 300);

		assertTrue((boolean) field(renderer.scene, "cameraReset"));
		frame(renderer, 50);
		assertFalse((boolean) field(renderer.scene, "cameraReset"));
	}

	@Test
	public void aRotationBuiltFromItsVectorPartKeepsEachComponent() {
		Quaternion q = new Quaternion(0.6f, 0, 0);
		assertArrayEquals(new float[] {0.6f, 0, 0, -0.8f}, new float[] {q.x, q.y, q.z, q.w}, 1e-6f);
	}

	@Test
	public void gyroscopeEventsTurnTheViewWhileVisible() throws Exception {
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowSensors.addSensor(gyroscope);
		WS.WallpaperEngine engine = engine();
		WS.Renderer renderer = started(engine);

		engine.onVisibilityChanged(true);
		assertTrue(shadowSensors.hasListener(engine, gyroscope));
		// Turning at 1 rad/s about x and 0.5 rad/s about y, an event every 20 ms.
		for (int i = 1; i <= 6; i++) {
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
					.setValues(new float[] {1, 0.5f, 0}).setTimestamp(i * 20000000L).build());
		}
		frame(renderer, 50);

		assertTrue((float) field(renderer.scene, "offsetX") > 0);
		assertTrue((float) field(renderer.scene, "offsetY") < 0);

		// Hidden, the engine stops listening.
		engine.onVisibilityChanged(false);
		assertFalse(shadowSensors.hasListener(engine));
	}

	@Test
	public void destroyReleasesTheSceneAndEndsTheGlThread() throws Exception {
		// A preview closed before its surface came has no scene to release.
		engine().onDestroy();

		WS.WallpaperEngine engine = engine();
		WS.Renderer renderer = started(engine);
		Object scene = renderer.scene;
		Thread glThread = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("GLThread") && thread.isAlive()) glThread = thread;
		}
		assertTrue((boolean) field(scene, "ready"));

		engine.onDestroy();

		assertFalse((boolean) field(scene, "ready"));
		assertNull(engine.renderer);
		assertFalse(glThread.isAlive());
		// No longer listening: a change no longer reaches the scene.
		set("key_pref_yearnumber", "2050");
		assertEquals(2019, field(scene, "targetYear"));
	}
}
