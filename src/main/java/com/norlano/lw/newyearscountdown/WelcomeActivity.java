/*
 * Welcome screen of the countdown wallpaper. It supplies the base welcome activity with its ads
 * helper, analytics tracker, flavor config and the Settings class it launches. initUI chooses
 * which views the free version hides and which promo apps each version features. The three action
 * methods open Settings with the ExtraKey for shape, colors or countdown.
 */
package com.norlano.lw.newyearscountdown;

import android.view.View;

import com.norlano.analytics.AnalyticsTracker;
import com.norlano.lw.newyearscountdown.ads.ScreenAds;
import com.norlano.lw.newyearscountdown.full.R;
import com.norlano.lw.newyearscountdown.ui.ContextView;
import com.norlano.ui.WelcomeBaseActivity;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.PromoAppsHelper;

public class WelcomeActivity extends WelcomeBaseActivity {

    @Override
    protected AdsHelperInterface getAdsHelper() {
        return new ScreenAds(this, AdsHelperInterface.AdScreen.WELCOME);
    }

    @Override
    protected AnalyticsTracker getAnalytics() {
        return new ContextView(this);
    }

    @Override
    public Class getSettingsClass() {
        return Settings.class;
    }

    @Override
    public String getWSPartialPath() {
        return ".lw.WS";
    }

    @Override
    protected FlavorConfigBase getFlavorConfig() {
        return new AdMobHelper(this);
    }

    @Override
    public void initUI() {

        setInterstitialTransitionPoint(InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON);


        // The free version drops the color and shape actions and their cards, matching Settings,
        // which opens color sub-screens only in the full version.
        mIdViewsToRemoveOnFree = new int[]{R.id.actionColors, R.id.cardContainerColors,
                R.id.actionShape, R.id.cardContainerShape};
        mIdViewsToRemoveOnFull = new int[]{};

        mFeaturedFreeApps = new PromoAppsHelper.AppName[]{
                PromoAppsHelper.AppName.CHRISTMAS_TIME,
                PromoAppsHelper.AppName.XMAS_3D_TREE,
                PromoAppsHelper.AppName.CHRISTMAS_SANTA,
                PromoAppsHelper.AppName.CHRISTMAS_COUNTDOWN,
        };
        mFeaturedFullApps = new PromoAppsHelper.AppName[]{
                PromoAppsHelper.AppName.CHRISTMAS_TIME_FULL,
                PromoAppsHelper.AppName.XMAS_3D_TREE_FULL,
                PromoAppsHelper.AppName.CHRISTMAS_SANTA_FULL,
                PromoAppsHelper.AppName.CHRISTMAS_COUNTDOWN_FULL,
        };

    }

    /**
     * Each action opens Settings with one ExtraKey, which Settings pairs with its own extra entry
     * on the MAIN screen.
     */
    public void actionSettingsYearShape(View view) {
        startSettingsActivity(Settings.ExtraKey.INTENT_EXTRA_SHAPE);
    }

    public void actionSettingsColors(View view) {
        startSettingsActivity(Settings.ExtraKey.INTENT_EXTRA_COLORS);
    }

    public void actionSettingsCountdown(View view) {
        startSettingsActivity(Settings.ExtraKey.INTENT_EXTRA_COUNTDOWN);
    }

}
