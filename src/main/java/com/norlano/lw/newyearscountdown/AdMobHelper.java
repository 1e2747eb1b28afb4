package com.norlano.lw.newyearscountdown;

import android.content.Context;

import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.StoreSettings;

/**
 * The free flavor's config: published in Google Play, free, with the premium version in the
 * ".full" package.
 */
public class AdMobHelper extends FlavorConfigBase {

    public AdMobHelper(Context context) {
        super(context);
    }

    @Override
    public StoreSettings.Store getStore() {
        return StoreSettings.Store.GOOGLE_PLAY;
    }

    @Override
    public boolean isFreeVersion() {
        return true;
    }

    @Override
    public String getPremiumPackageName() {
        return mContext.getPackageName() + ".full";
    }
}
