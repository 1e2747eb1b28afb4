/*
 * Drives the Settings preference activity under Robolectric, with LiveWallpaperShadow installed,
 * and checks summaries, checkbox groups, dialogs, started intents and scroll positions. Each test
 * opens a screen through open(), which builds and themes the activity, sets it up and then runs
 * the main looper for 200 ms. It then taps rows with click(), which finds the preference's row in
 * the ListView adapter and idles again. Results are read both from the widgets and from the shared
 * preferences file named after the package. PaidSettings gives the unlocked version by making the
 * billing manager report a purchase.
 */
package com.norlano.lw.newyearscountdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.service.wallpaper.WallpaperService;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.ui.LiveWallpaperShadow;
import com.norlano.ui.billing.IabBaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallpaperShadow.class)
public class SettingsTest {

	/**
	 * Used both as the shared preferences file name and as the package whose wallpaper service and
	 * store pages the tests look up.
	 */
	static final String PACKAGE = "com.norlano.lw.newyearscountdown";

	/** The full version as a purchase would make it: the billing stand-in answering paid. */
	public static class PaidSettings extends Settings {
		@Override
		protected IabBaseManager getIabManager() {
			// Returning true from checkPurchaseState makes the activity show the full-only items
			// instead of their locked twins, as opensWithSummariesFilled checks.
			return new IabBaseManager() {
				@Override
				public boolean checkPurchaseState() {
					return true;
				}
			};
		}
	}

	SharedPreferences prefs;

	@Before
	public void setUp() {
		// The field is static, so a wallpaper info set by the rate test would otherwise still be
		// there in later tests.
		LiveWallpaperShadow.sInfo = null;
		// This is the file the activity writes to, so the tests assert directly on stored values.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
	}

	static <T extends Settings> T open(Class<T> c, Intent intent) {
		// Building only creates the activity object, so the theme has to be set here, before
		// setup() runs onCreate.
		ActivityController<T> controller = Robolectric.buildActivity(c, intent);
		// A test subclass is not in the manifest, so it gets Settings' theme here.
		controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
		T activity = controller.setup().get();
		// Lets work the activity posts while opening, such as list layout and deferred scrolling,
		// run before the test looks at it.
		idle();
		return activity;
	}

	static Settings open() {
		return open(Settings.class, new Intent());
	}

	static void idle() {
		// Advances the paused main looper and its clock by 200 ms, running every task due by then,
		// delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Clicks the row of the preference with this key in the screen's list, as a tap does. */
	static void click(Settings activity, String key) {
		ListView list = activity.getListView();
		Preference pref = activity.findPreference(key);
		// Rows are matched by identity against the adapter items, so a preference that was removed
		// or lives on another screen has no row and ends in the AssertionError below.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref) {
				// Goes through the list's item-click handling with position i; the null view and
				// id 0 are enough for the preference list to dispatch the click.
				list.performItemClick(null, i, 0);
				idle();
				return;
			}
		throw new AssertionError("no row for " + key);
	}

	static Intent nextStarted(Settings activity) {
		// Each call removes and returns the oldest recorded start, so successive calls see
		// successive launches; it returns null when nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	static CharSequence summary(Settings activity, String key) {
		return activity.findPreference(key).getSummary();
	}

	static boolean checked(Settings activity, String key) {
		// Throws ClassCastException if the key is not a checkbox, and NullPointerException if the
		// preference is absent.
		return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
	}

	static void clickDialogButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static AlertDialog fragmentDialog(Settings activity, String tag) {
		// The dialogs extend the platform android.app.DialogFragment, so they are looked up in the
		// platform fragment manager by their tag.
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag + " shown", fragment);
		return (AlertDialog) fragment.getDialog();
	}

	@Test
	public void opensWithSummariesFilled() {
		// commit() writes synchronously before open(), so onCreate already sees these values when
		// it fills the summaries.
		prefs.edit().putString("pref_key_sceneswitchtime", "60").putString("pref_key_days_showing_message", "30")
			.putString("key_pref_yearnumber", "2027").putString("pref_key_color_random_time", "720")
			.putString("pref_key_2016", "radial").commit();

		Settings free = open();
		assertEquals("( v3.0.0 )", summary(free, "pref_key_version").toString());
		assertEquals("After 60 seconds", summary(free, "pref_key_sceneswitchtime"));
		assertEquals("30", summary(free, "pref_key_days_showing_message"));
		assertEquals("2027", summary(free, "key_pref_yearnumber"));
		// The date summary depends on the current date, so only its presence is checked.
		assertTrue(summary(free, "key_pref_countdown_date").length() > 0);
		// The free version shows the locked twins of the full-only items.
		assertNull(free.findPreference("pref_key_2016"));
		assertNotNull(free.findPreference("pref_key_2016_locked"));

		// Opens on the same stored values, which now fill full-only items such as
		// pref_key_color_random_time and pref_key_2016.
		Settings paid = open(PaidSettings.class, new Intent());
		assertEquals("After 12 hours", summary(paid, "pref_key_color_random_time"));
		assertEquals("Radial", summary(paid, "pref_key_2016"));
		assertNull(paid.findPreference("pref_key_colors_locked"));
	}

	@Test
	public void dateDialogStoresTheDateAndUpdatesTheSummary() {
		Settings activity = open();
		click(activity, "key_pref_countdown_date");

		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar pick = Calendar.getInstance();
		// Forty days ahead keeps the picked date in the future whatever today is.
		pick.add(Calendar.DATE, 40);
		dialog.updateDate(pick.get(Calendar.YEAR), pick.get(Calendar.MONTH), pick.get(Calendar.DATE));
		clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals(pick.get(Calendar.YEAR), prefs.getInt("pref_key_countdown_year", 0));
		// The month is stored zero-based, as Calendar gives it. The default of -1 keeps a missing
		// key from passing, since 0 is a valid month (January).
		assertEquals(pick.get(Calendar.MONTH), prefs.getInt("pref_key_countdown_month", -1));
		assertEquals(pick.get(Calendar.DATE), prefs.getInt("pref_key_countdown_day", 0));
		// The summary is expected in the default locale's FULL date format.
		assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(pick.getTime()),
			summary(activity, "key_pref_countdown_date"));
	}

	@Test
	public void cameraScenesKeepOneSceneChecked() {
		Settings main = open();
		click(main, "pref_screen_key_camerascenes");
		// The sub-screen is not nested: tapping its entry starts Settings again with the Screen
		// name as the intent action, which is then reopened below.
		Intent intent = nextStarted(main);
		assertEquals(Settings.Screen.CAMERA_SCENES.name(), intent.getAction());

		Settings scenes = open(Settings.class, intent);
		String[] keys = {"key_pref_scene_front", "key_pref_scene_cyclic_slow_motion_numbers", "key_pref_scene_orbit",
			"key_pref_scene_close_up", "key_pref_scene_side", "key_pref_scene_fireworks"};
		// Every scene starts checked and each tap unchecks one; the tap on the sixth would leave
		// none checked.
		for (String key : keys)
			click(scenes, key);

		for (int i = 0; i < keys.length - 1; i++)
			assertFalse(keys[i], prefs.getBoolean(keys[i], true));
		// Unchecking the last one left is undone.
		assertTrue(prefs.getBoolean("key_pref_scene_fireworks", false));
		assertTrue(checked(scenes, "key_pref_scene_fireworks"));
	}

	@Test
	public void cameraModesActAsOneGroup() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE);
		// The gyroscope has to be registered before open(), because the hologram mode is only
		// offered when the sensor exists.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		Settings activity = open();

		click(activity, "key_pref_hologram");
		assertTrue(checked(activity, "key_pref_hologram"));
		// Checking hologram unchecks automatic camera, both on screen and in the stored value.
		assertFalse(checked(activity, "key_pref_automaticcamera"));
		assertFalse(prefs.getBoolean("key_pref_automaticcamera", true));

		click(activity, "key_pref_manualcamera");
		assertFalse(prefs.getBoolean("key_pref_hologram", true));
		// Unchecking the only checked mode checks it again.
		click(activity, "key_pref_manualcamera");
		assertTrue(prefs.getBoolean("key_pref_manualcamera", false));
		assertTrue(checked(activity, "key_pref_manualcamera"));
	}

	@Test
	public void hologramIsGoneWithoutGyroscope() {
		Settings activity = open();
		// With no gyroscope registered, both the hologram item and its separator are removed.
		assertNull(activity.findPreference("key_pref_hologram"));
		assertNull(activity.findPreference("pref_cat_hologram_separator"));

		click(activity, "key_pref_manualcamera");
		assertFalse(checked(activity, "key_pref_automaticcamera"));
		click(activity, "key_pref_automaticcamera");
		// The two remaining modes still exclude each other.
		assertFalse(prefs.getBoolean("key_pref_manualcamera", true));
	}

	@Test
	public void unlockedColoursScreenKeepsExactlyOneColour() {
		// Only the paid version has an unlocked pref_key_colors entry to tap.
		Settings main = open(PaidSettings.class, new Intent());
		click(main, "pref_key_colors");
		Intent started = nextStarted(main);
		assertEquals(Settings.Screen.SCENE_COLORS.name(), started.getAction());

		Settings colors = open(PaidSettings.class,
			new Intent(main, PaidSettings.class).setAction(started.getAction()));
		String[] keys = colors.getResources().getStringArray(R.array.resources_colors_keys);
		click(colors, "key_pref_colors_red_white_blue");
		click(colors, "key_pref_colors_orange_red_purple");

		// The chosen colour's key is also stored as a string under pref_key_colors.
		assertEquals("key_pref_colors_orange_red_purple", prefs.getString("pref_key_colors", null));
		// A key counts only if it is checked both on screen and in the stored values, so exactly
		// one key must agree in both places.
		int checkedCount = 0;
		for (String key : keys)
			if (checked(colors, key) && prefs.getBoolean(key, false))
				checkedCount++;
		assertEquals(1, checkedCount);
		assertTrue(checked(colors, "key_pref_colors_orange_red_purple"));
	}

	@Test
	public void freeLockedItemOpensUnlockDialogAndBuyingIsRefused() {
		Settings activity = open();
		click(activity, "pref_key_colors_locked");
		// A locked item starts no activity; it shows the unlock dialog instead.
		assertNull(nextStarted(activity));

		AlertDialog dialog = fragmentDialog(activity, "iabunlockdialog");
		// The positive button calls doBuyClick; with the default billing manager no purchase
		// completes.
		clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

		assertTrue(activity.isFreeVersion());
		assertNull(activity.findPreference("pref_key_colors"));
		// Still locked: the premium button offers the unlock again.
		activity.findViewById(R.id.actionPremium).performClick();
		idle();
		assertTrue(fragmentDialog(activity, "iabunlockdialog").isShowing());
	}

	@Test
	public void rateDialogIsDueAfterResumesAndWaitAndOpensTheStore() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ResolveInfo service = app.getPackageManager().queryIntentServices(
			new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(PACKAGE), PackageManager.GET_META_DATA).get(0);
		LiveWallpaperShadow.sInfo = new WallpaperInfo(app, service);

		// Settings itself is declared in the manifest and so has its theme, which is why open() is
		// not needed here.
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings activity = controller.get();
		// With the resume from setup() this makes three resumes, yet no rate dialog is shown,
		// because only a little simulated time has passed.
		controller.pause().resume().pause().resume();
		assertNull(activity.getFragmentManager().findFragmentByTag("ratedialog"));

		// Idling the paused looper also moves Robolectric's SystemClock, so elapsedRealtime passes
		// DialogRate's two-minute WAIT_TIME_MS.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		// One more resume now finds the prompt due and shows the "ratedialog" fragment.
		controller.pause().resume();
		idle();
		clickDialogButton(fragmentDialog(activity, "ratedialog"), DialogInterface.BUTTON_POSITIVE);

		// Rating stores "nosomore" and opens the store app URI of the wallpaper's own package.
		assertTrue(prefs.getBoolean("nosomore", false));
		assertEquals("market://details?id=" + PACKAGE, nextStarted(activity).getDataString());
	}

	@Test
	public void upButtonFinishes() {
		Settings activity = open();
		ActionBar actionBar = activity.getSupportActionBar();
		// Checks the home-as-up bit in the action bar's display-option mask.
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareAndSupportMenuItemsStartTheirIntents() {
		Settings activity = open();

		// The share item wraps an ACTION_SEND intent in a chooser; its text ends with the store
		// web address followed by the package, as CommonActions.actionShare builds it.
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
			.endsWith("https://play.google.com/store/apps/details?id=" + PACKAGE));

		// The action_settings item leads to the support e-mail, an ACTION_SENDTO intent with a
		// mailto URI, as CommonActions.actionSupport builds it.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent support = nextStarted(activity);
		assertEquals(Intent.ACTION_SENDTO, support.getAction());
		assertEquals("mailto", support.getData().getScheme());
	}

	@Test
	public void visitUsAndPromoEntriesOpenTheirPages() {
		Settings activity = open();

		click(activity, "visitus");
		assertEquals("http://www.appmaker.example/apps", nextStarted(activity).getDataString());

		PreferenceCategory promo = (PreferenceCategory) activity.findPreference("pref_cat_morelws_locked");
		// Four promo entries are expected, the first titled from its resource.
		assertEquals(4, promo.getPreferenceCount());
		assertEquals("Christmas Time", promo.getPreference(0).getTitle());
		click(activity, "pref_promo_christmas_countdown");
		// Uri.encode turns the trail's = and & into %3D and %26 so they stay inside the referrer
		// parameter. PromoAppsHelper drops the underscores, so CHRISTMAS_COUNTDOWN gives the
		// package christmascountdown.
		assertEquals("market://details?id=com.norlano.lw.christmascountdown&referrer=utm_source%3Dapp%26utm_medium%3Dsettings",
			nextStarted(activity).getDataString());
	}

	@Test
	public void adsConsentEntryShowsTheFormAndStoresTheChoice() {
		// The region is stored before opening, so the consent entry starts with the summary for
		// non-personalized ads.
		prefs.edit().putString("pref_region", "EU").commit();
		Settings activity = open();
		assertEquals("Showing less relevant Ads", summary(activity, "pref_ads_preferences"));

		click(activity, "pref_ads_preferences");
		// Accepting the consent form stores both the personalized choice and the fact that consent
		// was collected.
		clickDialogButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertTrue(prefs.getBoolean("pref_adpersonal", false));
		assertTrue(prefs.getBoolean("pref_adconsentcollected", false));
		assertEquals("Showing relevant Ads", summary(activity, "pref_ads_preferences"));
	}

	@Test
	public void welcomeExtrasScrollToTheirSections() {
		// Each pair maps an extra name to the key of the category it should scroll to; the extra
		// is a boolean true, as WelcomeBaseActivity.startSettingsActivity sends it.
		String[][] cases = {
			{Settings.ExtraKey.INTENT_EXTRA_COLORS.name(), "pref_cat_colors"},
			{Settings.ExtraKey.INTENT_EXTRA_SHAPE.name(), "pref_cat_year"},
			{Settings.ExtraKey.INTENT_EXTRA_COUNTDOWN.name(), "pref_cat_countdown"},
		};
		for (String[] c : cases) {
			Settings activity = open(Settings.class, new Intent().putExtra(c[0], true));
			ListView list = activity.getListView();
			// Out of touch mode the list moves on from the header to the section's first item.
			Preference first = (Preference) list.getAdapter().getItem(list.getFirstVisiblePosition());
			PreferenceCategory section = (PreferenceCategory) activity.findPreference(c[1]);
			// The first visible row must be the category header itself or one of the preferences
			// inside it.
			assertTrue(c[0], first == section || section.findPreference(first.getKey()) == first);
		}
	}
}
