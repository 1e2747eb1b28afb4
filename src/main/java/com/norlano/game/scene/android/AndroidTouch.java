package com.norlano.game.scene.android;

import android.content.Context;
import android.view.View;

import com.norlano.scene.Touch;

/**
 * Touch input of a view (may be null), with the scale from view pixels to scene units.
 */
public class AndroidTouch implements Touch
{
	final float scaleX;
	final float scaleY;

	public AndroidTouch(Context context, View view, float scaleX, float scaleY)
	{
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
}
