package com.norlano.ui.preferences;

import android.content.Context;

public class AttributesHelper {

	/**
	 * The items of the string array resource pArrayResource.
	 */
	public static String[] getArrayResourcesStringValues(Context pContext, int pArrayResource) {
		return pContext.getResources().getStringArray(pArrayResource);
	}

}
