/*
 * AnalyticsStub subclass that only passes its Context to the parent constructor.
 */
package com.norlano.lw.newyearscountdown.ui;

import android.content.Context;

import com.norlano.analytics.AnalyticsStub;

public class ContextView extends AnalyticsStub {
	public ContextView(Context context) {
		super(context);
	}
}
