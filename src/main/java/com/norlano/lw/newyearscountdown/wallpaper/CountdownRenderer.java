package com.norlano.lw.newyearscountdown.wallpaper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.norlano.lw.newyearscountdown.fireworks.BokehParticles;
import com.norlano.lw.newyearscountdown.fireworks.DigitFireworkRenderer;
import com.norlano.lw.newyearscountdown.fireworks.FadeOverlay;
import com.norlano.lw.newyearscountdown.fireworks.FireworkEffect;
import com.norlano.lw.newyearscountdown.fireworks.FireworkEmitter;
import com.norlano.lw.newyearscountdown.fireworks.FireworkParticles;
import com.norlano.lw.newyearscountdown.fireworks.FireworkSystem;
import com.norlano.lw.newyearscountdown.fireworks.FlareParticles;
import com.norlano.lw.newyearscountdown.fireworks.LoadingSprite;
import com.norlano.lw.newyearscountdown.fireworks.SparkSystem;
import com.norlano.lw.newyearscountdown.fireworks.SparkSystem.SparkShape;
import com.norlano.lw.newyearscountdown.fireworks.StripRenderer;
import com.norlano.lw.newyearscountdown.fireworks.TrailParticles;
import com.norlano.lw.newyearscountdown.fireworks.TriangleSprite;
import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.graphics.Sequencer;
import com.norlano.lw.newyearscountdown.graphics.StateAnimator;
import com.norlano.scene.AssetSource;
import com.norlano.scene.android.AssetStore;
import com.norlano.scene.android.Viewport;
import com.norlano.scene.model.points.ParticlePoint;
import com.norlano.texture.TextureLoader;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The countdown scene: the time left to the target date as firework digits with their labels, the
 * target year as sparks and flares, fireworks, bokeh and a message, seen through a camera that
 * follows the Sequencer's tracks. Setters only store their value: the GL thread applies it on the
 * next update, and the build that follows resume() applies all of them.
 */
public class CountdownRenderer extends com.norlano.scene.Scene {

	/**
	 * Camera tracks; every value but the last has the preference "key_pref_" + lower-case name. The
	 * last is the Sequencer's overlay, the camera held while the automatic camera is off.
	 */
	public enum Scene {
		SCENE_FRONT,
		SCENE_CYCLIC_SLOW_MOTION_NUMBERS,
		SCENE_ORBIT,
		SCENE_CLOSE_UP,
		SCENE_SIDE,
		SCENE_FIREWORKS,
		SCENE_MANUAL,
	}

	/** Palette columns: one per coloured part. */
	enum Part {
		NUMBERS, LABELS, YEAR, FLARES, ROCKETS, ROCKET_TRAILS, EXPLOSIONS, EXPLOSION_TRAILS, BURSTS, BOKEH, MESSAGE
	}

	/** Which two of the key's three colours each Part takes, as primary and alternate colour. */
	static final int[][] PART_COLORS = {{0, 1}, {0, 1}, {0, 1}, {1, 2}, {0, 2}, {2, 0}, {0, 1}, {1, 2}, {2, 0}, {1, 2}, {0, 1}};

	/** Palette rows, named after the keys of R.array.resources_colors_keys without their prefix. */
	enum Palette {
		ORANGE_RED_PURPLE, BLUE_CYAN_WHITE, BLUE_PURPLE_PINK, CYAN_GREEN_BLUE, PURPLE_BLUE_CYAN, RED_GREEN_BLUE,
		YELLOW_ORANGE_RED, PINK_YELLOW_CYAN, GOLD_ORANGE_WHITE, GREEN_PINK_YELLOW, BLUE_GREEN_YELLOW, WHITE_RED_GREEN,
		PURPLE_YELLOW_GREEN, ORANGE_BLUE_BLUE, GREEN_BLUE_PURPLE, RED_ORANGE_GOLD, CYAN_BLUE_PURPLE, PINK_PURPLE_BLUE,
		YELLOW_GREEN_CYAN, RED_WHITE_BLUE, ORANGE_YELLOW_GREEN, RED_PINK_ORANGE, BLUE_PURPLE_RED, GOLD_PURPLE_CYAN,
		SILVER_BLUE_PINK, WHITE_GOLD_SILVER
	}

	static final String COLORS_PREFIX = "key_pref_colors_";

	/** Seven segments (x0, y0, x1, y1) in a cell one wide and two high: a, b, c, d, e, f, g. */
	static final float[][] SEGMENTS = {{0, 2, 1, 2}, {1, 2, 1, 1}, {1, 1, 1, 0}, {1, 0, 0, 0}, {0, 0, 0, 1}, {0, 1, 0, 2}, {0, 1, 1, 1}};
	/** The segments each digit lights. */
	static final String[] DIGIT_SEGMENTS = {"abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"};
	static final int POINTS_PER_SEGMENT = 3;
	/** The widest year sizes the point pool: four digits that light every segment. */
	static final int WIDEST_YEAR = 8888;
	static final float YEAR_CELL = 0.45f, YEAR_GAP = 0.25f;

	static final float[] YEAR_ORIGIN = {0, 1.3f, 0};
	static final float[] NUMBERS_ORIGIN = {0, -0.2f, 0};
	static final float NUMBERS_SCALE = 0.8f;
	static final float[] MESSAGE_ORIGIN = {0, 3.4f, -1.5f};
	static final float[] ROCKETS_ORIGIN = {0, -3, -3};
	static final float FOV = 45;

	final Context context;
	final AssetSource assets;

	// stored settings
	float scale = 1;
	boolean automatic = true, hologram;
	float sceneSeconds = 30;
	boolean fadeEnabled;
	boolean[] sceneFlags = {true, true, true, true, true, true, true};
	int paletteIndex;
	boolean paletteAtOnce = true;
	String shapeName = "sphere";
	int targetYear = 2016;
	boolean numbersShown = true, showTime = true, daylight = true;
	boolean messageEnabled = true;
	int messageDays = 15;
	int month, day = 1;
	float launchInterval = 0.8f;
	boolean dither;
	float offsetX, offsetY;

	// work for the GL thread
	volatile boolean settingsChanged, pointsChanged, paletteChanged, cameraReset, resetRequested;
	boolean paused, ready, loadingShown;

	final StateAnimator palette;
	final Palette[] rows;
	Sequencer sequencer;

	DigitFireworkRenderer digits;
	StripRenderer labels;
	SparkSystem sparks;
	FlareParticles flares;
	FireworkEmitter rockets;
	FireworkSystem explosions;
	FireworkEffect explosionTrails;
	FireworkParticles bursts;
	TrailParticles rocketTrails;
	BokehParticles bokeh;
	TriangleSprite message;
	FadeOverlay fade;
	LoadingSprite loading;

	int[] buffers = new int[16];
	int[] textures = new int[5];

	float[] projection = new float[16], view = new float[16], viewProjection = new float[16];
	float[] inverse = new float[16], overlay = new float[16], loadingMatrix = new float[16];
	float[] camera = new float[3], extras = new float[0];
	float nearPlaneHeight = 1;
	float launchTimer;
	boolean messageVisible;
	float fadeAlpha;

	public CountdownRenderer(Viewport viewport, AssetSource assets, Context context) {
		super(viewport);
		this.assets = assets;
		this.context = context;

		// One palette row per colour key; the three colour names in the key are colour resources.
		String[] keys = context.getResources().getStringArray(R.array.resources_colors_keys);
		palette = new StateAnimator(Palette.values().length, Part.values().length);
		rows = new Palette[keys.length];
		for (int i = 0; i < keys.length; i++) {
			String name = keys[i].substring(COLORS_PREFIX.length());
			rows[i] = Palette.valueOf(name.toUpperCase());
			String[] names = name.split("_");
			float[][] colors = new float[3][];
			for (int c = 0; c < 3; c++) {
				colors[c] = StateAnimator.loadColor(context,
						context.getResources().getIdentifier(names[c], "color", context.getPackageName()), 1f);
			}
			// White fading in, the three colours, the last fading out.
			float[] overLife = {1, 1, 1, 0, colors[0][0], colors[0][1], colors[0][2], 1,
					colors[1][0], colors[1][1], colors[1][2], 1, colors[2][0], colors[2][1], colors[2][2], 0};
			for (Part part : Part.values()) {
				palette.setCellFull(rows[i], part, colors[PART_COLORS[part.ordinal()][0]],
						colors[PART_COLORS[part.ordinal()][1]], overLife);
			}
		}
	}

	/** The screen diagonal in inches: larger screens bring the camera closer. */
	public void setDistance(float diagonal) {
		scale = 0.75f + 1.25f / diagonal;
	}

	/** Runs the sequencer, or holds the overlay; hologram lets the tilt offsets turn the view. */
	public void setAnimated(boolean automatic, boolean hologram) {
		this.automatic = automatic;
		this.hologram = hologram;
		settingsChanged = true;
	}

	/** Seconds each camera scene lasts. */
	public void setSceneDuration(float seconds) {
		sceneSeconds = seconds;
		settingsChanged = true;
	}

	/** Fades out and in on scene changes. */
	public void setFadeEnabled(boolean fade) {
		fadeEnabled = fade;
	}

	/** Palette row index (of the colour keys): at once when atOnce is true, blended when false. */
	public void setPalette(int index, boolean atOnce) {
		paletteIndex = index;
		paletteAtOnce = atOnce;
		paletteChanged = true;
	}

	/** Blends to another palette row and returns its index. */
	public int randomizePalette() {
		int index = (paletteIndex + 1 + (int) (Math.random() * (rows.length - 1))) % rows.length;
		setPalette(index, false);
		return index;
	}

	/** The year's spark shape: a SparkShape's lower-case name. */
	public void setShapeByName(String name) {
		shapeName = name;
		pointsChanged = true;
	}

	public void setTargetYear(int year) {
		targetYear = year;
		pointsChanged = true;
	}

	/** Shows the countdown. */
	public void setNumbersShown(boolean show) {
		numbersShown = show;
	}

	/** Shows hours, minutes and seconds besides the days. */
	public void setShowTime(boolean show) {
		showTime = show;
		settingsChanged = true;
	}

	/** Takes daylight saving into account. */
	public void setDaylightSaving(boolean daylight) {
		this.daylight = daylight;
		settingsChanged = true;
	}

	/** Shows the message while at most that many days are left. */
	public void setDateWindow(boolean show, int days) {
		messageEnabled = show;
		messageDays = days;
	}

	/** The target date; the month is 0-based, as in Calendar.MONTH. */
	public void setTargetDate(int month, int day) {
		this.month = month;
		this.day = day;
		settingsChanged = true;
	}

	/** "high", "medium" or "low": how often fireworks are launched. */
	public void setQuality(String quality) {
		launchInterval = quality.equals("high") ? 0.8f : quality.equals("medium") ? 1.6f : 3.2f;
	}

	public void setDitherEnabled(boolean on) {
		dither = on;
		settingsChanged = true;
	}

	/** Each camera track active or not, in the order of Scene. */
	public void setSceneFlags(boolean[] flags) {
		for (int i = 0; i < flags.length; i++) {
			sceneFlags[i] = flags[i];
		}
		settingsChanged = true;
	}

	/** Back to the camera's start. */
	public void resetCamera() {
		cameraReset = true;
	}

	/** Tilt angles in radians, turning the view while the hologram camera is on. */
	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
	}

	/** Projection and aspect from the viewport, after a size change. */
	public void requestReset() {
		resetRequested = true;
	}

	/**
	 * Runs on a new GL context: the loading sprite is made at once and the rest of the GL objects
	 * are built on the second frame, while it shows.
	 */
	@Override
	public void resume() {
		paused = false;
		ready = false;
		loadingShown = false;
		resetRequested = true;
		if (sequencer == null) {
			buildCamera();
		}
		GLES20.glGenBuffers(buffers.length, buffers, 0);
		textures[4] = loadTexture("loading.png");
		loading = new LoadingSprite(context, buffers[15]);
		loading.setTexture(textures[4]);
	}

	@Override
	public void pause() {
		paused = true;
	}

	@Override
	public void finish() {
		ready = false;
		GLES20.glDeleteBuffers(buffers.length, buffers, 0);
		GLES20.glDeleteTextures(textures.length, textures, 0);
	}

	/** Advances everything by deltaTime seconds. */
	@Override
	public void update(float deltaTime) {
		if (paused || !ready) {
			return;
		}
		if (settingsChanged) {
			applySettings();
		}
		if (pointsChanged) {
			applyPoints();
		}
		if (paletteChanged) {
			paletteChanged = false;
			if (paletteAtOnce) {
				palette.jumpTo(rows[paletteIndex]);
			} else {
				palette.transitionTo(rows[paletteIndex]);
			}
		}
		if (cameraReset) {
			cameraReset = false;
			sequencer.setRunning(false);
			sequencer.setRunning(automatic);
		}
		if (palette.advance(deltaTime)) {
			applyColors();
		}
		sequencer.advance(deltaTime);

		launchTimer -= deltaTime;
		if (launchTimer <= 0) {
			rockets.spawnSpark();
			launchTimer += launchInterval;
		}
		messageVisible = messageEnabled && daysLeft() <= messageDays;

		bokeh.advance(deltaTime);
		message.advance(deltaTime);
		if (numbersShown) {
			digits.advance(deltaTime);
			labels.advance(deltaTime);
		}
		sparks.advance(deltaTime);
		flares.advance(deltaTime);
		// The rockets advance their trails.
		rockets.advance(deltaTime);
		explosions.advance(deltaTime);
		explosionTrails.advance(deltaTime);
		bursts.advance(deltaTime);
	}

	/** Draws the frame; WS and GameActivity call it right after update. */
	@Override
	public void draw(float deltaTime, float unused) {
		if (resetRequested) {
			applyViewport();
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (!ready) {
			loading.draw(loadingMatrix);
			if (loadingShown) {
				build();
			}
			loadingShown = true;
			return;
		}

		Matrix.setIdentityM(view, 0);
		sequencer.computeTransform(view, extras);
		// The camera's distance: scaling the translation scales the camera's position.
		for (int i = 12; i < 15; i++) {
			view[i] *= scale;
		}
		if (hologram) {
			Matrix.rotateM(view, 0, (float) Math.toDegrees(offsetX), 0, 1, 0);
			Matrix.rotateM(view, 0, (float) Math.toDegrees(offsetY), 1, 0, 0);
		}
		Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
		Matrix.invertM(inverse, 0, view, 0);
		for (int i = 0; i < 3; i++) {
			camera[i] = inverse[12 + i];
		}

		// Additive: the parts are light on a dark sky.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		bokeh.draw(viewProjection);
		if (messageVisible) {
			message.draw(viewProjection);
		}
		if (numbersShown) {
			labels.draw(viewProjection);
			digits.draw(viewProjection);
		}
		sparks.drawSparks(viewProjection, camera);
		flares.draw(viewProjection);
		rockets.draw(viewProjection);
		explosions.draw(viewProjection);
		explosionTrails.draw(viewProjection, camera);
		bursts.draw(viewProjection);

		fadeAlpha = fadeEnabled && sequencer.isBlending() ? sequencer.easedProgress() : 0;
		if (fadeAlpha > 0) {
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			fade.drawFade(overlay, fadeAlpha);
		}
	}

	/** The camera tracks, built once: they outlive GL contexts. */
	void buildCamera() {
		sequencer = new Sequencer();
		// Types: 0 loops, 1 holds for 8 s, 2 plays once, 3 loops fading at its ends; each of the
		// groups {1}, {0,3} and {2} has a member.
		int[] types = {0, 3, 0, 1, 2, 2};
		for (int i = 0; i < types.length; i++) {
			sequencer.addTrack(Scene.values()[i], types[i], false);
		}
		// Shots: time, azimuth in degrees, height, radius, height looked at
		shots(Scene.SCENE_FRONT, 0, 0, 1.2f, 10, 1, 8, 12, 2, 9.5f, 1, 16, 0, 1, 9, 1, 24, -12, 0.6f, 9.5f, 1, 32, 0, 1.2f, 10, 1);
		shots(Scene.SCENE_CYCLIC_SLOW_MOTION_NUMBERS, 0, -35, -0.4f, 5.5f, -0.6f, 10, 0, -0.2f, 4.5f, -0.6f,
				20, 35, -0.4f, 5.5f, -0.6f, 30, 0, -0.2f, 4.5f, -0.6f, 40, -35, -0.4f, 5.5f, -0.6f);
		for (int i = 0; i <= 8; i++) {
			shots(Scene.SCENE_ORBIT, i * 6, i * 45, 2, 10, 1);
		}
		shots(Scene.SCENE_CLOSE_UP, 0, 10, 0.4f, 5, 0.2f, 8, 4, 0.2f, 4.2f, 0.2f);
		shots(Scene.SCENE_SIDE, 0, -70, 0.8f, 8, 1, 10, -40, 1.2f, 9, 1, 20, -15, 1, 10, 1);
		shots(Scene.SCENE_FIREWORKS, 0, -15, -2.5f, 9, 2, 10, 0, -2, 8.5f, 2.2f, 20, 15, -2.5f, 9, 2);
		sequencer.setOverlay(Scene.SCENE_MANUAL, 4, true);
		shots(Scene.SCENE_MANUAL, 0, 0, 1.2f, 10, 1, 3, 0, 1.2f, 10, 1);

		for (int i = 0; i < types.length; i++) {
			sequencer.endKeyframes(Scene.values()[i]);
		}
		sequencer.endOverlayKeyframes();
		// The groups take their members while every track is active.
		sequencer.initGroups();
		sequencer.setOrder(new Scene[] {Scene.SCENE_FRONT, Scene.SCENE_CYCLIC_SLOW_MOTION_NUMBERS, Scene.SCENE_ORBIT,
				Scene.SCENE_CLOSE_UP, Scene.SCENE_SIDE, Scene.SCENE_FIREWORKS});
	}

	/** Adds keys of five values each: time, azimuth, height, radius and the height looked at. */
	void shots(Scene track, float... keys) {
		for (int k = 0; k < keys.length; k += 5) {
			double azimuth = Math.toRadians(keys[k + 1]);
			float radius = keys[k + 3];
			// The camera sits at (x, height, z) and looks at the axis; Sequencer keeps positions
			// as the translation of the world.
			float[] pos = {(float) (radius * Math.sin(azimuth)), keys[k + 2], (float) (-radius * Math.cos(azimuth))};
			float[] rot = {(float) Math.toDegrees(Math.atan2(keys[k + 2] - keys[k + 4], radius)), -keys[k + 1], 0};
			if (track == Scene.SCENE_MANUAL) {
				sequencer.addOverlayKeyframe(pos, rot, null, 0, 0);
			} else {
				sequencer.addKeyframe(track, pos, rot, null, keys[k], 0, 0);
			}
		}
	}

	/** Builds the GL objects and applies every stored setting. */
	void build() {
		textures[0] = loadTexture("particle.png");
		textures[1] = loadTexture("bokeh.png");
		textures[2] = loadTexture("labels.png");
		textures[3] = loadTexture("message.png");
		float[] white = {1, 1, 1, 1};
		float[] overLife = {1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
		float[] colorTimes = {0, 0.2f, 0.7f, 1};
		float[] sizes = {0.6f, 1, 0.8f, 0.4f, 0.2f};
		float[] sizeTimes = {0.2f, 0.6f, 1};

		digits = new DigitFireworkRenderer(context, buffers[0], NUMBERS_ORIGIN, NUMBERS_SCALE, 1, 3,
				white, white, overLife, colorTimes, 0.05f, 0.09f);
		// The labels sit under the digits: same origin, one digit scale wide.
		labels = new StripRenderer(context, buffers[1], buffers[2], NUMBERS_ORIGIN, NUMBERS_SCALE, white);

		ArrayList<ParticlePoint> pool = yearPoints(WIDEST_YEAR);
		sparks = new SparkSystem(context, buffers[3], buffers[4], YEAR_ORIGIN, pool, white, white, overLife, colorTimes);
		for (SparkShape shape : SparkShape.values()) {
			boolean radial = shape == SparkShape.RADIAL || shape == SparkShape.STRECH_RADIAL;
			float[] direction = shape == SparkShape.SPRINKLE ? new float[] {0, 1, 0} : new float[] {0, 0, 1};
			float angle = shape == SparkShape.SPHERE ? 360 : radial ? 25 : 60;
			float length = shape == SparkShape.STRECH_RADIAL ? 0.9f : 0.5f;
			sparks.addGroup(shape.name().toLowerCase(), shape, YEAR_ORIGIN, 1.5f, 40, 0.6f, 0.9f,
					0.2f, length, angle, direction, 0.02f, 0.05f, 1);
		}
		sparks.prepare();
		flares = new FlareParticles(context, buffers[5], YEAR_ORIGIN, pool, white, white, 0.25f);

		explosions = new FireworkSystem(context, buffers[6], 200, 1, 2, 1.2f, 1.8f, sizes, sizeTimes,
				white, white, overLife, colorTimes, 0.05f, 0.1f, 0.05f);
		explosionTrails = new FireworkEffect(context, buffers[7], buffers[8], explosions, 0.2f, 6, 0.4f, 0.7f,
				0.05f, 0.2f, white, white, overLife, colorTimes, 0.5f, 1.5f, 1, 0.02f, 15);
		bursts = new FireworkParticles(context, buffers[9], explosions, 0.3f, 4, 0.3f, 0.8f, 0.6f, 1,
				sizes, sizeTimes, white, white, overLife, colorTimes, 0.03f, 0.06f, 0.02f, 40);
		rocketTrails = new TrailParticles(context, buffers[10], 2, 40, 0.05f, 0.2f, 0.4f, 0.6f,
				sizes, sizeTimes, white, white, overLife, colorTimes, 0.04f, 0.07f, 0.02f, 20);
		// Rocket lifetimes are 1.2 to 1.8 s; their trails (90% of that) fit the trails' 2 s.
		rockets = new FireworkEmitter(context, buffers[11], ROCKETS_ORIGIN, 4, 5, 0.1f, 0.15f, sizes,
				sizeTimes, white, white, overLife, colorTimes, 1.2f, 1.8f, 1.5f, new float[] {0, 1, 0}, 20);
		explosions.setExplosionListener(explosionTrails);
		explosions.setTrailListener(bursts);
		rockets.setListener(explosions);
		rockets.setTrailRenderer(rocketTrails);

		bokeh = new BokehParticles(context, buffers[12], new float[] {0, 1, -8}, 6, 5, 3.5f, white, white,
				overLife, colorTimes, 0.6f, 1.5f, sizes, sizeTimes, BokehParticles.EmitterShape.ELLIPSE, 7, 5,
				new float[] {0, 0, 1}, 0.6f, 0);
		message = new TriangleSprite(context, buffers[13], MESSAGE_ORIGIN, 1, white);
		fade = new FadeOverlay(context, buffers[14]);

		digits.setTexture(textures[0]);
		labels.setTexture(textures[2]);
		sparks.setTexture(textures[0]);
		flares.setTexture(textures[0]);
		explosions.setTexture(textures[0]);
		explosionTrails.setTexture(textures[0]);
		bursts.setTexture(textures[0]);
		rocketTrails.setTexture(textures[0]);
		rockets.setTexture(textures[0]);
		bokeh.setTexture(textures[1]);
		message.setTexture(textures[3]);

		ready = true;
		launchTimer = 0;
		applySettings();
		applyPoints();
		palette.jumpTo(rows[paletteIndex]);
		paletteChanged = false;
		applyColors();
		resetRequested = true;
	}

	void applySettings() {
		settingsChanged = false;
		digits.setTargetDate(month, day);
		digits.setShowTime(showTime);
		digits.setIgnoreDaylight(!daylight);
		labels.setVisible(showTime);

		if (dither) {
			GLES20.glEnable(GLES20.GL_DITHER);
		} else {
			GLES20.glDisable(GLES20.GL_DITHER);
		}

		sequencer.setDuration(sceneSeconds);
		for (int i = 0; i < Scene.values().length - 1; i++) {
			sequencer.setTrackActive(Scene.values()[i], sceneFlags[i]);
		}
		sequencer.initGroups();
		sequencer.setRunning(automatic);
	}

	/** The target year's points go to the sparks and the flares, and the shape is selected. */
	void applyPoints() {
		pointsChanged = false;
		ArrayList<ParticlePoint> points = yearPoints(targetYear);
		sparks.updatePoints(points, 0);
		sparks.selectGroup(shapeName);
		flares.updateFlares(points, 0);
	}

	/** The palette's current, blended colours go to every part. */
	void applyColors() {
		digits.setColors(color(Part.NUMBERS), altColor(Part.NUMBERS), palette.getMatrix(Part.NUMBERS));
		labels.setColors(color(Part.LABELS), altColor(Part.LABELS), palette.getMatrix(Part.LABELS));
		sparks.setUniforms(color(Part.YEAR), altColor(Part.YEAR), palette.getMatrix(Part.YEAR));
		flares.setColors(color(Part.FLARES), altColor(Part.FLARES));
		rockets.setColors(color(Part.ROCKETS), altColor(Part.ROCKETS), palette.getMatrix(Part.ROCKETS));
		rocketTrails.setColors(color(Part.ROCKET_TRAILS), altColor(Part.ROCKET_TRAILS), palette.getMatrix(Part.ROCKET_TRAILS));
		explosions.setColorParams(color(Part.EXPLOSIONS), altColor(Part.EXPLOSIONS), palette.getMatrix(Part.EXPLOSIONS));
		explosionTrails.setColors(color(Part.EXPLOSION_TRAILS), altColor(Part.EXPLOSION_TRAILS), palette.getMatrix(Part.EXPLOSION_TRAILS));
		bursts.setColors(color(Part.BURSTS), altColor(Part.BURSTS), palette.getMatrix(Part.BURSTS));
		bokeh.setColors(color(Part.BOKEH), altColor(Part.BOKEH), palette.getMatrix(Part.BOKEH));
		message.setColors(color(Part.MESSAGE), altColor(Part.MESSAGE), palette.getMatrix(Part.MESSAGE));
	}

	float[] color(Part part) {
		return palette.getPrimaryColor(part);
	}

	float[] altColor(Part part) {
		return palette.getAltColor(part);
	}

	/** Viewport, projection and the parts' sizes from the viewport's size. */
	void applyViewport() {
		resetRequested = false;
		int width = viewport.getWidth(), height = viewport.getHeight();
		GLES20.glViewport(0, 0, width, height);
		float aspect = (float) width / height;
		// Portrait keeps the horizontal field of view of landscape.
		float fovy = aspect < 1 ? (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(FOV / 2)) / aspect)) : FOV;
		Matrix.perspectiveM(projection, 0, fovy, aspect, 0.5f, 100);
		Matrix.orthoM(overlay, 0, -aspect, aspect, -1, 1, -1, 1);
		Matrix.translateM(loadingMatrix, 0, projection, 0, 0, 0, -10);
		nearPlaneHeight = height / (2 * (float) Math.tan(Math.toRadians(fovy / 2)));
		loading.updateAspect(width, height, 1);
		if (ready) {
			fade.setAspectRatio(width, height);
			// Point sprites are sized by the height of the near plane.
			digits.setNearPlaneHeight(nearPlaneHeight);
			flares.setNearPlaneHeight(nearPlaneHeight);
			rockets.setNearPlaneHeight(nearPlaneHeight);
			explosions.setNearPlaneHeight(nearPlaneHeight);
			bursts.setNearPlaneHeight(nearPlaneHeight);
			bokeh.setNearPlaneHeight(nearPlaneHeight);
		}
	}

	/** Whole days left to the next target date, as the digits count them. */
	int daysLeft() {
		Calendar now = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) > month || (now.get(Calendar.MONTH) == month && now.get(Calendar.DATE) >= day)) {
			year++;
		}
		target.set(year, month, day, 0, 0, 0);
		return (int) ((target.getTimeInMillis() - now.getTimeInMillis()) / (24 * 60 * 60 * 1000L));
	}

	/**
	 * The year's digits as seven-segment points, centred on the year's origin; years beyond four
	 * digits keep their last four.
	 */
	static ArrayList<ParticlePoint> yearPoints(int year) {
		String text = String.valueOf(year % 10000);
		ArrayList<ParticlePoint> points = new ArrayList<ParticlePoint>(84);
		float left = -(text.length() * YEAR_CELL + (text.length() - 1) * YEAR_GAP) / 2;
		for (int i = 0; i < text.length(); i++) {
			String segments = DIGIT_SEGMENTS[text.charAt(i) - '0'];
			float x = left + i * (YEAR_CELL + YEAR_GAP);
			for (int s = 0; s < segments.length(); s++) {
				float[] segment = SEGMENTS[segments.charAt(s) - 'a'];
				for (int j = 0; j < POINTS_PER_SEGMENT; j++) {
					float t = (j + 0.5f) / POINTS_PER_SEGMENT;
					points.add(new ParticlePoint(x + (segment[0] + (segment[2] - segment[0]) * t) * YEAR_CELL,
							(segment[1] + (segment[3] - segment[1]) * t) * YEAR_CELL, 0));
				}
			}
		}
		return points;
	}

	int loadTexture(String name) {
		return TextureLoader.loadBitmapTexture(((AssetStore) assets).assets, name);
	}
}
