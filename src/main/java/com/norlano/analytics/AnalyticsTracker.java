/*
 * Contract for reporting screen views, events and user properties.
 */
package com.norlano.analytics;

public interface AnalyticsTracker {


	public void trackScreen(String screenName);
	public void trackEvent(String category, String action);
	public void setUserProperty(String key, String value); 

}
