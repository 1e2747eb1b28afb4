package com.norlano.ui;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The live wallpaper in use, set by a test (null: none), in place of Robolectric's own
 * WallpaperManager shadow.
 */
@Implements(WallpaperManager.class)
public class LiveWallpaperShadow {

	public static WallpaperInfo sInfo;

	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return sInfo;
	}

}
