package com.norlano.ui;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norlano.analytics.AnalyticsTracker;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.PromoAppsHelper;
import com.norlano.ui.promo.StoreSettings;

/**
 * This is the base for welcome screens. initUI() runs inside onCreate before the views to remove
 * and the featured apps are read, so a subclass must fill them there. The banner and the
 * interstitial are shown in the free version only.
 */
public abstract class WelcomeBaseActivity extends Activity implements AdsActionsInterface {

	/**
	 * When the interstitial is shown. TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON shows it on a tap
	 * that opens settings and on coming back from the wallpaper preview.
	 */
	public enum InterstitialTransitionPoint {
		TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON
	}

	static final int REQUEST_PREVIEW = 1;

	public AdsHelperInterface mAdsHelperInterface;

	public AnalyticsTracker mAnalytics;

	FlavorConfigBase mFlavorConfig;

	// Null until set, which means no interstitial.
	InterstitialTransitionPoint mInterstitialTransitionPoint;

	// Ids of the views hidden in the free and in the full version.
	protected int[] mIdViewsToRemoveOnFree = new int[0];
	protected int[] mIdViewsToRemoveOnFull = new int[0];

	protected PromoAppsHelper.AppName[] mFeaturedFreeApps = new PromoAppsHelper.AppName[0];
	protected PromoAppsHelper.AppName[] mFeaturedFullApps = new PromoAppsHelper.AppName[0];

	public PromoAppsHelper mPromoAppsHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.aui_welcome);

		mFlavorConfig = getFlavorConfig();

		StoreSettings.CURRENT_STORE = mFlavorConfig.getStore();

		initUI();

		int[] idViewsToRemove = mFlavorConfig.isFreeVersion() ? mIdViewsToRemoveOnFree
			: mIdViewsToRemoveOnFull;

		for (int i = 0; i < idViewsToRemove.length; i++)
			findViewById(idViewsToRemove[i]).setVisibility(View.GONE);

		mAdsHelperInterface = getAdsHelper();

		// Each featured app is a button with its icon and title that opens its store page.
		mPromoAppsHelper = new PromoAppsHelper(this, mFlavorConfig.isFreeVersion() ? mFeaturedFreeApps
			: mFeaturedFullApps, new PromoAppsHelper.AppName[0]);

		LinearLayout featuredLayout = (LinearLayout) findViewById(R.id.featuredAppsLayout);

		for (int i = 0; i < mPromoAppsHelper.mFirstAppNameList.length; i++) {

			final PromoAppsHelper.AppData pApp = mPromoAppsHelper.mFirstAppNameList[i];

			Button appButton = new Button(this);
			appButton.setText(pApp.resourceName);
			appButton.setCompoundDrawablesWithIntrinsicBounds(pApp.resourceIcon, 0, 0, 0);
			appButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StoreSettings.openStore(WelcomeBaseActivity.this, StoreSettings.CURRENT_STORE,
						mPromoAppsHelper.getPackage(StoreSettings.CURRENT_STORE,
							getString(pApp.resourcePrefKey)),
						mAdsHelperInterface.getGooglePlayTrackTrail(AdsHelperInterface.AdScreen.WELCOME));
				}
			});

			featuredLayout.addView(appButton);
		}

		if (mFlavorConfig.isFreeVersion()) {
			mAdsHelperInterface.initAds(this, (LinearLayout) findViewById(R.id.welcomeAdLayout));
			mAdsHelperInterface.requestAds();
		}

		mAnalytics = getAnalytics();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mAnalytics.trackScreen(this.getClass().getSimpleName());

		if (mFlavorConfig.isFreeVersion())
			mAdsHelperInterface.resumeBanner();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mFlavorConfig.isFreeVersion())
			mAdsHelperInterface.pauseBanner();
	}

	@Override
	protected void onDestroy() {
		if (mFlavorConfig.isFreeVersion())
			mAdsHelperInterface.destroyBanner();

		super.onDestroy();
	}

	public void setInterstitialTransitionPoint(InterstitialTransitionPoint pInterstitialTransitionPoint) {
		mInterstitialTransitionPoint = pInterstitialTransitionPoint;
	}

	void showInterstitial() {
		if (mFlavorConfig.isFreeVersion()
			&& mInterstitialTransitionPoint == InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON)
			mAdsHelperInterface.showInterstitial();
	}

	/**
	 * Opens the settings with a true boolean extra named pIntentExtra.name(), which the settings
	 * turn into a scroll target. A null pIntentExtra opens them with no extra.
	 */
	public void startSettingsActivity(Enum pIntentExtra) {
		Intent intent = new Intent(this, getSettingsClass());

		if (pIntentExtra != null)
			intent.putExtra(pIntentExtra.name(), true);

		startActivity(intent);

		showInterstitial();
	}

	public void actionSettings(View view) {
		startSettingsActivity(null);
	}

	/**
	 * Asks the system to preview this package's wallpaper service, getPackageName() +
	 * getWSPartialPath().
	 */
	public void actionPreview(View view) {
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
			new ComponentName(getPackageName(), getPackageName() + getWSPartialPath()));

		startActivityForResult(intent, REQUEST_PREVIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Back from the preview, whether the wallpaper was set or not.
		if (requestCode == REQUEST_PREVIEW)
			showInterstitial();
	}

	@Override
	public void onInterstitialLoaded() {

	}

	@Override
	public void onInterstitialClosed() {

	}

	public abstract void initUI();

	public abstract Class getSettingsClass();

	public abstract String getWSPartialPath();

	protected abstract AdsHelperInterface getAdsHelper();

	protected abstract AnalyticsTracker getAnalytics();

	protected abstract FlavorConfigBase getFlavorConfig();

}
