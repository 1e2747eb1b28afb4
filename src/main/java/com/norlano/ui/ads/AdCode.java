package com.norlano.ui.ads;

import java.util.ArrayList;

/**
 * One ad unit: where it is placed, its id, the test id that stands in while no id is set, and
 * whether it is a banner or an interstitial.
 */
public class AdCode {

	public final Enum mPlacement;
	public final String mAdUnitId;
	public final String mTestAdUnitId;
	public final AdsHelperInterface.AdType mAdType;

	public AdCode(Enum pPlacement, String pAdUnitId, String pTestAdUnitId,
	              AdsHelperInterface.AdType pAdType) {
		mPlacement = pPlacement;
		mAdUnitId = pAdUnitId;
		mTestAdUnitId = pTestAdUnitId;
		mAdType = pAdType;
	}

	/**
	 * The test id stands in while no app id is set.
	 */
	public static String getAppId(String pAppId, String pTestAppId) {
		return pAppId.length() > 0 ? pAppId : pTestAppId;
	}

	/**
	 * The codes placed at pPlacements, in that order. A null placement or one with no code is
	 * skipped.
	 */
	public static AdCode[] getAdCodesSubarrayFromArray(AdCode[] pAdCodes, Enum[] pPlacements) {
		ArrayList<AdCode> codes = new ArrayList<AdCode>(pPlacements.length);

		for (int i = 0; i < pPlacements.length; i++)
			for (int j = 0; j < pAdCodes.length; j++)
				if ((pPlacements[i] != null) && (pAdCodes[j].mPlacement == pPlacements[i]))
					codes.add(pAdCodes[j]);

		return codes.toArray(new AdCode[codes.size()]);
	}

}
