/*
 * Implements StreamProvider on top of an Android AssetManager: open passes the relative path
 * straight to the manager, so paths resolve inside the app's packaged assets rather than the file
 * system.
 */
package com.norlano.asset;

import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetStreamProvider implements StreamProvider {
	public AssetManager assetManager;
	String basePath;

	public AssetStreamProvider(AssetManager assetManager) {

		this.assetManager = assetManager;
		this.basePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator;

	}

	@Override
	public InputStream open(String relativePath) throws IOException {
		return assetManager.open(relativePath);
	}

}
