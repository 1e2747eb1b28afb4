package com.norlano.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norlano.ui.promo.StoreSettings;

/**
 * Menu actions shared by the screens.
 */
public class CommonActions {

	static final String SUPPORT_EMAIL = "support@appmaker.example";

	/**
	 * Offers the app's name and its store link to any app that shares text.
	 */
	public static void actionShare(Context pContext, int pAppNameResource,
	                               StoreSettings.Store pStore) {
		String appName = pContext.getString(pAppNameResource);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, appName + " " + pStore.mWebUrl
			+ pContext.getPackageName());

		pContext.startActivity(Intent.createChooser(intent, appName));
	}

	/**
	 * Opens an e-mail to support whose subject names the app, its package and its store.
	 */
	public static void actionSupport(Context pContext, int pAppNameResource,
	                                 StoreSettings.Store pStore) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, pContext.getString(pAppNameResource) + " ("
			+ pContext.getPackageName() + ", " + pStore.name() + ")");

		pContext.startActivity(intent);
	}

}
