package com.norlano.ui.preferences;

import android.content.Context;
import android.preference.Preference;

/**
 * A preference row that shows the icon pIconResource.
 */
@SuppressWarnings("deprecation")
public class Icon extends Preference {

	public Icon(Context pContext, int pIconResource) {
		super(pContext);
		setIcon(pIconResource);
	}

}
