package com.norlano.analytics;

import android.content.Context;

/**
 * Tracker whose methods all do nothing. The context is accepted and ignored.
 */
public class AnalyticsStub implements AnalyticsTracker {

	public AnalyticsStub(Context context) {
				// Put here necesary initialization that must happen at the beginning of the app.
		
	}

	@Override
	public void trackScreen(String screenName) {
		// Put code to track screen names
		
	}

	@Override
	public void trackEvent(String category, String action) {
		// Put code to track Events
		
	}

	@Override
	public void setUserProperty(String key, String value) {
		// Put code to track User properties. To set global properties

		
	}


}
