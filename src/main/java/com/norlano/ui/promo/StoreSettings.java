package com.norlano.ui.promo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The stores an app is published in, and how their pages are opened.
 */
public class StoreSettings {

	public static enum Store {
		GOOGLE_PLAY("market://details?id=", "https://play.google.com/store/apps/details?id=");

		/**
		 * mAppUri opens the store app, mWebUrl is the page's web address, each followed by the
		 * package.
		 */
		public final String mAppUri, mWebUrl;

		Store(String pAppUri, String pWebUrl) {
			mAppUri = pAppUri;
			mWebUrl = pWebUrl;
		}
	}

	// Set by the screens from their flavor config.
	public static Store CURRENT_STORE = Store.GOOGLE_PLAY;

	public static void openStore(Context pContext, Store pStore, String pPackage) {
		openStore(pContext, pStore, pPackage, null);
	}

	/**
	 * Opens pPackage's page in pStore. A track trail is passed on as the referrer.
	 */
	public static void openStore(Context pContext, Store pStore, String pPackage,
	                             String pTrackTrail) {
		String uri = pStore.mAppUri + pPackage;

		if (pTrackTrail != null)
			uri += "&referrer=" + Uri.encode(pTrackTrail);

		pContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

}
