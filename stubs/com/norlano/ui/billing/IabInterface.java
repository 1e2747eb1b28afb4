package com.norlano.ui.billing;

/**
 * STAND-IN for the billing library's listener: what a screen using IabBaseManager is told.
 * Written from its callers; no billing service is behind it.
 */
public interface IabInterface {

	public void onIabPreferencesUpdated();

	public void onIabPurchaseOk(String pSKU);

	public void onIabPromocodeVerified(boolean pVerified);

	public void onIabPurchaseNotLaunched();

}
