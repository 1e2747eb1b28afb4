/*
 * Wraps the Android AssetManager and records the external storage directory path as rootPath.
 */
package com.norlano.scene.android;

import android.content.res.AssetManager;
import android.os.Environment;

import com.norlano.scene.AssetSource;

import java.io.File;

public class AssetStore implements AssetSource
{	
	String rootPath;
	public AssetManager assets;
	
	public AssetStore(AssetManager assets)
	{
		this.assets = assets;		
		// The trailing separator lets a file name be appended directly to rootPath.
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()	+ File.separator;
	}		
}
