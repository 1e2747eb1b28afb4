/*
 * Builds one of several preference screens per launch and hides or shows entries depending on
 * whether this build is free and whether a purchase has unlocked it. The screen is picked by
 * matching the launching intent's action against mSettingActions, with entry 0 as the default.
 * Subclasses supply the ads helper and the flavor config, and must set mSettingActions and
 * mPreferenceKeysToUpdateArrayList before onCreate reads them; initUI() is the hook called for
 * that. mFreeVersionUnlocked is refreshed from the billing manager and feeds isFreeVersion(),
 * which gates ads, promo entries, locked-item clicks and the removal lists. Billing callbacks
 * re-run removePreferences() to swap those lists when the purchase state changes. Summaries bound
 * through mPreferenceKeysToUpdateArrayList are refreshed on resume, and on shared-preference
 * changes while the listener is registered between onResume and onPause.
 */
package com.norlano.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.UiModeManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.norlano.analytics.AnalyticsStub;
import com.norlano.analytics.AnalyticsTracker;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.billing.IabBaseManager;
import com.norlano.ui.billing.IabInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.gdpr.GDPRBaseManager;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.preferences.Icon;
import com.norlano.ui.promo.PromoAppsHelper;
import com.norlano.ui.promo.StoreSettings;

import java.util.ArrayList;

/**
 * The framework PreferenceActivity APIs used here (addPreferencesFromResource, findPreference,
 * getFragmentManager) are deprecated, hence the suppression. The activity is also the listener for
 * the rate and unlock dialogs, ads, billing and consent callbacks, so each callback below works on
 * state built in onCreate.
 */
@SuppressWarnings("deprecation")
public abstract class SettingsBasePreferenceActivity extends
	AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		DialogIabUnlock.ActionsInterface, DialogRate.ActionsInterface, AdsActionsInterface,
		IabInterface, GDPRBaseManager.GDPRActionsInterface {

	/**
	 * Created by getAdsHelper() in onCreate. It also supplies the consent manager, so it must
	 * exist before mGDPRManager is read.
	 */
	public AdsHelperInterface mAdsHelperInterface;

	/**
	 * Each field is non-null while its dialog is up and acts as a guard against showing a second
	 * copy. Every dialog button callback resets it to null.
	 */
	DialogFragment mDialogFragmentIABUnlock, mDialogFragment;

	/**
	 * Backed by a preferences file named after the package, as set in onCreate, rather than the
	 * default shared preferences file.
	 */
	public SharedPreferences mPrefs;

	public AnalyticsTracker mAnalytics;

	/**
	 * Created in onCreate through getIabManager(). It is disposed and set to null in onDestroy.
	 */
	IabBaseManager mIabManager;
	GDPRBaseManager mGDPRManager;
	/**
	 * Supplies the store and whether this build is the free flavor. isFreeVersion() dereferences
	 * it, so it must be set before any such call.
	 */
	FlavorConfigBase mFlavorConfig;

	/**
	 * Explicit description of what to hide on one screen. When mPreferenceGroupKeys is non-null it
	 * replaces the automatic scan for _locked keys in onCreate.
	 */
	public class PreferenceGroupKeys {

		/**
		 * Values for mVisibleOnFreeVersion. A group is removed when isFreeVersion() differs from
		 * that flag, so true removes it from the full build and false removes it from the free
		 * build.
		 */
		public static final boolean REMOVE_FROM_FULL_VERSION = true;
		public static final boolean REMOVE_FROM_FREE_VERSION = false;

		Enum mScreenType;
		/**
		 * Key of a top-level separator removed together with the group. Null leaves separators
		 * alone.
		 */
		String mPreferenceSeparator;
		String mPreferenceCategory;
		/**
		 * Keys inside mPreferenceCategory to remove. When null, the whole category is emptied and
		 * taken off the screen.
		 */
		String[] mPreferences;
		boolean mVisibleOnFreeVersion;

		public PreferenceGroupKeys(Enum pScreenType,
		                           boolean pVisibleOnFreeVersion, String pPreferenceSeparator,
		                           String pPreferenceCategory, String[] pPreferences) {
			mScreenType = pScreenType;
			mVisibleOnFreeVersion = pVisibleOnFreeVersion;
			mPreferenceSeparator = pPreferenceSeparator;
			mPreferenceCategory = pPreferenceCategory;
			mPreferences = pPreferences;
		}

	}

	public PreferenceGroupKeys[] mPreferenceGroupKeys;

	/**
	 * A boolean intent extra a screen reacts to. When the launching intent carries this enum name
	 * set to true, the list scrolls to mAutoScrollIndex on resume. If mClickElement is 0 or more,
	 * that row is also clicked right away.
	 */
	public class SettingIntentExtra {

		public Enum mIntentExtra;
		public int mAutoScrollIndex;
		public int mClickElement;

		public SettingIntentExtra(Enum pOpenAction) {
			// The defaults scroll to the top and click nothing, because -1 is below the >= 0 click
			// threshold.
			this(pOpenAction, 0, -1);
		}

		public SettingIntentExtra(Enum pOpenAction, int pAutoScrollIndex) {
			this(pOpenAction, pAutoScrollIndex, -1);
		}

		public SettingIntentExtra(Enum pOpenAction, int pAutoScrollIndex,
		                          int pClickElement) {
			mIntentExtra = pOpenAction;
			mAutoScrollIndex = pAutoScrollIndex;
			mClickElement = pClickElement;
		}

	}

	/**
	 * One reachable preference screen. Its enum name doubles as the intent action that reopens
	 * this activity on that screen. mPreferenceKey, when set, is the key of a preference whose
	 * click opens the screen.
	 */
	public class SettingAction {

		public Enum mPreferenceScreen;
		public int mPrefXMLResource;
		public SettingIntentExtra[] mIntentExtras;
		public String mPreferenceKey;

		public SettingAction(Enum pPreferenceScreen, int pPrefXMLResource,
		                     SettingIntentExtra[] pIntentExtras) {
			this(pPreferenceScreen, pPrefXMLResource, null, pIntentExtras);
		}

		public SettingAction(Enum pPreferenceScreen, int pPrefXMLResource,
		                     String pPreferenceKey, SettingIntentExtra[] pIntentExtras) {
			mPreferenceScreen = pPreferenceScreen;
			mPrefXMLResource = pPrefXMLResource;
			mIntentExtras = pIntentExtras;
			mPreferenceKey = pPreferenceKey;
		}

	}

	/**
	 * Must be non-empty once initUI() has run. Index 0 is the default main screen and is the only
	 * one that gets the about, version and ads-preference entries.
	 */
	public SettingAction[] mSettingActions;

	/**
	 * A preference whose summary updateSummary() rewrites. mPreference is resolved by key in
	 * onCreate only when mScreenType is the current screen, so entries for other screens keep a
	 * null preference.
	 */
	public class PreferenceKey {
		public Enum mScreenType;
		public Preference mPreference;
		public String mPreferenceKey;
		/**
		 * mUpdateOnChange refreshes the summary when this key changes in storage.
		 * mUpdateOnlyOnFullVersion skips the onResume refresh while isFreeVersion() is true.
		 */
		public boolean mUpdateOnChange;
		public boolean mUpdateOnlyOnFullVersion;

		public PreferenceKey(Enum pScreenType, String pPreferenceKey,
		                     boolean pUpdateOnChange, boolean pUpdateOnlyOnFullVersion) {
			mScreenType = pScreenType;
			mPreferenceKey = pPreferenceKey;
			mUpdateOnChange = pUpdateOnChange;
			mUpdateOnlyOnFullVersion = pUpdateOnlyOnFullVersion;
		}

	}

	/**
	 * Never created in this class. The subclass must assign it before onCreate appends the version
	 * and ads entries.
	 */
	public ArrayList<PreferenceKey> mPreferenceKeysToUpdateArrayList;

	/**
	 * Preferences detached and reattached as a unit. With a null category the items sit directly
	 * on the screen. With a category and no items, the category itself is the unit.
	 */
	public class PreferencesGroup {

		ArrayList<Preference> mPreferences = new ArrayList<Preference>(5);
		PreferenceCategory mPreferenceCategory;

		public PreferencesGroup(PreferenceCategory pPreferenceCategory) {
			mPreferenceCategory = pPreferenceCategory;
		}

	}

	/**
	 * Filled only by onCreate's automatic scan. One list holds groups to hide while free, the
	 * other groups to hide when full; removePreferences() later swaps between them when the
	 * purchase state changes.
	 */
	ArrayList<PreferencesGroup> mAutomaticPreferenceGroupsToRemoveOnFreeVersion = new ArrayList<PreferencesGroup>(
		10);
	ArrayList<PreferencesGroup> mAutomaticPreferenceGroupsToRemoveOnFullVersion = new ArrayList<PreferencesGroup>(
		10);

	/**
	 * Set from a matched intent extra in onCreate and consumed once in onResume. onResume clears
	 * it, so later resumes don't scroll again.
	 */
	public boolean mAutoScroll = false;
	public int mAutoScrollIndex = 0;

	protected String mBasePrefKey;
	protected String mBaseDefaultValue;

	protected String[] mPrefKeysArray;
	protected boolean[] mPrefKeysArrayDefaultValues;

	// Currently shown preference screen.
	public Enum mCurrentPreferenceScreen;

	/**
	 * Handed to PromoAppsHelper. They are empty by default, and subclasses may fill them before
	 * onCreate builds the promo category.
	 */
	public PromoAppsHelper.AppName[] mFeaturedFreeAppsFirstRow = new PromoAppsHelper.AppName[0];
	public PromoAppsHelper.AppName[] mFeaturedFreeAppsSecondRow = new PromoAppsHelper.AppName[0];

	public PromoAppsHelper mPromoAppsHelper;

	/**
	 * Set once consent info has finished loading, whether it succeeded or failed. Clicking the
	 * ads-preferences row opens the consent form only after that.
	 */
	boolean mGDPRManagerLoaded = false;

	/**
	 * Starts true and is overwritten in onCreate from checkPurchaseState(). It is combined with
	 * the flavor in isFreeVersion().
	 */
	boolean mFreeVersionUnlocked = true;
	/**
	 * True when unlocking goes through in-app billing. When false, actionPremium opens the premium
	 * package's store page instead.
	 */
	boolean mIapBillingVersion = true;

	/**
	 * Steps run in a fixed order. Preferences file and purchase state come first, because
	 * isFreeVersion() reads both. Then initUI() sets up the subclass arrays, followed by screen
	 * choice, intent extras, main-screen about and ads entries, free/full removal, promo apps,
	 * ads, and finally summary bindings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.aui_pref_main);

		// Use a custom shared preferences file named after the package.
		getPreferenceManager().setSharedPreferencesName(getPackageName());

		// Read after the file name is set, so it points at the package-named file.
		mPrefs = getPreferenceManager().getSharedPreferences();

		mIabManager = getIabManager();

		mFlavorConfig = getFlavorConfig();

		// Global store setting read later by the store, share and support actions.
		StoreSettings.CURRENT_STORE = mFlavorConfig.getStore();
		// Must come before initUI() and every isFreeVersion() call below, since they read this
		// flag.
		mFreeVersionUnlocked = mIabManager.checkPurchaseState();

		// mSettingActions is dereferenced right after this call, so it must be ready when initUI()
		// returns.
		initUI();

		mAdsHelperInterface = getAdsHelper();
		// The activity is passed twice: as the context, and as the GDPRActionsInterface that
		// receives consent callbacks.
		mGDPRManager = mAdsHelperInterface.getGDPRManager(this, this);

		// -1 means no SettingAction matched. For example, an action equal to the name of
		// mSettingActions[2].mPreferenceScreen gives position 2 and inflates that entry's XML.
		int position = -1;

		if ((getIntent() != null) && (getIntent().getAction() != null)) {

			if (getIntent().getAction() != null)
				for (int j = 0; j < mSettingActions.length; j++) {
					if (getIntent().getAction().equals(
						mSettingActions[j].mPreferenceScreen.name())) {
						addPreferencesFromResource(mSettingActions[j].mPrefXMLResource);
						position = j;
						mCurrentPreferenceScreen = mSettingActions[j].mPreferenceScreen;
						break;
					}
				}
		}

		// Fallback for a launch with no action or an unknown one.
		if (position == -1) {

			// show default preference screen.

			addPreferencesFromResource(mSettingActions[0].mPrefXMLResource);
			position = 0;
			mCurrentPreferenceScreen = mSettingActions[0].mPreferenceScreen;

		}

		// Subclass hook, called after the XML is inflated but before extras and main-screen
		// entries are applied.
		initScreen(mSettingActions[position]);

		// Check for actions requested through intent extras.

		if ((getIntent() != null) && (getIntent().getExtras() != null)) {

			Bundle extras = getIntent().getExtras();

			// Every true extra overwrites mAutoScrollIndex, so when several match, the last one in
			// the array wins. The click position indexes the screen's root list as inflated so
			// far, before the main-screen entries below are appended.
			if (mSettingActions[position].mIntentExtras.length > 0)
				for (int i = 0; i < mSettingActions[position].mIntentExtras.length; i++) {
					if (extras.getBoolean(
						mSettingActions[position].mIntentExtras[i].mIntentExtra
							.name(), false)) {

						mAutoScrollIndex = mSettingActions[position].mIntentExtras[i].mAutoScrollIndex;
						mAutoScroll = true;

						if (mSettingActions[position].mIntentExtras[i].mClickElement >= 0)
							getPreferenceScreen()
								.onItemClick(
									null,
									null,
									mSettingActions[position].mIntentExtras[i].mClickElement,
									0);

					}
				}

		}

		setupActionBar();

		PreferenceScreen prefs = getPreferenceScreen();

		// Main screen only. About, version and separator entries from the XML are removed and
		// rebuilt so they always come last, in this order: optional ads section, separator,
		// follow-us category, version row.
		if (position == 0) {

			// Remove about preferences and add them again

			Preference prefAbout = prefs.findPreference("pref_cat_about");
			if (prefAbout != null) {
				((PreferenceCategory) prefAbout).removeAll();
				prefs.removePreference(prefAbout);
			}

			prefAbout = prefs.findPreference("pref_key_version");
			if (prefAbout != null)
				prefs.removePreference(prefAbout);

			prefAbout = prefs.findPreference("pref_cat_about_separator");
			if (prefAbout != null)
				prefs.removePreference(prefAbout);

			prefAbout = prefs.findPreference("key_pref_about_separator");
			if (prefAbout != null)
				prefs.removePreference(prefAbout);

			// The ads section appears only for free users whose stored region is EU. A missing
			// region reads as UNKNOWN, which is treated as non-EU.
			if (isFreeVersion() && mPrefs.getString("pref_region", "UNKNOWN").equals("EU")) {

				prefAbout = new Preference(this);
				prefAbout.setLayoutResource(R.layout.aui_pref_separator);
				prefAbout.setKey("pref_cat_ads_separator");
				prefAbout.setSelectable(false);

				prefs.addPreference(prefAbout);

				PreferenceCategory pCatAds = new PreferenceCategory(this);
				// The key ends in _locked, so the automatic scan below treats it as a locked
				// top-level category instead of scanning its children.
				pCatAds.setKey("pref_cat_ads_preferences_locked");
				pCatAds.setTitle(R.string.ads_preferences);

				prefs.addPreference(pCatAds);

				Preference adPref = new Preference(this);
				adPref.setKey(getString(R.string.pref_ads_preferences));
				adPref.setTitle(R.string.ads_preferences);
				adPref.setWidgetLayoutResource(R.layout.aui_pref_action);
				pCatAds.addPreference(adPref);

			}

			prefAbout = new Preference(this);
			prefAbout.setLayoutResource(R.layout.aui_pref_separator);
			prefAbout.setKey("pref_cat_about_separator");
			prefAbout.setSelectable(false);

			prefs.addPreference(prefAbout);

			// The separator above is added even when generateFollowUs() returns false.
			if (generateFollowUs()) {

				PreferenceCategory pCatAbout = new PreferenceCategory(this);
				pCatAbout.setKey("pref_cat_about");
				pCatAbout.setTitle(R.string.pref_follow);

				prefs.addPreference(pCatAbout);

				Icon pPrefVisitUs = new Icon(this, R.drawable.logo);
				pPrefVisitUs.setKey("visitus");
				pPrefVisitUs.setTitle(R.string.get_more_great_apps);
				pPrefVisitUs.setSummary(R.string.pref_visitus);
				pPrefVisitUs.setWidgetLayoutResource(R.layout.aui_pref_action);

				pCatAbout.addPreference(pPrefVisitUs);

			}

			// Disabled, unselectable row; updateSummary() fills in the app version on resume.
			prefAbout = new Preference(this);
			prefAbout.setKey("pref_key_version");
			prefAbout.setLayoutResource(R.layout.aui_pref_version);
			prefAbout.setSelectable(false);
			prefAbout.setEnabled(false);

			prefs.addPreference(prefAbout);

		}

		// Automatic mode. A key ending in _locked names the locked twin of the preference whose
		// key is that text without its last underscore part. For example, 'pref_speed_locked'
		// pairs with 'pref_speed'. Free users lose the real twin and keep the locked placeholder;
		// full users lose the _locked entry.
		if (mPreferenceGroupKeys == null) {

			// Catch-all groups with no category. They collect top-level locked items found
			// directly on the screen.
			PreferencesGroup mPrefGroupFree = new PreferencesGroup(null);
			mAutomaticPreferenceGroupsToRemoveOnFreeVersion.add(mPrefGroupFree);
			PreferencesGroup mPrefGroupFull = new PreferencesGroup(null);
			mAutomaticPreferenceGroupsToRemoveOnFullVersion.add(mPrefGroupFull);

			for (int i = 0; i < prefs.getPreferenceCount(); i++) {
				Preference pref = prefs.getPreference(i);

				String pKey = pref.getKey();

				// Categories not marked locked are scanned one level deep for locked children. A
				// child's twin is looked up across the whole screen with findPreference, but is
				// later removed through this category.
				if ((pKey != null) && (pref instanceof PreferenceCategory) && !pKey.endsWith("_locked")) {

					PreferenceCategory pCategory = (PreferenceCategory) pref;
					PreferencesGroup mPrefGroupFree2 = new PreferencesGroup(pCategory);
					PreferencesGroup mPrefGroupFull2 = new PreferencesGroup(pCategory);

					System.out.println("order cat:" + pCategory.getOrder());
					for (int j = 0; j < pCategory.getPreferenceCount(); j++) {
						Preference p = pCategory.getPreference(j);

						String pKey2 = p.getKey();

						System.out.println("order:" + p.getOrder());

						if ((pKey2 != null) && pKey2.endsWith("_locked")) {
							if (isFreeVersion()) {
								Preference prefToAdd = findPreference(pKey2
									.substring(0, pKey2.lastIndexOf("_")));

								if (prefToAdd != null)
									mPrefGroupFree2.mPreferences.add(prefToAdd);
							} else {

								mPrefGroupFull2.mPreferences.add(p);

							}
						}
					}

					// Empty groups are dropped, because a group with a category and no items would
					// remove the whole category.
					if (mPrefGroupFree2.mPreferences.size() > 0)
						mAutomaticPreferenceGroupsToRemoveOnFreeVersion.add(mPrefGroupFree2);

					if (mPrefGroupFull2.mPreferences.size() > 0)
						mAutomaticPreferenceGroupsToRemoveOnFullVersion.add(mPrefGroupFull2);
				} else {
					System.out.println("order nocat:" + pref.getOrder());
				}

				// Top-level locked entries. A locked category swaps with its twin category as a
				// whole (empty item list), while a single locked preference goes to the catch-all
				// group. A failed lookup or cast is swallowed, so a missing twin is simply not
				// tracked.
				if ((pKey != null) && pKey.endsWith("_locked")) {
					try {
						if (pref instanceof PreferenceCategory) {
							if (isFreeVersion()) {

								PreferenceCategory pCategory = (PreferenceCategory) findPreference(pKey
									.substring(0, pKey.lastIndexOf("_")));

								mAutomaticPreferenceGroupsToRemoveOnFreeVersion
									.add(new PreferencesGroup(pCategory));
							} else {
								mAutomaticPreferenceGroupsToRemoveOnFullVersion
									.add(new PreferencesGroup(
										(PreferenceCategory) pref));
							}

						} else {
							if (isFreeVersion()) {
								Preference prefToAdd = findPreference(pKey
									.substring(0, pKey.lastIndexOf("_")));

								if (prefToAdd != null)
									mPrefGroupFree.mPreferences.add(prefToAdd);
							} else {

								mPrefGroupFull.mPreferences.add(pref);

							}
						}

					} catch (Exception e) {

					}
				}

			}

			// Only the list for the current state is applied. The other list stays built so
			// removePreferences() can use it if the state changes.
			removePreferences(!isFreeVersion() ? mAutomaticPreferenceGroupsToRemoveOnFullVersion
				: mAutomaticPreferenceGroupsToRemoveOnFreeVersion);
		} else {
			// Explicit mode. A group is hidden when it targets the current screen and the free
			// state differs from mVisibleOnFreeVersion; for example, false on a free build hides
			// it. Missing keys throw inside per-item catches and are skipped.
			for (int i = 0; i < mPreferenceGroupKeys.length; i++) {
				if ((isFreeVersion() != mPreferenceGroupKeys[i].mVisibleOnFreeVersion)
					&& (mCurrentPreferenceScreen == mPreferenceGroupKeys[i].mScreenType)) {
					if (mPreferenceGroupKeys[i].mPreferenceSeparator != null)
						try {
							getPreferenceScreen().removePreference(
								findPreference(mPreferenceGroupKeys[i].mPreferenceSeparator));
						} catch (Exception e) {

						}

					if (mPreferenceGroupKeys[i].mPreferenceCategory != null)
						try {
							PreferenceCategory pPreferenceCategory = (PreferenceCategory) findPreference(mPreferenceGroupKeys[i].mPreferenceCategory);

							if (mPreferenceGroupKeys[i].mPreferences != null) {

								for (int j = 0; j < mPreferenceGroupKeys[i].mPreferences.length; j++) {
									try {
										pPreferenceCategory
											.removePreference(pPreferenceCategory
												.findPreference(mPreferenceGroupKeys[i].mPreferences[j]));
									} catch (Exception e) {

									}
								}
							} else {
								// With no item list the whole group goes: first the category's
								// children, then the category itself.
								pPreferenceCategory.removeAll();

								getPreferenceScreen().removePreference(
									pPreferenceCategory);
							}
						} catch (Exception e) {

						}

				}
			}
		}

		// Consent and promo content are set up for free-flavor builds and for unlocked users. A
		// non-free flavor with no purchase hides mainLayout instead.
		if (isFreeVersion() || mFreeVersionUnlocked) {

			mGDPRManager.requestConsentInfoUpdate();

			// Load promo ads....

			PreferenceCategory prefsCategory = (PreferenceCategory) findPreference("pref_cat_morelws_locked");

			// Promo entries are built only when the screen has the pref_cat_morelws_locked
			// category. First-row apps are added before second-row ones, each keyed by its
			// resource key so PromoAppsHelper.checkClick can match clicks.
			if (prefsCategory != null) {

				mPromoAppsHelper = new PromoAppsHelper(this,
					mFeaturedFreeAppsFirstRow, mFeaturedFreeAppsSecondRow);

				for (int i = 0; i < mPromoAppsHelper.mFirstAppNameList.length; i++) {

					PromoAppsHelper.AppData pApp = mPromoAppsHelper.mFirstAppNameList[i];

					Icon prefApp = new Icon(this, pApp.resourceIcon);

					prefApp.setKey(this.getString(pApp.resourcePrefKey));
					prefApp.setWidgetLayoutResource(R.layout.aui_pref_action);
					prefApp.setTitle(pApp.resourceName);
					prefApp.setSummary(pApp.resourceDescription);

					prefsCategory.addPreference(prefApp);

				}

				for (int i = 0; i < mPromoAppsHelper.mSecondAppNameList.length; i++) {

					PromoAppsHelper.AppData pApp = mPromoAppsHelper.mSecondAppNameList[i];

					Icon prefApp = new Icon(this, pApp.resourceIcon);

					prefApp.setKey(this.getString(pApp.resourcePrefKey));
					prefApp.setWidgetLayoutResource(R.layout.aui_pref_action);
					prefApp.setTitle(pApp.resourceName);
					prefApp.setSummary(pApp.resourceDescription);

					prefsCategory.addPreference(prefApp);

				}

				mPromoAppsHelper.getPreferences();

			}
		} else
			((LinearLayout) findViewById(R.id.mainLayout))
				.setVisibility(View.GONE);

		// Ads are initialised for every build. Pausing, resuming and destroying the banner are
		// gated by free state in the lifecycle methods.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.mainAdLayout);

		mAdsHelperInterface.initAds(this, adLayout);

		// Ads are personalized when the stored region is not EU, or when consent was collected and
		// personalisation allowed. For example, region EU with no consent collected gives false,
		// and region UNKNOWN gives true.
		mAdsHelperInterface.setPersonalized((mPrefs.getBoolean("pref_adpersonal",
			true) && mPrefs.getBoolean("pref_adconsentcollected",
			false)) || (!mPrefs.getString("pref_region", "UNKNOWN").equals("EU")));

		mAdsHelperInterface.requestAds();

		// Both built-in bindings belong to the main screen. The version row refreshes only on
		// resume (mUpdateOnChange false); the ads row also refreshes when its key changes.
		mPreferenceKeysToUpdateArrayList.add(new PreferenceKey(
			mSettingActions[0].mPreferenceScreen,
			getString(R.string.pref_key_version), false, false));

		mPreferenceKeysToUpdateArrayList.add(new PreferenceKey(
			mSettingActions[0].mPreferenceScreen,
			getString(R.string.pref_ads_preferences), true, false));

		// Preferences are bound only for the screen shown now. Entries for other screens keep
		// mPreference null, which onSharedPreferenceChanged checks before updating.
		for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++)
			if (mPreferenceKeysToUpdateArrayList.get(i).mScreenType == mCurrentPreferenceScreen)
				mPreferenceKeysToUpdateArrayList.get(i).mPreference = findPreference(mPreferenceKeysToUpdateArrayList
					.get(i).mPreferenceKey);

		// Assigned last; onResume is its first reader.
		mAnalytics = getAnalytics();

	}

	/**
	 * Set up the {@link ActionBar}, if it is available.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Empty by default. Subclasses override it to configure the chosen screen.
	 */
	public void initScreen(SettingAction pSettingAction) {
	}

	/**
	 * With in-app billing the unlock dialog is shown; otherwise the store page of the premium
	 * package opens, tagged for the settings screen.
	 */
	public void actionPremium(View view) {
		if (!mIapBillingVersion) {
			StoreSettings.openStore(this, StoreSettings.CURRENT_STORE,
				getPremiumPackageName(), mAdsHelperInterface.getGooglePlayTrackTrail(AdsHelperInterface.AdScreen.SETTINGS));
		} else {
			showIABUnlockDialog();
		}
	}

	public void actionShare(View view) {
		CommonActions.actionShare(this, R.string.app_name,
			StoreSettings.CURRENT_STORE);
	}

	public void actionSupport(View view) {
		CommonActions.actionSupport(this, R.string.app_name,
			StoreSettings.CURRENT_STORE);
	}

	/**
	 * Opens a fixed web page. Any failure to start the view intent, such as no browser being
	 * present, is ignored.
	 */
	public void actionVisitUs(View view) {
		Uri uri;
		try {
			uri = Uri.parse("http://www.appmaker.example/apps");
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			startActivity(intent);

		} catch (Exception e) {

		}

	}

	/**
	 * Starts a new instance of the same concrete class with the screen's enum name as its action,
	 * so that instance's onCreate selects the matching SettingAction.
	 */
	protected void openPreferenceScreen(Enum pPreferenceScreen) {

		Intent screenIntent = new Intent(this, getClass());
		screenIntent.setAction(pPreferenceScreen.name());
		startActivity(screenIntent);

		return;
	}

	/**
	 * Fallback for keys the main click handler does not route. Subclasses override it to react to
	 * their own keys.
	 */
	public void onPreferenceTreeClick(String key) {
		// Dummy def.
	}

	/**
	 * Routes clicks by key in priority order. While free, locked keys go to the unlock flow.
	 * Otherwise the order is consent form, visit page, promo store page, sub-screen navigation,
	 * then the subclass hook. The framework handler is called afterwards in every case.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
	                                     Preference preference) {

		if (preference != null && preference.getKey() != null) {

			String k = preference.getKey();

			// lastTag is the last underscore-led part of the key. For example, 'pref_theme_locked'
			// gives '_locked', and 'wall_free2' gives '_free2', which contains '_free' and so also
			// counts as locked.
			int positionLastUnderScore = k.lastIndexOf("_");
			String lastTag = "";

			if (positionLastUnderScore != -1)
				lastTag = k.substring(positionLastUnderScore);

			if ((k.equalsIgnoreCase("pref_key_locked") || lastTag
				.contains("_free") || lastTag.contains("_locked"))
				&& isFreeVersion()) {
				actionPremium(null);
			} else {

				boolean actionFound = false;

				if (k.equalsIgnoreCase("pref_ads_preferences")) {
					// Ignored until consent info has loaded or failed to load.
					if (mGDPRManagerLoaded)
						mGDPRManager.showConsentForm();
				} else if (k.equalsIgnoreCase("visitus")) {
					actionVisitUs(null);
				} else if (mPromoAppsHelper != null
					&& mPromoAppsHelper.checkClick(k)) {
					StoreSettings.openStore(this,
						StoreSettings.CURRENT_STORE,
						mPromoAppsHelper.getPackage(
							StoreSettings.CURRENT_STORE, k), mAdsHelperInterface.getGooglePlayTrackTrail(AdsHelperInterface.AdScreen.SETTINGS));
				} else {

					// A key matching a SettingAction's mPreferenceKey opens that screen in a new
					// instance of this activity. Otherwise the key is passed to the subclass hook.
					for (int i = 0; i < mSettingActions.length; i++) {
						if ((mSettingActions[i].mPreferenceKey != null)
							&& k.equals(mSettingActions[i].mPreferenceKey)) {

							Intent screenIntent = new Intent(this, this.getClass());
							screenIntent.setAction(mSettingActions[i].mPreferenceScreen
								.name());
							startActivity(screenIntent);

							actionFound = true;
							break;
						}
					}

					if (!actionFound) {
						onPreferenceTreeClick(k);
					}

				}
			}

		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Runs only when checkPurchaseState() differs from the cached flag, so repeated callbacks with
	 * an unchanged state do nothing. It removes every group in both lists, then re-adds one list:
	 * the full-version list when now unlocked, the free-version list otherwise.
	 */
	void removePreferences() {

		final boolean mOldState = mFreeVersionUnlocked, pUnlocked = mIabManager
			.checkPurchaseState();

		if (pUnlocked != mOldState) {
			mFreeVersionUnlocked = pUnlocked;

			removePreferences(mAutomaticPreferenceGroupsToRemoveOnFreeVersion);
			removePreferences(mAutomaticPreferenceGroupsToRemoveOnFullVersion);

			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout),
				mainAdLayout = (LinearLayout) findViewById(R.id.mainAdLayout);

			if (mFreeVersionUnlocked) {

				addRemovedPreferences(mAutomaticPreferenceGroupsToRemoveOnFullVersion);

				mainLayout.setVisibility(View.GONE);
				mainAdLayout.setVisibility(View.GONE);
				mAdsHelperInterface.pauseBanner();

				// Once unlocked, the ad and promo views are hidden, the banner is paused and the
				// promo entries are dropped.
				mPromoAppsHelper.removePreferences();
			} else {

				addRemovedPreferences(mAutomaticPreferenceGroupsToRemoveOnFreeVersion);

				mainLayout.setVisibility(View.VISIBLE);
				mainAdLayout.setVisibility(View.VISIBLE);

			}

		}

	}

	/**
	 * Each item returns to its category, or to the screen when the group has no category. A group
	 * with no items re-adds its category to the screen. An exception on one item does not stop the
	 * rest.
	 */
	void addRemovedPreferences(ArrayList<PreferencesGroup> pPreferencesGroupArrayList) {
		PreferenceScreen prefs = getPreferenceScreen();

		for (int i = 0; i < pPreferencesGroupArrayList.size(); i++) {
			PreferencesGroup pPreferencesGroup = pPreferencesGroupArrayList.get(i);

			PreferenceCategory pPreferenceCategory = pPreferencesGroup.mPreferenceCategory;

			if (pPreferencesGroup.mPreferences.size() > 0) {
				for (int j = 0; j < pPreferencesGroup.mPreferences.size(); j++) {
					try {
						if (pPreferenceCategory != null) {
							pPreferenceCategory
								.addPreference(pPreferencesGroup.mPreferences.get(j));
						} else {
							prefs.addPreference(pPreferencesGroup.mPreferences.get(j));
						}
					} catch (Exception e) {

					}
				}
			} else if (pPreferenceCategory != null) {
				try {
					prefs.addPreference(pPreferenceCategory);
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * This mirrors addRemovedPreferences: an empty list removes the category itself, and a
	 * non-empty list removes only the listed items.
	 */
	void removePreferences(ArrayList<PreferencesGroup> pPreferencesGroupArrayList) {
		// Each removal is wrapped, so an exception on one item does not stop the remaining ones.
		PreferenceScreen prefs = getPreferenceScreen();

		for (int i = 0; i < pPreferencesGroupArrayList.size(); i++) {
			PreferencesGroup pPreferencesGroup = pPreferencesGroupArrayList.get(i);

			PreferenceCategory pPreferenceCategory = pPreferencesGroup.mPreferenceCategory;

			if (pPreferencesGroup.mPreferences.size() > 0) {
				for (int j = 0; j < pPreferencesGroup.mPreferences.size(); j++) {
					try {
						if (pPreferenceCategory != null) {
							pPreferenceCategory
								.removePreference(pPreferencesGroup.mPreferences.get(j));
						} else {
							prefs.removePreference(pPreferencesGroup.mPreferences.get(j));
						}
					} catch (Exception e) {

					}
				}
			} else if (pPreferenceCategory != null) {
				try {
					prefs.removePreference(pPreferenceCategory);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * On every resume: track the screen, resume the banner for free users, maybe show the rate
	 * dialog, refresh promo entries, start listening for changes, run any pending auto-scroll,
	 * then refresh bound summaries.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mAnalytics.trackEvent(
				this.getClass().getSimpleName(),
				"noparams");

		if (isFreeVersion())
			mAdsHelperInterface.resumeBanner();

		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
		boolean showPromo = true;

		// The rate flow runs only while this app's own live wallpaper is the active one. Showing
		// the rate dialog turns off promo content for this resume through showPromo.
		if ((wallpaperInfo != null)
			&& wallpaperInfo.getPackageName().equals(getPackageName()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			if (DialogRate.showDialogRate()
				&& DialogRate.waitTimeEnd()
				&& !mPrefs.getBoolean("nosomore", false)) {

				showRateDialog();
				showPromo = false;
			}

			// Only resumes of the main screen count toward the rate dialog's resume counter.
			if (mCurrentPreferenceScreen == mSettingActions[0].mPreferenceScreen)
				DialogRate.incResumeCounter();

		}

		if (isFreeVersion() && mPromoAppsHelper != null)
			mPromoAppsHelper.addPreferences(showPromo);

		// Registered here and unregistered in onPause, so change-driven summary updates happen
		// only while the screen is in the foreground.
		getPreferenceManager().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);

		if (mAutoScroll) {
			// The flag is cleared before posting, so one launch request scrolls once, 100 ms later
			// on the main thread.
			mAutoScroll = false;
			new Handler().postDelayed(new Runnable() {
				public void run() {

					getListView().setSelection(mAutoScrollIndex);
				}
			}, 100);
		}

		for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++)
			if ((mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList.get(i).mScreenType)) {
				// This reduces to: refresh unless the entry is full-version-only and the app is
				// currently free.
				if ((!mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnlyOnFullVersion)
					|| ((mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnlyOnFullVersion) && !isFreeVersion()))
					updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
			}

	}

	public abstract void initUI();

	/**
	 * Mirrors onResume: pauses the banner for free users and stops listening for preference
	 * changes.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (isFreeVersion())
			mAdsHelperInterface.pauseBanner();

		getPreferenceManager().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Home (Up) falls back to finish() when the superclass does not handle it. The settings and
	 * share items map to the support and share actions.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {

			if (!super.onMenuItemSelected(featureId, item)) {
				finish();
			}
			return true;

		} else if (itemId == R.id.action_settings) {

			actionSupport(null);
			return true;

		} else if (itemId == R.id.action_share) {

			actionShare(null);
			return true;

		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * In television UI mode no menu is inflated and the superclass result is returned. Everywhere
	 * else the settings menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
			return super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);

		return true;
	}

	/**
	 * The banner is destroyed under the same condition that set up consent and promo content in
	 * onCreate. Billing resources are released before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {

		if (isFreeVersion() || mFreeVersionUnlocked)
			mAdsHelperInterface.destroyBanner();

		try {
			if (mIabManager != null)
				mIabManager.dispose();
			mIabManager = null;
		} catch (Exception e) {

		}

		super.onDestroy();
	}

	/**
	 * True only for a free flavor with no purchase found. A free flavor with a purchase gives
	 * false, and a paid flavor is never free whatever the flag says.
	 */
	public boolean isFreeVersion() {
		return mFlavorConfig.isFreeVersion() && !mFreeVersionUnlocked;
	}

	/**
	 * mDialogFragment guards against a second rate dialog. Each dialog button clears it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void showRateDialog() {

		// Only works on HoneyComb or later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mDialogFragment == null) {

			mDialogFragment = DialogRate.newInstance(R.string.take_a_moment);
			mDialogFragment.show(getFragmentManager(), "ratedialog");
		}
	}

	/**
	 * Sets the never-show flag first so the dialog won't return, then opens this package's store
	 * page.
	 */
	@Override
	public void doRateClick() {

		doNeverShowClick();

		StoreSettings.openStore(this, StoreSettings.CURRENT_STORE,
			getPackageName());

		mDialogFragment = null;
	}

	@Override
	public void doMaybeClick() {

		mDialogFragment = null;
	}

	/**
	 * nosomore is the flag onResume checks before it shows the rate dialog again.
	 */
	@Override
	public void doNeverShowClick() {

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("nosomore", true);
		editor.commit();

		mDialogFragment = null;
	}

	/**
	 * Refreshes a summary only when the changed key matches an entry for the current screen that
	 * is marked update-on-change and has a bound preference.
	 */
	@Override
	public void onSharedPreferenceChanged(
		SharedPreferences sharedPreferences, String pKey) {

		for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++)
			if ((mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList.get(i).mScreenType)
				&& mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnChange
				&& pKey.equals(mPreferenceKeysToUpdateArrayList.get(i).mPreferenceKey))
				if ((mPreferenceKeysToUpdateArrayList.get(i).mPreference != null)
					&& (mPreferenceKeysToUpdateArrayList.get(i).mPreferenceKey != null))
					updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
	}

	/**
	 * Forces a refresh of every update-on-change summary on the current screen, whichever key
	 * changed.
	 */
	public void checkPreferenceInstanceOf() {

		for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++)
			if (mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList
				.get(i).mScreenType) {

				if (mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnChange)
					updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
			}
	}

	/**
	 * Handles two keys. The version row shows the versionName in the form '( v1.2 )' for 1.2. The
	 * ads row reads 'Showing relevant Ads' only when consent was collected and personalisation is
	 * on. Other keys are ignored, and exceptions, including those from an unbound preference, are
	 * swallowed.
	 */
	public void updateSummary(PreferenceKey pPreferenceKey) {

		if (pPreferenceKey.mPreferenceKey
			.equals(getString(R.string.pref_key_version))) {

			try {
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					getPackageName(), 0);
				String version = pInfo.versionName;

				pPreferenceKey.mPreference.setSummary("( v" + version + " )");
			} catch (Exception e) {

			}

		} else if (pPreferenceKey.mPreferenceKey.equals(getString(R.string.pref_ads_preferences))) {

			try {
				String summary = "Showing less relevant Ads";
				if (mPrefs.getBoolean("pref_adconsentcollected", false) && mPrefs
					.getBoolean("pref_adpersonal", true)) {
					summary = "Showing relevant Ads";
				}
				pPreferenceKey.mPreference.setSummary(summary);
			} catch (Exception e) {
			}

		} else
			return;
	}

	/**
	 * The default comes from a string resource named '<key>_defaultvalue' parsed as an int. For
	 * example, key 'pref_speed' with resource '50' and nothing stored shows '50', or '50%' with
	 * appendPercent. The resource must exist and hold an integer.
	 */
	protected void setSeekbarSummary(String pPrefKey, boolean appendPercent) {
		int defResId = getResources().getIdentifier(pPrefKey + "_defaultvalue",
			"string", getPackageName());

		String pSummary = String.valueOf(mPrefs.getInt(pPrefKey,
			Integer.valueOf(getString(defResId))));

		if (appendPercent)
			pSummary += '%';

		Preference preference = findPreference(pPrefKey);

		preference.setSummary(pSummary);
	}

	/**
	 * The stored string is used directly as an index into the summaries array: stored '2' shows
	 * summaries[2]. It must parse to a valid index.
	 */
	protected void setSelectedEntryOnSummary(String pPrefKey, int pStringArray) {
		int defResId = getResources().getIdentifier(pPrefKey + "_defaultvalue",
			"string", getPackageName());

		String[] summaries = AttributesHelper.getArrayResourcesStringValues(
			this, pStringArray);

		// SELECTED VALUE IS THE POSITION OF THE SUMMARY STRINGS

		int value = Integer.valueOf(mPrefs.getString(pPrefKey,
			getString(defResId)));

		Preference preference = findPreference(pPrefKey);

		preference.setSummary(summaries[value]);
	}

	/**
	 * Finds the stored value's position in the values array and shows the summary at that
	 * position. For example, values {a, b, c} with stored 'c' shows summaries[2]; a value not
	 * found falls back to index 0.
	 */
	protected void setSelectedEntryOnSummary(String pPrefKey, int pStringArray,
	                                         int pStringArrayValues) {
		int defResId = getResources().getIdentifier(pPrefKey + "_defaultvalue",
			"string", getPackageName());

		String[] summaries = AttributesHelper.getArrayResourcesStringValues(
			this, pStringArray);

		String[] values = AttributesHelper.getArrayResourcesStringValues(this,
			pStringArrayValues);

		// SELECTED VALUE IS THE POSITION OF THE VALUES ARRAY FOR THE SUMMARY
		// STRINGS

		String prefValue = mPrefs.getString(pPrefKey, getString(defResId));

		int value = 0;

		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(prefValue)) {
				value = i;
				break;
			}
		}

		Preference preference = findPreference(pPrefKey);

		preference.setSummary(summaries[value]);
	}

	/**
	 * Converts density-independent pixels to pixels with the context's display metrics. For
	 * example, 10 dp at density 2.0 gives 20 px.
	 */
	public static float dipToPixels(Context pContext, float dipValue) {
		DisplayMetrics metrics = pContext.getResources().getDisplayMetrics();

		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
			metrics);
	}

	/**
	 * Keeps a radio-style checkbox group consistent after pPreferenceKey changes. If it is
	 * checked, every other key is unchecked in storage and on screen. If it is unchecked and
	 * pCheckDefaultIfNotChecked is set, it is re-checked when no other member reads true. Each
	 * key's '_defaultvalue' resource serves as its default.
	 */
	protected void verifyCheckboxGroup(String pPreferenceKey,
	                                   String[] pArrayCheckboxKeys, boolean pCheckDefaultIfNotChecked) {

		int defResId = getResources().getIdentifier(pPreferenceKey
			+ "_defaultvalue", "string", getPackageName());

		boolean fChecked = mPrefs.getBoolean(pPreferenceKey,
			Boolean.valueOf(getString(defResId)));

		if (fChecked) {

			SharedPreferences.Editor editor = mPrefs.edit();

			for (int i = 0; i < pArrayCheckboxKeys.length; i++) {
				if (!pArrayCheckboxKeys[i].equals(pPreferenceKey)) {
					// Storage and UI are updated together. The cast needs every other key to be a
					// CheckBoxPreference on the current screen.
					editor.putBoolean(pArrayCheckboxKeys[i], false);
					((CheckBoxPreference) findPreference(pArrayCheckboxKeys[i]))
						.setChecked(false);
				}
			}

			editor.commit();

		} else if (pCheckDefaultIfNotChecked) {
			boolean fOneChecked = false;

			for (int i = 0; i < pArrayCheckboxKeys.length; i++) {

				int defResId2 = getResources().getIdentifier(
					pArrayCheckboxKeys[i] + "_defaultvalue", "string",
					getPackageName());

				if (!pPreferenceKey.equals(pArrayCheckboxKeys[i]))
					fOneChecked |= mPrefs.getBoolean(pArrayCheckboxKeys[i],
						Boolean.valueOf(getString(defResId2)));
			}

			if (!fOneChecked) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putBoolean(pPreferenceKey, true);
				editor.commit();

				((CheckBoxPreference) findPreference(pPreferenceKey))
					.setChecked(true);
			}

		}
	}

	/**
	 * Checks only the key equal to pChecked and unchecks the rest, all in one commit. If pChecked
	 * matches no key, all end up unchecked. When pPropertySummary is given, the chosen key is also
	 * stored under it as a string.
	 */
	protected void refreshCheckGroupPreference(
		String[] pArrayCheckboxKeys, String pChecked,
		String pPropertySummary) {
		SharedPreferences.Editor editor = mPrefs.edit();

		for (int i = 0; i < pArrayCheckboxKeys.length; i++) {

			CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(pArrayCheckboxKeys[i]);
			if (pArrayCheckboxKeys[i].equals(pChecked)) {
				checkBoxPref.setChecked(true);
				editor.putBoolean(pArrayCheckboxKeys[i], true);
			} else {
				checkBoxPref.setChecked(false);
				editor.putBoolean(pArrayCheckboxKeys[i], false);
			}
		}

		if (pPropertySummary != null)
			editor.putString(pPropertySummary, pChecked);

		editor.commit();
	}

	/**
	 * Checks pFallback when every key reads false. Keys with no stored value count as true here,
	 * so an unset key keeps the group satisfied.
	 */
	protected void verifyAtLeastOneCheckIsActive(String pFallback,
	                                             String[] pArrayCheckboxKeys) {
		boolean fOneChecked = false;

		for (int i = 0; i < pArrayCheckboxKeys.length; i++) {
			fOneChecked |= mPrefs.getBoolean(pArrayCheckboxKeys[i], true);
		}

		if (!fOneChecked) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(pFallback, true);

			CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(pFallback);
			checkBoxPref.setChecked(true);

			editor.commit();
		}
	}

	/**
	 * Same rule with per-key defaults. The defaults array must be at least as long as the keys
	 * array.
	 */
	protected void verifyAtLeastOneCheckIsActive(String pFallback,
	                                             String[] pArrayCheckboxKeys, boolean[] pArrayCheckboxKeysDefaultValues) {
		boolean fOneChecked = false;

		for (int i = 0; i < pArrayCheckboxKeys.length; i++) {
			fOneChecked |= mPrefs.getBoolean(pArrayCheckboxKeys[i],
				pArrayCheckboxKeysDefaultValues[i]);
		}

		if (!fOneChecked) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(pFallback, true);

			CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(pFallback);
			checkBoxPref.setChecked(true);

			editor.commit();
		}
	}

	/**
	 * Unconditionally checks pFallback in storage and on screen.
	 */
	protected void alwaysSetChecked(String pFallback) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(pFallback, true);

		CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(pFallback);
		checkBoxPref.setChecked(true);

		editor.commit();
	}

	/**
	 * The billing manager handles the result first. Only results it does not consume reach the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mIabManager.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * runOnUiThread runs the state re-check at once when already on the UI thread and posts it
	 * otherwise. The re-check touches views and preferences.
	 */
	@Override
	public void onIabPreferencesUpdated() {
		runOnUiThread(new Runnable() {
			public void run() {

				removePreferences();
			}
		});

	}

	/**
	 * Buys the SKU the billing manager last used, then clears the dialog guard.
	 */
	@Override
	public void doBuyClick() {

		mIabManager.purchaseItem(mIabManager.getLastSKU());

		mDialogFragmentIABUnlock = null;
	}

	@Override
	public void doMaybeBuyLaterClick() {

		mDialogFragmentIABUnlock = null;
	}

	/**
	 * Guarded like the rate dialog. The message text is the string stored under the last SKU's
	 * key, or empty when none is stored.
	 */
	void showIABUnlockDialog() {

		if (mDialogFragmentIABUnlock == null) {

			mDialogFragmentIABUnlock = DialogIabUnlock.newInstance(
				R.string.unlock_version_title,
				mPrefs.getString(mIabManager.getLastSKU(), ""));

			mDialogFragmentIABUnlock.show(getFragmentManager(),
				"iabunlockdialog");
		}
	}

	/**
	 * Increments the counter stored under key_pref_check_purchase_state (absent becomes 1), then
	 * re-evaluates the unlock state on the UI thread.
	 */
	@Override
	public void onIabPurchaseOk(String pSKU) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					SharedPreferences.Editor e = mPrefs.edit();

					int daysQty = mPrefs.getInt(getString(R.string.key_pref_check_purchase_state), 0);

					e.putInt(getString(R.string.key_pref_check_purchase_state), ++daysQty);
					e.commit();
				} catch (Exception e) {
				}

				removePreferences();
			}
		});

	}

	/**
	 * A verified code gets the same counter increment as a purchase and then the state re-check. A
	 * failed code only shows a centred toast.
	 */
	@Override
	public void onIabPromocodeVerified(boolean pVerified) {

		if (pVerified) {
			Toast toast = Toast.makeText(this,
				this.getResources().getString(R.string.promocode_verification_ok),
				Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
			try {
				SharedPreferences.Editor e = mPrefs.edit();

				int daysQty = mPrefs.getInt(getString(R.string.key_pref_check_purchase_state), 0);

				e.putInt(getString(R.string.key_pref_check_purchase_state), ++daysQty);
				e.commit();
			} catch (Exception e) {

			}

			onIabPreferencesUpdated();
		} else {
			Toast toast = Toast.makeText(this,
				this.getResources().getString(R.string.promocode_verification_negative),
				Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Shows the error dialog on the UI thread when the purchase flow could not start.
	 */
	@Override
	public void onIabPurchaseNotLaunched() {
		runOnUiThread(new Runnable() {
			public void run() {

				showErrorAlert();
			}
		});
	}

	/**
	 * Cancelable alert whose single OK button dismisses it.
	 */
	void showErrorAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("Purchase error").setCancelable(true);

		alertDialog
			.setMessage("An error occurred when trying to launch purchase interface, please check your net connection and try later.");

		alertDialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}


	private void checkLicenseCode(String pLicenseCode) {

		if (mIabManager.verifyLicenseCode(pLicenseCode, getPackageName())) {
			Toast toast = Toast.makeText(this, "License code OK",
				Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			onIabPurchaseOk(mIabManager.getSKUArray()[mIabManager.getSKUArray().length - 1]);
		} else {
			Toast toast = Toast.makeText(this, "License code not valid",
				Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

	}

	/**
	 * Records the consent result. Region is set to EU, personalisation follows the chosen status,
	 * consent is marked collected, the next region check is set 86400000 ms (24 h) ahead, and the
	 * ads-preferences key mirrors personalisation. prevPersonalized is read before these writes,
	 * so ads are re-requested only on a change; for example, no prior consent (false) followed by
	 * PERSONALIZED (true) triggers a request.
	 */
	@Override
	public void onConsentForm(GDPRBaseManager.ConsentStatusMapped pConsentStatusMapped) {
		mGDPRManager.setConsentStatus(pConsentStatusMapped);

		boolean prevPersonalized = mPrefs.getBoolean("pref_adpersonal", true) && mPrefs.getBoolean(
				"pref_adconsentcollected", false);

		SharedPreferences.Editor e = mPrefs.edit();
		e.putString("pref_region", "EU");
		e.putBoolean("pref_adpersonal",
				(pConsentStatusMapped == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED));
		e.putBoolean("pref_adconsentcollected", true);
		// Next region check in one day.
		e.putLong("pref_regionnextchecktime",
				System.currentTimeMillis() + 86400000L);
		e.putBoolean(this.getResources().getString(R.string.pref_ads_preferences), (pConsentStatusMapped ==
				GDPRBaseManager.ConsentStatusMapped.PERSONALIZED));
		e.commit();

		mAdsHelperInterface.setPersonalized((pConsentStatusMapped == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED));

		if (prevPersonalized != mPrefs.getBoolean("pref_adpersonal", true))
			mAdsHelperInterface.requestAds();

	}

	/**
	 * Failure also marks the manager loaded, which still enables the ads-preferences row's consent
	 * form.
	 */
	@Override
	public void onFailedToUpdateConsentInfo(String pError) {
		mGDPRManagerLoaded = true;
	}

	@Override
	public void onConsentInfoUpdated(GDPRBaseManager.ConsentStatusMapped pConsentStatus) {

		mGDPRManagerLoaded = true;

	}

	/**
	 * Interstitial events need no handling on this screen.
	 */
	@Override
	public void onInterstitialLoaded() {

	}

	@Override
	public void onInterstitialClosed() {

	}

	/**
	 * The default tracker is a stub. Subclasses override this to supply another tracker; it is
	 * created at the end of onCreate.
	 */
	protected AnalyticsTracker getAnalytics() {
		return new AnalyticsStub(this);
	}

	public String getPremiumPackageName() {
		return mFlavorConfig.getPremiumPackageName();
	}

	protected abstract AdsHelperInterface getAdsHelper();

	protected abstract FlavorConfigBase getFlavorConfig();

	/**
	 * Default billing manager. It also marks this build as using in-app billing, so actionPremium
	 * shows the unlock dialog. It runs inside onCreate before initUI().
	 */
	protected IabBaseManager getIabManager() {
		mIapBillingVersion = true;
		return new IabBaseManager();
	}

	/**
	 * Return false to omit the follow-us category on the main screen.
	 */
	protected boolean generateFollowUs() {
		return true;
	}

}
