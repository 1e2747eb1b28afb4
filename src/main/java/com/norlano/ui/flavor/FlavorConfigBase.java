package com.norlano.ui.flavor;

import android.content.Context;

import com.norlano.ui.promo.StoreSettings;

/**
 * What a build flavor decides: its store, whether it is the free version, and the package of the
 * premium version.
 */
public abstract class FlavorConfigBase {

	protected Context mContext;

	public FlavorConfigBase(Context pContext) {
		mContext = pContext;
	}

	public abstract StoreSettings.Store getStore();

	public abstract boolean isFreeVersion();

	public abstract String getPremiumPackageName();

}
