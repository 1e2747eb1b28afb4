/*
 * Chooses which ad codes an AdMobHelper subclass loads for a screen: the WELCOME screen gets the
 * main banner and main interstitial, and every other screen gets only the settings banner.
 */
package com.norlano.lw.newyearscountdown.ads;

import com.norlano.admob.AdMobHelper;
import com.norlano.ui.ads.AdCode;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;

public class ScreenAds extends AdMobHelper {

	static final String appId = AdCode.getAppId("", "");

	public static enum AdPlacement {
		BANNER_MAIN, INTERSTITIAL_MAIN, BANNER_SETTINGS
	}

	/**
	 * One AdCode per AdPlacement, each paired with its ad type; the constructor picks its entries
	 * from this table by placement.
	 */
	public static final AdCode[] adCodes = new AdCode[] {
			new AdCode(AdPlacement.BANNER_MAIN, "", "",
					AdsHelperInterface.AdType.BANNER),
			new AdCode(AdPlacement.INTERSTITIAL_MAIN, "", "",
					AdsHelperInterface.AdType.INTERSTITIAL),
			new AdCode(AdPlacement.BANNER_SETTINGS, "", "",
					AdsHelperInterface.AdType.BANNER) };

	/**
	 * Builds banner and interstitial mapped to their respective
	 * {@link AdPlacement}s.
	 */
	public ScreenAds(AdsActionsInterface adActions, AdsHelperInterface.AdScreen screen) {
		super(adActions, appId, false);
		AdPlacement bannerPlacement;
		AdPlacement interstitialPlacement;
		// Only WELCOME is tested, so any other screen value, null included, takes the settings
		// branch.
		if (screen == AdsHelperInterface.AdScreen.WELCOME){
			bannerPlacement = AdPlacement.BANNER_MAIN;
			interstitialPlacement = AdPlacement.INTERSTITIAL_MAIN;
		}
		else{
			bannerPlacement = AdPlacement.BANNER_SETTINGS;
			// Leaves the interstitial slot of the placement list null for screens other than
			// WELCOME.
			interstitialPlacement = null;
		}
		setAdCodes(AdCode.getAdCodesSubarrayFromArray(adCodes, new AdPlacement[] {
				bannerPlacement, interstitialPlacement }));
	}
}
