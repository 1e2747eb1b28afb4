package com.norlano.ui;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The live wallpaper in use, set by a test (null: none). Robolectric 4.18.1's own WallpaperManager
 * shadow names android.app.wallpaper.WallpaperDescription, which the SDK 35 jar lacks, so any
 * WallpaperManager call fails with it; this shadow stands in for it.
 */
@Implements(WallpaperManager.class)
public class LiveWallpaperShadow {

	public static WallpaperInfo sInfo;

	@Implementation
	protected WallpaperInfo getWallpaperInfo() {
		return sInfo;
	}

}
