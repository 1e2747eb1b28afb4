package com.norlano.admob;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.norlano.ui.ads.AdCode;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.gdpr.GDPRBaseManager;

/**
 * STAND-IN for the AdMob ads helper, written from its callers. It shows no ad: it keeps its ad
 * codes and banner layout, and tells its AdsActionsInterface that the interstitial is loaded when
 * ads are requested and closed as soon as it is shown, if the screen has one.
 */
public class AdMobHelper implements AdsHelperInterface {

	AdsActionsInterface mAdActions;
	AdCode[] mAdCodes = new AdCode[0];
	LinearLayout mBannerLayout;
	boolean mPersonalized;

	public AdMobHelper(AdsActionsInterface pAdActions, String pAppId, boolean pTestAds) {
		mAdActions = pAdActions;
	}

	public void setAdCodes(AdCode[] pAdCodes) {
		mAdCodes = pAdCodes;
	}

	@Override
	public GDPRBaseManager getGDPRManager(Context pContext,
	                                      GDPRBaseManager.GDPRActionsInterface pGDPRActions) {
		return new GDPRBaseManager(pContext, pGDPRActions);
	}

	@Override
	public void initAds(Activity pActivity, LinearLayout pBannerLayout) {
		mBannerLayout = pBannerLayout;
	}

	@Override
	public void setPersonalized(boolean pPersonalized) {
		mPersonalized = pPersonalized;
	}

	@Override
	public void requestAds() {
		if (hasInterstitial())
			mAdActions.onInterstitialLoaded();
	}

	@Override
	public boolean showInterstitial() {
		if (!hasInterstitial())
			return false;

		mAdActions.onInterstitialClosed();
		return true;
	}

	boolean hasInterstitial() {
		for (int i = 0; i < mAdCodes.length; i++)
			if (mAdCodes[i].mAdType == AdType.INTERSTITIAL)
				return true;

		return false;
	}

	@Override
	public void resumeBanner() {
	}

	@Override
	public void pauseBanner() {
	}

	@Override
	public void destroyBanner() {
	}

	@Override
	public String getGooglePlayTrackTrail(AdScreen pScreen) {
		return "utm_source=app&utm_medium=" + pScreen.name().toLowerCase();
	}

}
