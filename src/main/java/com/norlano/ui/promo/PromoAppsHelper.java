package com.norlano.ui.promo;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import java.util.Locale;

/**
 * The featured apps shown as entries of the settings' "pref_cat_morelws_locked" category. An
 * app's resources are named after its AppName, and its store package is derived from it: a
 * "_FULL" value is the ".full" package of the app it follows.
 */
@SuppressWarnings("deprecation")
public class PromoAppsHelper {

	public static enum AppName {
		CHRISTMAS_TIME, XMAS_3D_TREE, CHRISTMAS_SANTA, CHRISTMAS_COUNTDOWN,
		CHRISTMAS_TIME_FULL, XMAS_3D_TREE_FULL, CHRISTMAS_SANTA_FULL, CHRISTMAS_COUNTDOWN_FULL
	}

	static final String FULL_SUFFIX = "_full", PACKAGE_PREFIX = "com.norlano.lw.",
		CATEGORY_KEY = "pref_cat_morelws_locked";

	/**
	 * Resource ids: the icon drawable "promo_<app>", the key string "promo_<app or twin>" and the
	 * title and description strings "promo_<app>_title" and "promo_<app>_description", where
	 * <app> is the lower-case name without "_full".
	 */
	public class AppData {

		public int resourceIcon;
		public int resourcePrefKey;
		public int resourceName;
		public int resourceDescription;

		String mPackage;

		AppData(AppName pAppName) {
			String name = pAppName.name().toLowerCase(Locale.US);
			String app = name.replace(FULL_SUFFIX, "");

			resourceIcon = getIdentifier("promo_" + app, "drawable");
			resourcePrefKey = getIdentifier("promo_" + name, "string");
			resourceName = getIdentifier("promo_" + app + "_title", "string");
			resourceDescription = getIdentifier("promo_" + app + "_description", "string");

			// For example XMAS_3D_TREE_FULL gives com.norlano.lw.xmas3dtree.full.
			mPackage = PACKAGE_PREFIX + app.replace("_", "")
				+ (name.endsWith(FULL_SUFFIX) ? ".full" : "");
		}
	}

	Context mContext;

	public AppData[] mFirstAppNameList;
	public AppData[] mSecondAppNameList;

	Preference[] mPreferences = new Preference[0];
	PreferenceCategory mPreferenceCategory;

	public PromoAppsHelper(Context pContext, AppName[] pFirstAppNames, AppName[] pSecondAppNames) {
		mContext = pContext;
		mFirstAppNameList = getAppData(pFirstAppNames);
		mSecondAppNameList = getAppData(pSecondAppNames);
	}

	AppData[] getAppData(AppName[] pAppNames) {
		AppData[] apps = new AppData[pAppNames.length];

		for (int i = 0; i < pAppNames.length; i++)
			apps[i] = new AppData(pAppNames[i]);

		return apps;
	}

	int getIdentifier(String pName, String pType) {
		return mContext.getResources().getIdentifier(pName, pType, mContext.getPackageName());
	}

	/**
	 * Takes hold of the apps' entries, once the settings screen has added them to its category.
	 */
	public void getPreferences() {
		PreferenceActivity activity = (PreferenceActivity) mContext;

		mPreferenceCategory = (PreferenceCategory) activity.findPreference(CATEGORY_KEY);
		mPreferences = new Preference[mFirstAppNameList.length + mSecondAppNameList.length];

		for (int i = 0; i < mPreferences.length; i++)
			mPreferences[i] = activity.findPreference(mContext.getString(getApp(i).resourcePrefKey));
	}

	AppData getApp(int pIndex) {
		return pIndex < mFirstAppNameList.length ? mFirstAppNameList[pIndex]
			: mSecondAppNameList[pIndex - mFirstAppNameList.length];
	}

	/**
	 * Shows the entries again, or leaves them out this time when pShow is false.
	 */
	public void addPreferences(boolean pShow) {
		removePreferences();

		if (pShow)
			for (int i = 0; i < mPreferences.length; i++)
				mPreferenceCategory.addPreference(mPreferences[i]);
	}

	public void removePreferences() {
		for (int i = 0; i < mPreferences.length; i++)
			mPreferenceCategory.removePreference(mPreferences[i]);
	}

	public boolean checkClick(String pKey) {
		return getApp(pKey) != null;
	}

	/**
	 * The store package of the app whose entry has the key pKey.
	 */
	public String getPackage(StoreSettings.Store pStore, String pKey) {
		return getApp(pKey).mPackage;
	}

	AppData getApp(String pKey) {
		for (int i = 0; i < mFirstAppNameList.length + mSecondAppNameList.length; i++)
			if (mContext.getString(getApp(i).resourcePrefKey).equals(pKey))
				return getApp(i);

		return null;
	}

}
