/*
 * A live wallpaper service that seeds stored preferences on first install or upgrade, then gives
 * each wallpaper instance an engine that draws a countdown scene with OpenGL. The engine reads
 * SharedPreferences and pushes every setting into the renderer's scene, then reapplies single
 * settings as their keys change; it also forwards gyroscope events and turns double taps and
 * scrolls into palette and camera changes. The renderer builds the scene on the first surface
 * creation and then asks the engine to apply preferences. After that, each frame computes a
 * clamped time step, applies tilt offsets, updates and draws, and sleeps to hold the chosen frame
 * rate. The engine writes renderer fields such as interactive, randomColors, colorTimer and the
 * frame intervals, and onDrawFrame reads them.
 */
package com.norlano.lw.newyearscountdown.lw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.norlano.scene.AssetSource;
import com.norlano.scene.Touch;
import com.norlano.game.scene.android.AndroidTouch;
import com.norlano.scene.android.AssetStore;
import com.norlano.scene.android.Viewport;
import com.norlano.scene.android.GameActivity.GameState;
import com.norlano.scene.timing.FrameClock;
import com.norlano.sensor.TiltSensor;
import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.wallpaper.CountdownRenderer;
import com.norlano.ui.preferences.AttributesHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WS extends WallpaperServiceBase {
	/**
	 * Returns the installed package's versionCode, or 1 when the package lookup throws
	 * NameNotFoundException.
	 */
	public static int getVersionCode(Context context){
	    int v = 1;
	    try {
	    	v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return v;
	}
	
	public static void setDefaultPreferences(Context context,
			SharedPreferences prefs, boolean isLite) {
		// Set default preferences
		int code = getVersionCode(context);
		// -1 is the sentinel for "never stored", which is how a first run is told apart from an
		// upgrade.
		int lastCode = prefs.getInt("pref_version", -1);
		SharedPreferences.Editor editor = prefs.edit();
		if (lastCode == -1) {
			// New installation, we define the defaults!
			editor.putBoolean("key_pref_enable_fade", true);
			editor.putBoolean("key_pref_enable_countdown", true);
			editor.putBoolean("key_pref_countdown_message", true);

			editor.putString("key_pref_yearnumber", "2019");
			editor.putString("pref_key_days_showing_message", "30");

			// Lite turns two scenes off and selects the orange/red/purple palette; full sets the
			// shape to "radial" and switches the selected palette flag to orange/blue/blue.
			if (isLite) {
				editor.putBoolean("key_pref_scene_cyclic_slow_motion_numbers", false);
				editor.putBoolean("key_pref_scene_fireworks", false);

				editor.putBoolean("key_pref_colors_orange_red_purple", true);
				editor.putString("pref_key_colors",
						"key_pref_colors_orange_red_purple");
			} else {
				editor.putString("pref_key_2016", "radial");

				editor.putBoolean("key_pref_colors_orange_red_purple", false);
				editor.putBoolean("key_pref_colors_orange_blue_blue", true);
				editor.putString("pref_key_colors",
						"key_pref_colors_orange_blue_blue");
			}
		} else if (lastCode<10301 || (lastCode>11000 && lastCode<20301)){
			// update from an older version: we update the year
			editor.putString("key_pref_yearnumber", "2019");
		}
		// The current code is stored on every call, so the next launch compares against it. A
		// stored code of 10200 or 15000 falls in the upgrade range and only the year is rewritten;
		// 10301 or 20301 leave all settings unchanged.
		editor.putInt("pref_version", code);
		editor.putBoolean("pref_previewislaunched", true);
		// commit writes synchronously, so the defaults exist before the constructor reads
		// key_pref_32bitcolor.
		editor.commit();
	}
	
    @Override
    public Engine onCreateEngine() {
        // Each call builds a separate engine with its own renderer and scene.
        return new WallpaperEngine(this);
    }

    /**
     * One engine per wallpaper instance; it owns the preferences, sensor and gesture wiring, and
     * it is the engine handed to the Renderer.
     */
    class WallpaperEngine extends BaseEngine implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener,GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    	private boolean use32BitColor = true;
    	boolean isLiteVersion = true;
    	
    	private int pendingCount = 0;
  	    /**
  	     * Set by onPause and cleared by onResume; onSensorChanged drops events while it is true.
  	     */
  	    boolean paused = false;
  	    
  	    private GestureDetector gestureDetector;
  	    private WindowManager windowManager;
  	  	private Display display;
  	    
  		WallpaperServiceBase service;
  		
  		private SharedPreferences prefs;
  		Renderer renderer;
  		private SensorManager sensorManager;
  		private Sensor sensor;
  		

    	public WallpaperEngine(WallpaperServiceBase service) {
    		gestureDetector = new GestureDetector(WS.this, this);
    		
    		gestureDetector.setOnDoubleTapListener(this);
    		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    		display = windowManager.getDefaultDisplay();
    		this.service = service;
    		// Defaults must be written before use32BitColor is read from the same preferences,
    		// which is why setDefaultPreferences precedes that read.
    		prefs = getSharedPreferences(getPackageName(),MODE_PRIVATE);
    		// Takes the package name from its last dot onward; for a name ending in ".full",
    		// ".full" contains "full" and the engine is the full version.
    		isLiteVersion = !getPackageName().substring(getPackageName().lastIndexOf(".")).contains("full");
    		setDefaultPreferences(service, prefs, isLiteVersion);
    		use32BitColor = prefs.getBoolean("key_pref_32bitcolor",true);
	        prefs.registerOnSharedPreferenceChangeListener( this);

	  	    renderer = new Renderer(service, this);
	  	  	sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	  	  	// The sensor type comes from the TiltSensor built in the Renderer constructor, so the
	  	  	// renderer must exist first; getDefaultSensor can return null, which onResume checks.
	  	  	sensor = sensorManager.getDefaultSensor(renderer.motionSensor.getSensorType());
	  	  	
	  		if (use32BitColor) {
	  			// An RGBA 8888 config is requested only when 32-bit colour is on, and before
	  			// setRenderer; onCreate sets the matching surface format.
	  			this.setEGLConfigChooser(8, 8, 8, 8, 0, 0); 
	  		}
	  		setRenderer(renderer);
	  		setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);
  	    }
  	    
  	    /**
  	     * A stored key not found in colorKeys selects index 0. atOnce is passed straight to
  	     * the scene.
  	     */
  	    void applyColorScheme(boolean atOnce) {
  	    	String colorPref = prefs.getString("pref_key_colors", "key_pref_colors_orange_red_purple");
  	    	int colorIndex = 0;
  	    	// Linear search in which the first equal key wins.
  	    	for (int i=0; i<renderer.colorKeys.length; i++) {
  	    		if (renderer.colorKeys[i].equals(colorPref)) { 
  	    			colorIndex = i; 
  	    			break;
  	    		}
  	    	}
  	    	renderer.scene.setPalette(colorIndex, atOnce);
  	    }
  	    
  	    

  	    @Override
  	    public void onPause() {
  	    	super.onPause();
  	    	this.paused = true;
  	    	if (sensorManager != null) {
  	    		// Listening stops while the wallpaper is hidden; onResume registers again.
  	    		sensorManager.unregisterListener(this);
  	    	}
  	    }
  	    
  	  @Override
  	  public void onResume() {
  	  	  super.onResume();
  	  	  this.paused = false;
  	  	  // The listener is registered again only when a sensor was found and tilt rotation is on;
  	  	  // the tilt state is reset first.
  	  	  if (sensorManager != null && sensor != null && renderer.rotating) {
  	  		  renderer.motionSensor.reset();
  	  		  sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
  	  	  }
  	  }


  	  /**
  	   * Applies every stored setting to the scene. Before the scene exists this does nothing,
  	   * which is why onSurfaceCreated calls it right after creating the scene.
  	   */
  	  public void updatePreferences() {
  			if (renderer!=null&&renderer.scene != null) {
  				renderer.scene.setDistance(renderer.screenDiagonal);
	  			renderer.scene.setAnimated(
	  					prefs.getBoolean("key_pref_automaticcamera", true),
	  					prefs.getBoolean("key_pref_hologram", false)
	  			);
	  			// String preferences are parsed with Float.valueOf and Integer.valueOf here and
	  			// below, so a non-numeric value throws NumberFormatException.
	  			renderer.scene.setSceneDuration(Float.valueOf(prefs.getString("pref_key_sceneswitchtime", "30")));
	  			renderer.scene.setFadeEnabled(prefs.getBoolean("key_pref_enable_fade", false));
	  			
	  			updateSceneToggles();
	  			
	  			// Lite ignores the stored colour and shape options: colours are not interactive or
	  			// random, the interval is fixed and the shape is "sphere". Both branches apply the
	  			// palette at once.
	  			if (isLiteVersion) {
			        applyColorScheme(true);
	  	  			renderer.interactive = false;
	  				renderer.randomColors = false;
	  				// 30 * 60 = 1800 seconds; onDrawFrame counts colorTimer down by dt seconds.
	  				renderer.colorInterval = 30 * 60; 
	  				renderer.colorTimer = renderer.colorInterval;
	  				renderer.scene.setShapeByName("sphere");
	  			} else {
	  				applyColorScheme(true);
		  	    	renderer.interactive = prefs.getBoolean("key_pref_color_interactive", true);
	  				renderer.randomColors = prefs.getBoolean("key_pref_color_random", false);
	  				// The preference holds minutes: "30" becomes 1800 seconds.
	  				renderer.colorInterval = Float.valueOf(prefs.getString("pref_key_color_random_time", "30"))*60; 
	  				renderer.colorTimer = renderer.colorInterval;
	  				renderer.scene.setShapeByName(prefs.getString("pref_key_2016", "sphere"));
	  			}
	  			// "2016" is used only when the key is absent; setDefaultPreferences stores "2019"
	  			// on install.
	  			renderer.scene.setTargetYear(Integer.valueOf(prefs.getString("key_pref_yearnumber","2016")));
	  			renderer.scene.setNumbersShown(prefs.getBoolean("key_pref_enable_countdown", true));
	  			renderer.scene.setShowTime(prefs.getBoolean("key_pref_countdown_show_hours", true));
	  			renderer.scene.setDaylightSaving(prefs.getBoolean("key_pref_countdown_daylight", true));
	  			renderer.scene.setDateWindow(prefs.getBoolean("key_pref_countdown_message", true), Integer.valueOf(prefs.getString("pref_key_days_showing_message", "15")));
	  			renderer.scene.setTargetDate(prefs.getInt("pref_key_countdown_month", 0), prefs.getInt("pref_key_countdown_day", 1));

	  			// Frames per second become a frame interval; "60" gives 1/60 s, about 16,666,666
	  			// ns after the float-to-long truncation, and "30" about 33,333,333 ns.
	  			renderer.frameIntervalNanos = (long) (1.0f / Integer.valueOf(prefs.getString("pref_key_graphicsperformance", "60")) * 1000000000.0f);
	  			renderer.frameIntervalSeconds = 1.0f / Integer.valueOf(prefs.getString("pref_key_graphicsperformance", "60"));
	  			renderer.scene.setQuality(prefs.getString("pref_key_detaillevel", "high"));
	  			// Dithering is on exactly when 32-bit colour is off.
	  			renderer.scene.setDitherEnabled(!prefs.getBoolean("key_pref_32bitcolor", true));
  			}
  		}

  	    /**
  	     * Builds one flag per CountdownRenderer.Scene constant, in declaration order, from the key
  	     * "key_pref_" plus the lower-cased constant name (a constant FOO reads "key_pref_foo"); an
  	     * absent key counts as enabled.
  	     */
  	    void updateSceneToggles() {
  	    	CountdownRenderer.Scene[] scenes = CountdownRenderer.Scene.values();
  	    	boolean[] enabled = new boolean[scenes.length];
  	    	for (int i=0; i<scenes.length; i++) {
  	    		enabled[i] = prefs.getBoolean("key_pref_" + scenes[i].name().toLowerCase(), true);
  	    	}
  	    	renderer.scene.setSceneFlags(enabled);
  	  	}
  	  
	  	/**
	  	 * Asks the scene for a new palette index, clears the first colour flag that reads true,
	  	 * then marks the new one and stores its key as pref_key_colors.
	  	 */
	  	void cycleColorScheme() {
	  		int toSet = renderer.scene.randomizePalette();
	  		SharedPreferences.Editor editor = prefs.edit();
	  		
	  		for (int i=0; i<renderer.colorKeys.length; i++) { 
	  			// An absent flag defaults to true only at index 13, so that entry counts as
	  			// selected when nothing was stored.
	  			if (prefs.getBoolean(renderer.colorKeys[i], i==13)) {
	  				editor.putBoolean(renderer.colorKeys[i], false); 
	  				break; 
	  			} 
	  		}
	  		
	  		// When toSet is the index just cleared, this later put on the same editor overrides
	  		// the false, and the flag ends up true.
	  		editor.putBoolean(renderer.colorKeys[toSet], true);
	  		editor.putString("pref_key_colors", renderer.colorKeys[toSet]);
	
	  		// Fires onSharedPreferenceChanged per changed key. In the full version,
	  		// pref_key_colors reapplies the scheme with atOnce false.
	  		editor.commit();
	  	}  
  	  
	  	@Override
	  	public void onAccuracyChanged(Sensor arg0, int arg1) {
	  		
	  	}
  		
		@Override
		public boolean onDoubleTap(MotionEvent arg0) {
			// Gestures do nothing until the scene exists or after onDestroy has cleared the
			// renderer.
			if (renderer == null || renderer.scene == null) return false;
			// Palette cycling by double tap is full-version only and needs interactive colours;
			// the tap is always reported as not consumed.
			if (renderer.interactive && !isLiteVersion) {
	  			cycleColorScheme();
	  		}
	  		
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
			
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			if (renderer != null && renderer.scene!= null) {
				// Every scroll callback resets the camera, so a drag keeps it reset throughout.
				renderer.scene.resetCamera();
			}
	  		return false;
		}
		
		@Override
		public void onShowPress(MotionEvent arg0) {
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
	    	return false;
		}
		
	    
	    @Override
	    public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	        if (use32BitColor) {
	        	// Matches the 8888 EGL config requested in the constructor.
	        	surfaceHolder.setFormat(PixelFormat.RGBA_8888);
	        }
	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        if (prefs != null) {
	        	// The listener is removed first, so later preference writes do not reach a
	        	// released scene.
	        	prefs.unregisterOnSharedPreferenceChangeListener(this);
	        }
	        if (renderer != null) {
	        	renderer.releaseScene();
	        }
	        // With renderer null, the sensor, gesture and preference callbacks take their
	        // null-guard paths and return.
	        renderer = null;
	    }
	    
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,	float xOffsetSteps, float yOffsetSteps, int xPixelOffset, int yPixelOffset) {
	    	
	    }
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Sensor events can still arrive after onDestroy or while paused; both are ignored.
			if (renderer == null) 
				return;
	        if (paused) {
	        	return;
	        }
			renderer.motionSensor.onSensorChanged(event);
		}
		
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    	// Each changed key is compared case-insensitively and only the settings tied to it are
	    	// reapplied; one key can match several branches.
	    	if (this.prefs != null&&renderer!=null&&renderer.scene != null) {
	    		if ((key.equalsIgnoreCase("key_pref_automaticcamera") || key.equalsIgnoreCase("key_pref_hologram")
		    			|| key.equalsIgnoreCase("pref_key_sceneswitchtime") || key.contains("key_pref_scene_"))) {
		    		renderer.scene.setAnimated(
		  					this.prefs.getBoolean("key_pref_automaticcamera", true),
		  					this.prefs.getBoolean("key_pref_hologram", false)
		  			);
		    	}
		    	if (key.equalsIgnoreCase("pref_key_sceneswitchtime")) {
		    		renderer.scene.setSceneDuration(Float.valueOf(this.prefs.getString("pref_key_sceneswitchtime", "30")));
		    	}
		    	if (key.contains("key_pref_scene_")) {
		  			updateSceneToggles();
		  		}
		    	if (key.equalsIgnoreCase("key_pref_enable_fade")) {
		    		renderer.scene.setFadeEnabled(this.prefs.getBoolean("key_pref_enable_fade", false));
		    	}
		    	// Lite skips the colour and shape keys, keeping the values that updatePreferences
		    	// forced.
		    	if (!isLiteVersion) {
				  	if (key.equalsIgnoreCase("pref_key_colors")) {
				  		// Unlike updatePreferences, a palette change made here passes atOnce as
				  		// false.
				  		applyColorScheme(false);
				  	}
				  	if (key.equalsIgnoreCase("key_pref_color_interactive")) {
					  	renderer.interactive = this.prefs.getBoolean("key_pref_color_interactive",true);
				  	}
				  	if (key.equalsIgnoreCase("key_pref_color_random")) {
				  		renderer.randomColors = this.prefs.getBoolean("key_pref_color_random", false);
				  	}
				  	if (key.equalsIgnoreCase("pref_key_color_random_time")) {
				  		renderer.colorInterval = Float.valueOf(this.prefs.getString("pref_key_color_random_time", "30"))*60; 
			  			// The timer is zeroed, so the next frame with random colours on cycles
			  			// right away and then restarts with the new interval.
			  			renderer.colorTimer = 0;
				  	}
			  		if (key.equalsIgnoreCase("pref_key_2016")) {
			  			renderer.scene.setShapeByName(this.prefs.getString("pref_key_2016", "sphere"));
				  	}
				}
			  	
			  	if (key.equalsIgnoreCase("key_pref_yearnumber")) {
			  		renderer.scene.setTargetYear(Integer.valueOf(this.prefs.getString("key_pref_yearnumber","2016")));
				}
			  	if (key.equalsIgnoreCase("key_pref_enable_countdown")) {
			  		renderer.scene.setNumbersShown(this.prefs.getBoolean("key_pref_enable_countdown", true));
			  		
			  	}
			  	if (key.equalsIgnoreCase("key_pref_countdown_show_hours")) {
			  		renderer.scene.setShowTime(this.prefs.getBoolean("key_pref_countdown_show_hours", true));
			  	}
			  	if (key.equalsIgnoreCase("key_pref_countdown_daylight")) {
			  		renderer.scene.setDaylightSaving(this.prefs.getBoolean("key_pref_countdown_daylight", true));
			  	}
			  	// Either key reapplies the flag and the day count together, since setDateWindow
			  	// takes both.
			  	if (key.equalsIgnoreCase("key_pref_countdown_message") || key.equalsIgnoreCase("pref_key_days_showing_message")) {
			  		renderer.scene.setDateWindow(this.prefs.getBoolean("key_pref_countdown_message", true), Integer.valueOf(this.prefs.getString("pref_key_days_showing_message", "15")));
				}
			  	if (key.equalsIgnoreCase("pref_key_countdown_month") || key.equalsIgnoreCase("pref_key_countdown_day")) {
			  		renderer.scene.setTargetDate(this.prefs.getInt("pref_key_countdown_month", 0), this.prefs.getInt("pref_key_countdown_day", 1));
			  	}
			  	if (key.equalsIgnoreCase("pref_key_graphicsperformance")) {
		  			renderer.frameIntervalNanos = (long) (1.0f/Integer.valueOf(this.prefs.getString("pref_key_graphicsperformance", "60"))*1000000000.0f);
		  			renderer.frameIntervalSeconds = 1.0f/Integer.valueOf(this.prefs.getString("pref_key_graphicsperformance", "60"));
			  	}
			  	if (key.equalsIgnoreCase("pref_key_detaillevel")) {
			  		renderer.scene.setQuality(this.prefs.getString("pref_key_detaillevel", "high"));
		  		}
	    	}
	    }

		@Override
		public boolean onSingleTapConfirmed(MotionEvent arg0) {
			return false;
		}
		
		@Override
	    public void onTouchEvent(MotionEvent event) {
			if (renderer!=null&&renderer.scene!=null) {
				// Gestures are only detected once a scene exists, but the base engine always
				// receives the event.
				gestureDetector.onTouchEvent(event);
			}
	        super.onTouchEvent(event);
	    }
    }

    /**
     * Renderer that creates and draws the countdown scene.
     */
    public class Renderer implements GLSurfaceView.Renderer {
    	/**
    	 * Created in onSurfaceCreated and kept across later surface recreations.
    	 */
    	CountdownRenderer scene;
    	Object lock = new Object();
    	boolean interactive;
    	Handler handler = new Handler();
    	
    	GameState renderState = GameState.Initialized;
    	AssetSource assetLoader;
    	Viewport viewport;
    	Touch touch;
    	
    	/**
    	 * Milliseconds from elapsedRealtime, taken at the end of each frame after pacing.
    	 */
    	long lastFrameTime = SystemClock.elapsedRealtime();
    	boolean randomColors = false;
    	/**
    	 * colorTimer counts down in seconds toward a palette cycle; colorInterval is what it is
    	 * reset to.
    	 */
    	float colorTimer, colorInterval = 30*60;

    	/**
    	 * Display diagonal in inches, passed to setDistance; 5 is used when it cannot be measured.
    	 */
    	public float screenDiagonal = 5;

    	Context context;
    	
    	WallpaperServiceBase.BaseEngine engine;
    	
    	String[] colorKeys;
    	
    	long frameIntervalNanos;
    	float frameIntervalSeconds;
    	
    	private final Runnable engineTickRunnable = new Runnable() {
    		@Override
    		public void run() {
    			engine.requestRender();
    		}
    	};
    	private FrameClock frameClock;
    	
    	@SuppressLint("NewApi")
		public Renderer(Context context, BaseEngine engine) {
    		// The first random cycle waits a full interval.
    		this.colorTimer = this.colorInterval;
    		this.context = context;
    		this.motionSensor = new TiltSensor(context, Sensor.TYPE_GYROSCOPE);
    		motionSensor.setBounds(0, new float[]{1.0995574f, 0, 0.62831855f}, new float[]{-1.0995574f, 0, -0.62831855f});
    		this.motionSensor.setBoundsIndex(0);
    		this.engine = engine;
    		// Keys from the colour array resource; their indices are the palette indices given to
    		// setPalette and returned by randomizePalette.
    		this.colorKeys = AttributesHelper.getArrayResourcesStringValues(
					context, R.array.resources_colors_keys);
    		DisplayMetrics dm = new DisplayMetrics();
    		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
    		int width, height;
    		// getRealSize is tried on newer systems, and a NoSuchMethodError falls back to the
    		// metrics size. The diagonal is sqrt((w/xdpi)^2 + (h/ydpi)^2): 1080 and 1920 px at 420
    		// dpi give about sqrt(2.57^2 + 4.57^2), roughly 5.24 inches.
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    			Point p = new Point();
    			try {
    				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(p);
    				width = p.x;
        			height = p.y;	
    			} catch (NoSuchMethodError e) {
    				Log.i("error", "it can't work");
    				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
    				width = dm.widthPixels;
        			height = dm.heightPixels;
    			}
    			screenDiagonal = (float) Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
    		} else {
    			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
    			width = dm.widthPixels;
    			height = dm.heightPixels;
    			screenDiagonal = 5;
    		}
    		
    		// fall back to a default size when the display reports an unusable one
    		if (width < 50 || height < 50) {
    			// Below 50 px on either side a 768 by 1280 viewport is used and the diagonal falls
    			// back to 5.
    			width = 768; height = 1280;
    			screenDiagonal = 5;
    		}
    		
    		viewport = new Viewport(width, height);
    		assetLoader = new AssetStore(getAssets());
    		touch = new AndroidTouch(context, null, 1, 1);

			// Defaults to 60 frames per second until updatePreferences applies the stored rate.
			frameIntervalNanos = 16666668;
    		frameIntervalSeconds = 0.01666666666666666f;
    	}
    	
    	public CountdownRenderer createScene() {
    		// Builds a new scene each call; onSurfaceCreated calls it only while scene is null.
    		return new CountdownRenderer(viewport, assetLoader, context);
    	}
    	
    	public void releaseScene() {
    		if (scene != null)
    			scene.finish();
    	}
    	
    	double averageFrameTime = 0;
    	double sleepError = 0;
    	boolean rotating = true;
    	
		@Override
		public void onDrawFrame(GL10 gl) {
			long startTime = SystemClock.elapsedRealtime(); 
			double maxDeltaSeconds = 0.1;
			// Milliseconds since the end of the previous frame, including its pacing sleep; adding
			// the average work time estimates when this frame will show.
			double millis = (startTime -lastFrameTime);
			double dt = millis/1000.0;

			dt += averageFrameTime;
			// The step is capped at 0.1 s after long gaps and raised to at least the frame
			// interval. At 60 fps, a 5 ms gap plus 0.008 average gives 0.013, which becomes
			// 0.01667; a 200 ms gap becomes 0.1.
			if (dt > maxDeltaSeconds) dt = maxDeltaSeconds;
			// never step faster than the configured frame interval
			if (frameIntervalSeconds >= dt) {
				dt = frameIntervalSeconds;
			}

			// update color counter
			if (randomColors) {
				colorTimer -= dt; 
				// When the countdown reaches zero it restarts, and the palette cycles through the
				// engine, which also writes the choice to preferences.
				if (colorTimer <= 0) {
					colorTimer = colorInterval; 
					if (engine != null) {
						((WallpaperEngine) engine).cycleColorScheme();
					}
				}
			}
			
			if (rotating) {
				// The sensor gets the step in milliseconds; angle 2 becomes the horizontal offset
				// and angle 0, negated, the vertical one.
				float[] angles = motionSensor.getAngles((float)(dt*1000));
				scene.setOffset(angles[2], -angles[0]);
			} else {
				scene.setOffset(0, 0);
			}

			// Update and draw get the same step, so animation advances by the paced frame time
			// rather than the raw gap.
			scene.update((float)dt);

			scene.draw((float)dt, 0);
			
			double working = SystemClock.elapsedRealtime() - startTime;
			// Exponential average weighting the newest frame by 0.1: an average of 0.010 s and a
			// 20 ms frame give 0.011 s.
			averageFrameTime = 0.9*averageFrameTime + 0.1*working/1000.0;

        	double elapsed = (SystemClock.elapsedRealtime()-lastFrameTime)/1000.0;
        	if (elapsed < dt) {
        		// Sleeps 1 ms at a time while more than 1 ms is left and more than the expected
        		// oversleep. sleepError is dt minus the real elapsed time, so it turns negative
        		// when sleeps overshoot; at about -0.002 the loop stops with 2 ms still to go.
        		while (elapsed < dt) {
        			int waitMillis = (int) (1000.0*(dt-elapsed));
        			try {
						if (waitMillis > -1000.0*sleepError && waitMillis > 1) {
							Thread.sleep(1);
						} else {
							break;
						}
					} catch (Exception e) {
					}
        			elapsed = (SystemClock.elapsedRealtime()-lastFrameTime)/1000.0;
        		}
        		sleepError = 0.9*sleepError + 0.1*(dt-(SystemClock.elapsedRealtime()-lastFrameTime)/1000.0);
        	} else {
				// When the frame is already late, the oversleep estimate decays toward zero.
				sleepError *= 0.9;
			}

			// Taken after pacing, so the next frame's step measures the full gap, sleep included.
			lastFrameTime = SystemClock.elapsedRealtime();	
		}
		
		/**
		 * Created in the constructor; the engine reads its sensor type and forwards gyroscope
		 * events to it.
		 */
		TiltSensor motionSensor;
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			viewport.setSize(width, height);
			// A size change keeps the scene but asks it to reset to the new viewport.
			this.scene.requestReset();
		}
	
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			viewport.setGl(gl);
			// Runs for each new GL surface; preferences are applied only when the scene is first
			// built, while resume runs every time.
			frameClock = new FrameClock();
			
			if (scene == null) {
				scene = createScene();
				((WallpaperEngine)engine).updatePreferences();
			}
			
			scene.resume();
			// The frame clock restarts here so the first step after a surface is created does not
			// include the time the surface was away.
			lastFrameTime = SystemClock.elapsedRealtime();
		}
    }
}
