package com.norlano.ui.billing;

import android.content.Intent;

/**
 * STAND-IN for the in-app billing manager, written from its callers. No billing service is
 * reached: the app is never paid for, a purchase cannot complete, and every licence code is
 * refused.
 */
public class IabBaseManager {

	static final String[] SKUS = {"unlock_full_version"};

	/**
	 * Whether the full version has been bought: never.
	 */
	public boolean checkPurchaseState() {
		return false;
	}

	/**
	 * There is no store to buy from, so nothing is bought.
	 */
	public void purchaseItem(String pSKU) {
	}

	public String getLastSKU() {
		return SKUS[SKUS.length - 1];
	}

	public String[] getSKUArray() {
		return SKUS;
	}

	public boolean verifyLicenseCode(String pLicenseCode, String pPackageName) {
		return false;
	}

	/**
	 * No purchase flow is ever started, so no result is ever billing's.
	 */
	public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		return false;
	}

	public void dispose() {
	}

}
