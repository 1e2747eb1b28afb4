package com.norlano.ui.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.norlano.ui.gdpr.GDPRBaseManager;

/**
 * What a screen asks of its ads: a banner in a layout of its own, an interstitial where the screen
 * has one, the consent manager, and the track trail added to store links.
 */
public interface AdsHelperInterface {

	public static enum AdScreen {
		WELCOME, SETTINGS
	}

	public static enum AdType {
		BANNER, INTERSTITIAL
	}

	public GDPRBaseManager getGDPRManager(Context pContext,
	                                      GDPRBaseManager.GDPRActionsInterface pGDPRActions);

	/**
	 * The banner is shown inside pBannerLayout.
	 */
	public void initAds(Activity pActivity, LinearLayout pBannerLayout);

	public void setPersonalized(boolean pPersonalized);

	/**
	 * Requests the banner, and the interstitial when the screen has one. onInterstitialLoaded is
	 * told once the interstitial is ready.
	 */
	public void requestAds();

	/**
	 * Shows the loaded interstitial. Returns false when there is none to show; otherwise
	 * onInterstitialClosed is told once it is closed.
	 */
	public boolean showInterstitial();

	public void resumeBanner();

	public void pauseBanner();

	public void destroyBanner();

	/**
	 * The referrer text added to store links opened from pScreen.
	 */
	public String getGooglePlayTrackTrail(AdScreen pScreen);

}
