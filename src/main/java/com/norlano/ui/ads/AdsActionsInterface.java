package com.norlano.ui.ads;

/**
 * Told by an ads helper when its interstitial is ready to show and when it has been closed.
 */
public interface AdsActionsInterface {

	public void onInterstitialLoaded();

	public void onInterstitialClosed();

}
