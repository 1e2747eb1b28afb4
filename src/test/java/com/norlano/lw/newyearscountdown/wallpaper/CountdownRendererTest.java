/*
 * Runs a CountdownRenderer on a 720x1280 viewport the way the wallpaper does: resume(), a loading
 * frame and a building frame, then pairs of update and draw of 0.1 s each. GLES20 does nothing
 * under Robolectric, so results are read from private fields of the scene's parts. get() reads
 * them by searching the class and its superclasses, and count() gives the size of their lists.
 * Setters are called before start() or between frames and checked after the next frames.
 * CapabilityGLES20 replaces the GL shadow in one test to record which capabilities are on.
 */
package com.norlano.lw.newyearscountdown.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.newyearscountdown.crypto.CipherParams;
import com.norlano.lw.newyearscountdown.fireworks.BokehParticles;
import com.norlano.lw.newyearscountdown.fireworks.FireworkEffect;
import com.norlano.lw.newyearscountdown.fireworks.FireworkEmitter;
import com.norlano.lw.newyearscountdown.fireworks.FireworkSystem;
import com.norlano.lw.newyearscountdown.graphics.RawResourceLoader;
import com.norlano.lw.newyearscountdown.graphics.Sequencer;
import com.norlano.lw.newyearscountdown.graphics.StateAnimator;
import com.norlano.scene.android.AssetStore;
import com.norlano.scene.android.Viewport;
import com.norlano.scene.model.points.ParticlePoint;
import com.norlano.texture.TextureLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The countdown scene under Robolectric, where GLES20 does nothing, asserted through the state of
 * the parts it joins.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownRendererTest {
	Context context = RuntimeEnvironment.getApplication();
	Viewport viewport = new Viewport(720, 1280);
	CountdownRenderer scene;

	@Before
	public void setUp() {
		// DESIGN.md: the shaders are hidden; in the app the scene stops at the hidden key. This
		// CipherParams holds no secret: it only lets the empty placeholder shaders load.
		RawResourceLoader.cipherKeys = new CipherParams(new byte[0], "", "");
		scene = new CountdownRenderer(viewport, new AssetStore(context.getAssets()), context);
	}

	@After
	public void tearDown() {
		RawResourceLoader.cipherKeys = null;
	}

	/** resume(), then the loading frame and the frame that builds. */
	void start() {
		scene.resume();
		scene.draw(0, 0);
		scene.draw(0, 0);
	}

	/** Frames of 0.1 s, each an update and a draw as WS runs them. */
	void frames(float seconds) {
		// Math.round turns a seconds value into whole 0.1 s frames, e.g. 0.5 gives 5 and 2.5 gives
		// 25; a value under 0.05 gives none.
		for (int i = 0; i < Math.round(seconds * 10); i++) {
			scene.update(0.1f);
			scene.draw(0.1f, 0);
		}
	}

	@Test
	public void buildsOnResumeDrawsEachFrameAndRebuildsOnANewContext() throws Exception {
		scene.setTargetYear(2030);
		scene.resume();
		scene.draw(0, 0);
		assertFalse("the loading sprite shows first", scene.ready);
		scene.draw(0, 0);
		assertTrue(scene.ready);
		assertEquals("a setter before resume is applied", CountdownRenderer.yearPoints(2030).size(), get(scene.sparks, "pointsPerGroup"));

		frames(1);
		assertEquals(1f, (float) get(scene.digits, "time"), 1e-4f);
		// pause() leaves update and draw callable but freezes the scene: the digits' time stays at
		// 1 s through the next ten frames.
		scene.pause();
		frames(1);
		assertEquals("paused, nothing advances", 1f, (float) get(scene.digits, "time"), 1e-4f);

		Object digits = scene.digits;
		// A second start() acts as a new GL context: resume builds fresh parts, so digits is a new
		// object whose time restarts and reaches 0.5 after five frames.
		start();
		assertNotSame("a new GL context rebuilds the parts", digits, scene.digits);
		frames(0.5f);
		assertEquals(0.5f, (float) get(scene.digits, "time"), 1e-4f);
	}

	@Test
	public void digitsCountDownToTheStoredDate() throws Exception {
		Calendar target = Calendar.getInstance();
		target.add(Calendar.DATE, 10);
		// Sets midnight of the day ten days ahead in local time. Milliseconds are left as they
		// were, and the division by 1000 below drops them.
		target.set(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DATE), 0, 0, 0);
		scene.setTargetDate(target.get(Calendar.MONTH), target.get(Calendar.DATE));
		scene.setDaylightSaving(false);
		start();
		frames(0.1f);
		long left = (target.getTimeInMillis() - System.currentTimeMillis()) / 1000;
		assertEquals("days, hours, minutes and seconds", left, secondsShown(), 2);

		scene.setShowTime(false);
		frames(0.1f);
		int[] digits = (int[]) get(scene.digits, "digitValues");
		String days = "";
		for (int i = 0; i < (int) get(scene.digits, "digitCount"); i++) {
			days += digits[i];
		}
		// Days are rounded up: 9 days 23 hours left gives left / 86400 = 9, shown as 10.
		assertEquals("days only, rounded up", String.valueOf(left / 86400 + 1), days);
		assertTrue((boolean) get(scene.labels, "hidden"));
	}

	@Test
	public void daylightSavingIsCountedOrNot() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			boolean summer = TimeZone.getDefault().inDaylightTime(new java.util.Date());
			// A target on the other side of daylight saving is an hour closer or farther.
			scene.setTargetDate(summer ? Calendar.JANUARY : Calendar.JULY, 15);
			scene.setDaylightSaving(false);
			start();
			frames(0.1f);
			long ignored = secondsShown();
			scene.setDaylightSaving(true);
			frames(0.1f);
			// Counting daylight saving moves the total by one hour, down 3600 s from summer and up
			// 3600 s from winter, within 2 s.
			assertEquals((summer ? -1 : 1) * 3600, secondsShown() - ignored, 2);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Decodes the digit row: the last six digits are hours, minutes and seconds as pairs, and all
	 * digits before them are the days. E.g. count 8 and digits 1,2,0,5,3,0,0,7 give 12 days
	 * 05:30:07, which is 12*86400 + 5*3600 + 30*60 + 7 = 1056607 s.
	 */
	long secondsShown() throws Exception {
		int[] digits = (int[]) get(scene.digits, "digitValues");
		int count = (int) get(scene.digits, "digitCount");
		long days = 0;
		for (int i = 0; i < count - 6; i++) {
			days = days * 10 + digits[i];
		}
		int[] t = new int[3];
		for (int i = 0; i < 3; i++) {
			t[i] = digits[count - 6 + 2 * i] * 10 + digits[count - 5 + 2 * i];
		}
		return days * 86400 + t[0] * 3600 + t[1] * 60 + t[2];
	}

	@Test
	public void yearPointsFollowTheTargetYearAndShape() throws Exception {
		scene.setTargetYear(2025);
		start();
		// yearPoints is static, so the expected layout comes without a scene; sparks and flares
		// must match its size and point 7's position.
		List<ParticlePoint> expected = CountdownRenderer.yearPoints(2025);
		assertEquals(expected.size(), get(scene.sparks, "pointsPerGroup"));
		assertEquals(expected.size(), get(scene.flares, "visibleCount"));
		@SuppressWarnings("unchecked")
		List<ParticlePoint> points = (List<ParticlePoint>) get(scene.sparks, "points");
		assertEquals(expected.get(7).x, points.get(7).x, 0);
		assertEquals(expected.get(7).y, points.get(7).y, 0);

		scene.setTargetYear(1111);
		frames(0.1f);
		// Changed after the build, the year takes effect on the next frame, and 1111 lays out 24
		// points.
		assertEquals(24, get(scene.sparks, "pointsPerGroup"));
		assertEquals(24, get(scene.flares, "visibleCount"));
		assertTrue("sphere streams wrap around", wraps());
		scene.setShapeByName("radial");
		frames(0.1f);
		assertFalse("radial streams follow the points", wraps());
	}

	boolean wraps() throws Exception {
		return (boolean) get(((List<?>) get(scene.sparks, "activeStreams")).get(0), "wrapAround");
	}

	@Test
	public void fireworksLaunchExplodeAndEnd() throws Exception {
		start();
		frames(0.1f);
		// Pushed far ahead so no second rocket launches while the next six seconds run; the one
		// counted below was launched by the frame just before.
		scene.launchTimer = 1000;
		assertEquals(1, count(scene.rockets, "activeSparks"));
		assertEquals(1, count(scene.rocketTrails, "activeTrails"));
		assertEquals(1, count(scene.explosions, "pendingParticles"));
		assertEquals(1, count(scene.explosionTrails, "pendingParticles"));
		assertEquals(1, count(scene.bursts, "launchingParticles"));

		// Two seconds on, the rocket is spent and its explosion, trails and burst are live; four
		// seconds more and every part has emptied.
		frames(2);
		assertEquals("the rocket is spent", 0, count(scene.rockets, "activeSparks"));
		assertEquals("exploded", 1, count(scene.explosions, "activeParticles"));
		assertEquals("explosion trails", 1, count(scene.explosionTrails, "activeParticles"));
		assertEquals("secondary bursts", 1, count(scene.bursts, "activeParticles"));

		frames(4);
		for (Object[] part : new Object[][] {{scene.rocketTrails, "activeTrails"}, {scene.explosions, "activeParticles"},
				{scene.explosionTrails, "activeParticles"}, {scene.bursts, "activeParticles"}}) {
			assertEquals("over: " + part[0].getClass().getSimpleName(), 0, count(part[0], (String) part[1]));
		}
	}

	@Test
	public void fireworkPartsDrawFromTheirOwnRanges() throws Exception {
		start();
		float[] three = new float[3], four = new float[4], five = new float[5], sixteen = new float[16];
		// Zero-filled arrays give the constructor correctly sized vectors and matrices. Only the
		// ranges matter here: lifetime 1.2 to 1.8 s and spawn size 0.1 to 0.15.
		FireworkEmitter rockets = new FireworkEmitter(context, 0, three, 4, 5, 0.1f, 0.15f, five, three, four, four,
				sixteen, four, 1.2f, 1.8f, 1.5f, new float[] {0, 1, 0}, 20);
		rockets.setListener(scene.explosions);
		rockets.setTrailRenderer(scene.rocketTrails);
		float lifetime = rockets.spawnSpark();
		float size = (float) get(((List<?>) get(rockets, "activeSparks")).get(0), "sizeAtSpawn");
		assertTrue("lifetime " + lifetime, lifetime >= 1.2f && lifetime <= 1.8f);
		assertTrue("size " + size, size >= 0.1f && size <= 0.15f);

		// 201 vertices a burst make 502 sources, which five segments do not split evenly.
		FireworkSystem system = new FireworkSystem(context, 0, 201, 1, 2, 1.2f, 1.8f, five, three, four, four,
				sixteen, four, 0.05f, 0.1f, 0.05f);
		FireworkEffect trails = new FireworkEffect(context, 0, 0, system, 0.2f, 6, 0.4f, 0.7f, 0.05f, 0.2f, four, four,
				sixteen, four, 0.5f, 1.5f, 1, 0.02f, 15);
		// Reading the last entry checks that the segments cover every particle even when the split
		// leaves a remainder.
		int[] starts = (int[]) get(trails, "segmentStarts");
		assertEquals("the end marker closes the last segment", get(trails, "totalParticles"), starts[starts.length - 1]);

		BokehParticles flat = new BokehParticles(context, 0, three, 6, 5, 3.5f, four, four, sixteen, four, 0.6f, 1.5f,
				five, three, BokehParticles.EmitterShape.ELLIPSE, 7, 5, new float[] {0, 0, 1}, 0, 0);
		float[] vertices = (float[]) get(flat, "vertices");
		// Starts at index 2, the first vertex's z, and steps by the stride to each vertex's z.
		for (int i = 2; i < vertices.length; i += (int) get(flat, "stride")) {
			assertEquals("an ellipse with no height is flat", 0, vertices[i], 0);
		}
	}

	@Test
	public void theSequencerStartsTheFirstOrderedTrackWhateverItsListPosition() throws Exception {
		Sequencer sequencer = new Sequencer();
		// ORBIT is added before FRONT, so finding FRONT current shows that the set order, not list
		// position, chooses the first track.
		sequencer.addTrack(CountdownRenderer.Scene.SCENE_ORBIT, 2, false);
		sequencer.addTrack(CountdownRenderer.Scene.SCENE_FRONT, 0, false);
		sequencer.setOrder(new CountdownRenderer.Scene[] {CountdownRenderer.Scene.SCENE_FRONT,
				CountdownRenderer.Scene.SCENE_ORBIT});
		assertEquals(CountdownRenderer.Scene.SCENE_FRONT.ordinal(), get(get(sequencer, "current"), "keyOrdinal"));
	}

	@Test
	public void aMissingCompressedTextureIsAnError() {
		assertThrows(RuntimeException.class, () -> TextureLoader.loadEtc1Texture(context, "missing.pkm"));
	}

	@Test
	public void qualitySetsHowManyFireworksLaunch() throws Exception {
		String[] qualities = {"high", "medium", "low"};
		for (int i = 0; i < 3; i++) {
			// setUp() is called by hand so each quality starts from a fresh scene, since launches
			// add up.
			setUp();
			scene.setQuality(qualities[i]);
			start();
			frames(2);
			// In two seconds high launches 3, medium 2 and low 1, i.e. 3 - i, counting pending and
			// active explosions together.
			assertEquals(qualities[i], 3 - i, count(scene.explosions, "pendingParticles") + count(scene.explosions, "activeParticles"));
		}
	}

	@Test
	public void cameraMovesThroughActiveTracksOrHoldsTheOverlay() throws Exception {
		// One flag per track; with only the even ordinals 0, 2, 4 and 6 on, every visited track
		// must be even.
		scene.setSceneFlags(new boolean[] {true, false, true, false, true, false, true});
		scene.setSceneDuration(3);
		scene.setFadeEnabled(true);
		start();
		Set<Integer> visited = new HashSet<>();
		Set<String> cameras = new HashSet<>();
		float fade = 0;
		// 600 frames are 60 s, long enough for 3 s scenes to move through several tracks and
		// fades.
		for (int i = 0; i < 600; i++) {
			frames(0.1f);
			visited.add((Integer) get(get(scene.sequencer, "current"), "keyOrdinal"));
			cameras.add(java.util.Arrays.toString(scene.camera));
			fade = Math.max(fade, scene.fadeAlpha);
		}
		assertTrue("" + visited, visited.size() >= 2);
		for (int track : visited) {
			assertTrue("track " + track + " is off", track % 2 == 0);
		}
		assertTrue(cameras.size() > 100);
		assertTrue("fades between scenes", fade > 0.5f);

		scene.setFadeEnabled(false);
		fade = 0;
		for (int i = 0; i < 300; i++) {
			frames(0.1f);
			fade = Math.max(fade, scene.fadeAlpha);
		}
		assertEquals(0, fade, 0);

		// With both flags false the camera settles in one frame and then holds for 20 s.
		scene.setAnimated(false, false);
		frames(0.1f);
		float[] held = scene.camera.clone();
		frames(20);
		assertArrayEquals("the overlay holds", held, scene.camera, 0);
	}

	@Test
	public void paletteChangeBlendsIntoEveryPart() throws Exception {
		// true applies palette 13 at once, so the digits are orange after a single frame.
		scene.setPalette(13, true);
		start();
		frames(0.1f);
		assertArrayEquals(color("orange"), (float[]) get(scene.digits, "colorBase1"), 1e-5f);

		// false blends instead: one second in, each channel is within 0.06 of the orange-blue
		// midpoint, and 1.5 s more finishes the blend.
		scene.setPalette(1, false);
		frames(1);
		float[] mid = (float[]) get(scene.digits, "colorBase1");
		float[] orange = color("orange"), blue = color("blue");
		for (int c = 0; c < 3; c++) {
			assertEquals("half way", (orange[c] + blue[c]) / 2, mid[c], 0.06f);
		}
		frames(1.5f);
		// blue_cyan_white: each part takes two of the key's colours as its first two
		String[] names = {"blue", "cyan", "white"};
		Object[][] parts = {{scene.digits, "colorBase1", 0}, {scene.labels, "colorA", 1}, {scene.sparks, "colorBase1", 2},
				{scene.flares, "colorBase1", 3}, {scene.rockets, "colorStart", 4}, {scene.rocketTrails, "colorBase1", 5},
				{scene.explosions, "colorBase1", 6}, {scene.explosionTrails, "colorBase1", 7}, {scene.bursts, "colorBase1", 8},
				{scene.bokeh, "colorBase1", 9}, {scene.message, "colorA", 10}};
		for (Object[] part : parts) {
			// PART_COLORS[i][0] picks which of the key's three colours is part i's first, and
			// names turns it into blue, cyan or white.
			String name = names[CountdownRenderer.PART_COLORS[(int) part[2]][0]];
			assertArrayEquals(part[0].getClass().getSimpleName(), color(name), (float[]) get(part[0], (String) part[1]), 1e-5f);
		}

		int next = scene.randomizePalette();
		assertNotEquals(1, next);
		frames(2.5f);
		String key = context.getResources().getStringArray(com.norlano.lw.newyearscountdown.full.R.array.resources_colors_keys)[next];
		// The key's first colour is its fourth underscore-separated word:
		// key_pref_colors_orange_blue_blue splits to orange at index 3.
		assertArrayEquals(color(key.split("_")[3]), (float[]) get(scene.digits, "colorBase1"), 1e-5f);
	}

	float[] color(String name) {
		return StateAnimator.loadColor(context, context.getResources().getIdentifier(name, "color", context.getPackageName()), 1);
	}

	@Test
	public void messageShowsOnlyInsideTheDateWindow() {
		Calendar target = Calendar.getInstance();
		target.add(Calendar.DATE, 10);
		scene.setTargetDate(target.get(Calendar.MONTH), target.get(Calendar.DATE));
		scene.setDateWindow(true, 5);
		start();
		frames(0.1f);
		assertFalse(scene.messageVisible);
		scene.setDateWindow(true, 15);
		frames(0.1f);
		assertTrue(scene.messageVisible);
		scene.setDateWindow(false, 15);
		frames(0.1f);
		assertFalse(scene.messageVisible);
	}

	/** Robolectric's GLES20 that also keeps which capabilities are on. */
	@Implements(GLES20.class)
	public static class CapabilityGLES20 extends ShadowGLES20 {
		static Set<Integer> enabled = new HashSet<>();

		@Implementation
		protected static void glEnable(int capability) {
			enabled.add(capability);
		}

		@Implementation
		protected static void glDisable(int capability) {
			enabled.remove(capability);
		}
	}

	@Test
	@Config(shadows = CapabilityGLES20.class)
	public void ditherDistanceTiltResetAndViewport() {
		scene.setDitherEnabled(true);
		scene.setAnimated(true, true);
		start();
		assertTrue(CapabilityGLES20.enabled.contains(GLES20.GL_DITHER));
		scene.setDitherEnabled(false);
		frames(0.1f);
		// Turned off by the frame after the setter, having been on since the build.
		assertFalse(CapabilityGLES20.enabled.contains(GLES20.GL_DITHER));
		float[] first = scene.camera.clone();
		float near = length(first);

		// The tilt moves the camera over 1 unit while keeping its distance from the origin within
		// 0.1.
		scene.setOffset(0.3f, -0.2f);
		frames(0.1f);
		assertTrue("the tilt turns the view", Math.abs(length(scene.camera) - near) < 0.1f
				&& distance(first, scene.camera) > 1);
		scene.setAnimated(true, false);
		frames(0.1f);
		// The same offset with the second flag false leaves the camera within 0.1 of where it
		// started.
		assertTrue("no hologram, no turn", distance(first, scene.camera) < 0.1f);

		scene.setDistance(12);
		frames(0.1f);
		assertTrue("a larger screen brings the camera closer", length(scene.camera) < near * 0.95f);

		// Ten seconds of motion, then resetCamera with distance 5 returns within 0.05 of the first
		// position, so 5 matches the starting distance.
		frames(10);
		scene.resetCamera();
		scene.setDistance(5);
		frames(0.1f);
		assertArrayEquals("back to the start", first, scene.camera, 0.05f);

		viewport.setSize(1280, 720);
		scene.requestReset();
		frames(0.1f);
		// The scene shares this viewport, so after the resize and a reset the ratio projection[5]
		// / projection[0], the aspect of a perspective matrix, is 1280 / 720 = 1.778.
		assertEquals(1280f / 720, scene.projection[5] / scene.projection[0], 1e-4f);
	}

	static float length(float[] v) {
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	static float distance(float[] a, float[] b) {
		return length(new float[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]});
	}

	static int count(Object part, String list) throws Exception {
		return ((ArrayList<?>) get(part, list)).size();
	}

	/** A field of a part, through its class and superclasses. */
	static Object get(Object owner, String name) throws Exception {
		// No end condition: a name found nowhere runs past Object, where getSuperclass() returns
		// null and the next step throws a NullPointerException.
		for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
	}
}
