/*
 * Preference activity for the countdown wallpaper, built on SettingsBasePreferenceActivity. initUI
 * declares the keys whose summaries are refreshed, the promo apps and the three Screen layouts.
 * initScreen then prepares the screen being shown: it fills mPrefKeysArray with color or scene
 * keys and removes the hologram options when the device has no gyroscope. onPreferenceTreeClick
 * either relaunches this activity for a sub-screen, runs checkbox-group checks over those same
 * arrays, or opens the date dialog. The picked date is stored as three int preferences, which
 * updateSummary formats back into text.
 */
package com.norlano.lw.newyearscountdown;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norlano.analytics.AnalyticsTracker;
import com.norlano.lw.newyearscountdown.ads.ScreenAds;
import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.wallpaper.CountdownRenderer;
import com.norlano.lw.newyearscountdown.ui.ContextView;
import com.norlano.ui.SettingsBasePreferenceActivity;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.promo.PromoAppsHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * A settings activity used to show options to be modified.
 * 
 */

public class Settings extends SettingsBasePreferenceActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Extras the welcome screen sends when it opens this activity; in initUI each is paired with
     * two numbers in the MAIN setting action.
     */
    public enum ExtraKey {
        INTENT_EXTRA_SHAPE,
        INTENT_EXTRA_COLORS,
        INTENT_EXTRA_COUNTDOWN,
    }

    /**
     * Sub-screens this activity can show. initUI maps each one to a preference XML, and
     * onPreferenceTreeClick uses the name as the intent action when it reopens the activity.
     */
    public enum Screen {
        MAIN,
        CAMERA_SCENES,
        SCENE_COLORS,
    }

    /**
     * Offsets added to a color preference's order when computing the auto-scroll position;
     * orderPrefColors picks one for each color key.
     */
    static final int CONTRAST_COLORS_SIZES = 0,
                     WARM_COLORS_SIZES = 20,
                     COOL_COLORS_SIZES = 27,
                     HARMONIC_COLORS_SIZES = 11;

    /**
     * Index in the color key array whose preference counts as checked when nothing is stored, so
     * with no saved choice the auto-scroll lands on that entry.
     */
    public static final int PREF_DEFAULT_COLOR = 13;


    /**
     * Set in initScreen when the hologram preferences are removed; onPreferenceTreeClick then
     * leaves the hologram key out of the camera checkbox group.
     */
    boolean mDeleteHologramPref = false;

    /**
     * One offset per entry of resources_colors_keys, in the same order. initScreen adds
     * orderPrefColors[i] to the order of the first checked color, so this array must be at least
     * as long as that key list.
     */
    public static final int[] orderPrefColors = {
        WARM_COLORS_SIZES, COOL_COLORS_SIZES, COOL_COLORS_SIZES, COOL_COLORS_SIZES, COOL_COLORS_SIZES, 0, WARM_COLORS_SIZES, 0, WARM_COLORS_SIZES, 0, HARMONIC_COLORS_SIZES, 0, 0, 0, HARMONIC_COLORS_SIZES, WARM_COLORS_SIZES, COOL_COLORS_SIZES, HARMONIC_COLORS_SIZES, HARMONIC_COLORS_SIZES, 0, HARMONIC_COLORS_SIZES, WARM_COLORS_SIZES, HARMONIC_COLORS_SIZES, 0, HARMONIC_COLORS_SIZES, 0,
    };

    @Override
    protected FlavorConfigBase getFlavorConfig() {
        return new AdMobHelper(this);
    }

    // the flavor name compared against the TV flavor
    @Override
    protected boolean generateFollowUs() {
        return !"free".equals("tv");
    }

    @Override
    protected AdsHelperInterface getAdsHelper() {
        return new ScreenAds(this, AdsHelperInterface.AdScreen.SETTINGS);
    }

    @Override
    protected AnalyticsTracker getAnalytics() {
        return new ContextView(this);
    }

    /**
     * Opens the date dialog at the stored month and day in the current year, or next year if that
     * day has already passed. For example, on Mar 1 2020 a stored Jan 1 opens at Jan 1 2021, while
     * Dec 31 opens at Dec 31 2020. Month is 0-based, as in Calendar, and defaults to January, day
     * to 1.
     */
    private void showDatePickerDialog() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = mPrefs.getInt("pref_key_countdown_month", 0);
        int day = mPrefs.getInt("pref_key_countdown_day", 1);

        Calendar now = Calendar.getInstance();
        Calendar userPick = Calendar.getInstance();

        userPick.set(year, month, day);

        // userPick keeps the current time of day and is created after now, so a stored date equal
        // to today does not count as passed.
        if (now.compareTo(userPick) >= 1)
            year += 1;

        DatePickerDialog dpd = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dpd = new DatePickerDialog(this, this, year, month, day);
        else
            dpd = new DatePickerDialog(this, this, year, month, day);

        // Min and max dates are only set from API 11 on; older devices get an unbounded picker,
        // and onDateSet's own past-date check then handles picks before today.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DatePicker datePicker = dpd.getDatePicker();

            datePicker.setMinDate(cal.getTimeInMillis());

            // Max is one day plus one year after now, e.g. Mar 1 2020 gives Mar 2 2021, so next
            // year's occurrence of today stays selectable. Since Calendar is lenient by default, a
            // DATE past the month's end rolls into the next month.
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);

            datePicker.setMaxDate(cal.getTimeInMillis());
        }

        dpd.show();
    }

    /**
     * Saves the picked date, moving it to next year if it has already passed, then refreshes the
     * countdown date summary.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        Calendar userPick = Calendar.getInstance();
        userPick.set(year, month, day);
        if (now.compareTo(userPick) >= 1)
            year += 1;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("pref_key_countdown_year", year);
        editor.putInt("pref_key_countdown_month", month);
        editor.putInt("pref_key_countdown_day", day);

        // Commit the edits!
        editor.commit();

        // Index 1 of the list built in initUI is key_pref_countdown_date, so reordering that list
        // changes which summary is refreshed here. commit writes synchronously, so updateSummary
        // reads the new values.
        updateSummary(mPreferenceKeysToUpdateArrayList.get(1));
    }

    /**
     * Runs for the screen being shown. Only SCENE_COLORS and CAMERA_SCENES fill mPrefKeysArray,
     * which the click handlers later read. The hologram check runs for every screen.
     */
    @Override
    public void initScreen(SettingsBasePreferenceActivity.SettingAction settingAction) {
        if (settingAction.mPreferenceScreen == Screen.SCENE_COLORS) {

            String scene = mPrefs.getString(mBasePrefKey, mBaseDefaultValue);
            mPrefKeysArray = AttributesHelper.getArrayResourcesStringValues(this, R.array.resources_colors_keys);
            for (int i = 0; i < mPrefKeysArray.length; i++) {
                // Only index PREF_DEFAULT_COLOR defaults to checked, so with nothing stored the
                // loop stops there; break keeps the first checked color when several are on.
                if (mPrefs.getBoolean(mPrefKeysArray[i], i == PREF_DEFAULT_COLOR)) {
                    // Every color key must exist as a preference on this screen, since
                    // findPreference returns null for an absent key.
                    mAutoScrollIndex = findPreference(mPrefKeysArray[i]).getOrder() + orderPrefColors[i];

                    mAutoScroll = true;

                    break;
                }
            }
            mPrefKeysArray = AttributesHelper.getArrayResourcesStringValues(this, R.array.resources_colors_keys);
        }
        if (settingAction.mPreferenceScreen == Screen.CAMERA_SCENES) {
            CountdownRenderer.Scene[] sceneValues = CountdownRenderer.Scene.values();
            // One key per Scene value except the last, named key_pref_ plus the lower-cased enum
            // name, each checked by default.
            mPrefKeysArray = new String[sceneValues.length - 1];
            mPrefKeysArrayDefaultValues = new boolean[mPrefKeysArray.length];
            for (int i = 0; i < mPrefKeysArray.length; i++) {
                mPrefKeysArray[i] = "key_pref_" + sceneValues[i].name().toLowerCase();
                mPrefKeysArrayDefaultValues[i] = true;
            }
            // 2 scenes for the free version
            if (isFreeVersion()) {
                // The free version starts with scenes 1 and 5 unchecked. This needs at least seven
                // Scene values, or index 5 is out of range.
                mPrefKeysArrayDefaultValues[1] = false;
                mPrefKeysArrayDefaultValues[5] = false;
            }
        }

        // we remove de hologram preference if we are running the TV app version, or if the device doesn't have the sensor
        mDeleteHologramPref = "free".contains("tv");

        final SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // A missing gyroscope removes the hologram options, whatever the flavor check set.
        if (gyroscope == null)
            mDeleteHologramPref = true;

        if (mDeleteHologramPref) {
            // On a screen without these entries findPreference returns null and a step below
            // throws; the catch logs it and leaves the screen unchanged.
            try {
                // we remove separator and HOLOGRAM category
                getPreferenceScreen().removePreference(findPreference("pref_cat_hologram_separator"));
                PreferenceCategory prefCatHologram = (PreferenceCategory) findPreference("pref_cat_hologram");
                prefCatHologram.removeAll();
                getPreferenceScreen().removePreference(prefCatHologram);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void initUI() {
        // Keys whose summaries are refreshed. Order matters, because onDateSet reaches the
        // countdown date entry by index 1.
        mPreferenceKeysToUpdateArrayList = new ArrayList<PreferenceKey>() {{
                add(new PreferenceKey(Screen.MAIN, "pref_key_version", true, false));
                add(new PreferenceKey(Screen.MAIN, "key_pref_countdown_date", true, false));
                add(new PreferenceKey(Screen.MAIN, "pref_key_sceneswitchtime", true, false));
                add(new PreferenceKey(Screen.MAIN, "pref_key_days_showing_message", true, false));
                add(new PreferenceKey(Screen.MAIN, "key_pref_yearnumber", true, false));
                add(new PreferenceKey(Screen.MAIN, "pref_key_color_random_time", true, true));
                add(new PreferenceKey(Screen.MAIN, "pref_key_2016", true, true));
            }

            // Used to update summary of a pref key
        };


        mFeaturedFreeAppsFirstRow = new PromoAppsHelper.AppName[]{
                PromoAppsHelper.AppName.CHRISTMAS_TIME,
                PromoAppsHelper.AppName.XMAS_3D_TREE,
        };
        mFeaturedFreeAppsSecondRow = new PromoAppsHelper.AppName[]{
                PromoAppsHelper.AppName.CHRISTMAS_COUNTDOWN,
                PromoAppsHelper.AppName.CHRISTMAS_SANTA,
        };

        // Maps each Screen to the preference XML it inflates and to the intent extras it accepts;
        // only MAIN takes extras.
        mSettingActions = new SettingAction[] {
            new SettingAction(Screen.MAIN, R.xml.preferences, new SettingIntentExtra[]{new SettingIntentExtra(ExtraKey.INTENT_EXTRA_SHAPE, 16, -1), new SettingIntentExtra(ExtraKey.INTENT_EXTRA_COLORS, 10, -1), new SettingIntentExtra(ExtraKey.INTENT_EXTRA_COUNTDOWN, 20, -1)}),
            new SettingAction(Screen.CAMERA_SCENES, R.xml.pref_camera_scenes, new SettingIntentExtra[]{}),
            new SettingAction(Screen.SCENE_COLORS, R.xml.pref_scene_colors, new SettingIntentExtra[]{}),
        };

    }

    /**
     * Checks run in order and each handled case returns, so a key reaches the date check only if
     * nothing earlier matched.
     */
    @Override
    public void onPreferenceTreeClick(String key) {
        if (key.equalsIgnoreCase("pref_screen_key_camerascenes")) {
            // Opens a new instance of this activity, passing the Screen name as the intent action.
            Intent i = new Intent(this, Settings.class);
            i.setAction(Screen.CAMERA_SCENES.name());
            startActivity(i);
            return;
        }
        if (key.equalsIgnoreCase("pref_key_colors")) {
            // In the free version this entry opens nothing, since no later check matches
            // pref_key_colors.
            if (!isFreeVersion()) {
                Intent i = new Intent(this, Settings.class);
                i.setAction(Screen.SCENE_COLORS.name());
                startActivity(i);
                return;
            }
        }
        if (key.equalsIgnoreCase("key_pref_manualcamera")
                || key.equalsIgnoreCase("key_pref_automaticcamera") || key.equalsIgnoreCase("key_pref_hologram")) {

            String[] autoPrefsArray = {
                    "key_pref_manualcamera", "key_pref_automaticcamera", "key_pref_hologram"
            };

            // Without the hologram preference the group shrinks to the two camera modes, because
            // initScreen removed that preference.
            if (mDeleteHologramPref == true) {
                String[] autoPrefsArrayNoHologram = {
                        "key_pref_manualcamera", "key_pref_automaticcamera"
                };
                autoPrefsArray = autoPrefsArrayNoHologram;

            }
            verifyCheckboxGroup(key, autoPrefsArray, true);
            return;
        }

        // Color checkboxes are handled only in the full version and are checked against
        // mPrefKeysArray, which initScreen filled for SCENE_COLORS.
        if (key.contains("key_pref_colors_") && !isFreeVersion()) {
            refreshCheckGroupPreference(mPrefKeysArray, key, "pref_key_colors");
            return;
        }


        // Scene keys are validated against the keys and defaults initScreen built for
        // CAMERA_SCENES; the two arrays share indices.
        if (key.contains("key_pref_scene_")) {

            verifyAtLeastOneCheckIsActive(key, mPrefKeysArray, mPrefKeysArrayDefaultValues);
            return;
        }

        if (key.equalsIgnoreCase("key_pref_countdown_date")) {
            showDatePickerDialog();
        }
    }

    @Override
    public void updateSummary(SettingsBasePreferenceActivity.PreferenceKey preferenceKey) {
        super.updateSummary(preferenceKey);

        String key = preferenceKey.mPreferenceKey;
        Preference pref = preferenceKey.mPreference;

        // Any failure, such as a cast or a number parse error, is swallowed by the empty catch and
        // leaves the summary as it was.
        try {
            // The shape preference gets a 48dp icon for the chosen shape in its view, and the
            // method returns before the text summary code.
            if (key.equals("pref_key_2016")) {
                LinearLayout view = (LinearLayout) pref.getView(null,
                        null);

                ImageView logo = new ImageView(
                        getBaseContext());

                view.setVisibility(View.VISIBLE);
                int width = (int) dipToPixels(getBaseContext(),
                        48f);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        width, width);
                logo.setLayoutParams(params);

                // Old children are removed so repeated refreshes do not stack icons.
                int count = view.getChildCount();
                if (count > 0)
                    view.removeViews(0, count);

                view.addView(logo);
                view.setMinimumWidth(0);

                // The stored value defaults to sphere; a value not listed here leaves the summary
                // unchanged and the icon empty.
                if (mPrefs.getString(
                        key,
                        "sphere").equals("sphere")) {
                    pref.setSummary(getResources().getString(R.string.sphere));
                    logo.setImageResource(R.drawable.shape_sphere);
                } else if (mPrefs.getString(
                        key,
                        "sphere").equals("sprinkle")) {
                    pref.setSummary(getResources().getString(R.string.sprinkle));
                    logo.setImageResource(R.drawable.shape_sphere2);
                } else if (mPrefs.getString(
                        key,
                        "sphere").equals("radial")) {
                    pref.setSummary(getResources().getString(R.string.radial));
                    logo.setImageResource(R.drawable.shape_radial);
                } else if (mPrefs.getString(
                        key,
                        "sphere").equals("strech_radial")) {
                    pref.setSummary(getResources().getString(R.string.strech_radial));
                    logo.setImageResource(R.drawable.shape_radial2);
                }

                // The list adapter is notified so the rebuilt view is redrawn.
                ListView list = (ListView) this.findViewById(android.R.id.list);
                if (list != null) {
                    BaseAdapter listAdapter = (BaseAdapter) list.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }

                return;
            }

            String summary = "";
            if (key.equals("key_pref_yearnumber")) {
                // These defaults only affect the text: with nothing stored it reads 2016, 15, or
                // R.string.after, 30 and R.string.seconds.
                summary = mPrefs.getString(
                        "key_pref_yearnumber", "2016");
            } else if (key
                    .equals("pref_key_days_showing_message")) {
                summary = mPrefs
                        .getString(
                                "pref_key_days_showing_message",
                                "15");
            } else if (key
                    .equals("pref_key_sceneswitchtime")) {
                summary = getResources().getString(R.string.after)
                        + " "
                        + mPrefs.getString(
                        "pref_key_sceneswitchtime",
                        "30") + " "
                        + getResources().getString(R.string.seconds);

            } else if (key.equals("pref_key_color_random_time")) {
                // A non-numeric stored string throws NumberFormatException, and the catch below
                // then leaves the old summary.
                int minutesDuration = Integer.valueOf(mPrefs.getString(
                        "pref_key_color_random_time", "1440"));
                String timeInText = "";
                String timeInNumbers = "";
                // Only 1440, 720, 360 and 120 minutes get their own wording; any other value, such
                // as 30, is shown as 30 minutes.
                if (minutesDuration == 60 * 24) {
                    timeInText = getResources().getString(
                            R.string.day);
                    timeInNumbers = "1";
                } else if (minutesDuration == 60 * 12) {
                    timeInText = getResources().getString(
                            R.string.hours);
                    timeInNumbers = "12";
                } else if (minutesDuration == 60 * 6) {
                    timeInText = getResources().getString(
                            R.string.hours);
                    timeInNumbers = "6";
                } else if (minutesDuration == 60 * 2) {
                    timeInText = getResources().getString(
                            R.string.hours);
                    timeInNumbers = "2";
                } else {
                    timeInText = getResources().getString(
                            R.string.minutes);
                    timeInNumbers = "30";
                }

                summary = getResources().getString(R.string.after)
                        + " " + timeInNumbers + " " + timeInText;

            } else if (key.equals(("key_pref_countdown_date"))) {

                // Month is 0-based and defaults to January; year defaults to 2016 before the
                // rollover below.
                Calendar cal = Calendar.getInstance();
                cal.set(mPrefs.getInt(
                                "pref_key_countdown_year", 2016),
                        mPrefs.getInt(
                                "pref_key_countdown_month", 0),
                        mPrefs.getInt(
                                "pref_key_countdown_day", 1));

                Calendar now = Calendar.getInstance();

                // A passed date moves to its next occurrence, as in the dialog: the current year
                // while it is still ahead, else the next. For example, read on Mar 1 2020, Dec 31
                // 2016 shows Dec 31 2020 and Jan 1 2016 shows Jan 1 2021.
                if (now.compareTo(cal) >= 1)
                    cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
                if (now.compareTo(cal) >= 1)
                    cal.set(Calendar.YEAR, now.get(Calendar.YEAR) + 1);

                // FULL style formats the date in the device locale, including the weekday.
                DateFormat f = DateFormat.getDateInstance(DateFormat.FULL);
                Date date = new Date();
                date.setTime(cal.getTimeInMillis());
                summary = f.format(date);

            } else {
                // Keys with no case here keep the summary set by super.updateSummary.
                return;
            }
            // Set the summary text
            pref.setSummary(summary);

        } catch (Exception e) {
        }
    }



}
