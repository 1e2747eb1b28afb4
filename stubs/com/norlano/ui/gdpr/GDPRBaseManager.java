package com.norlano.ui.gdpr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * STAND-IN for the ads consent service, written from its callers. It answers as a consent
 * service that has nothing on record, and its consent form is a plain dialog with the two
 * choices.
 */
public class GDPRBaseManager {

	public interface GDPRActionsInterface {
		public void onConsentForm(ConsentStatusMapped pConsentStatusMapped);

		public void onFailedToUpdateConsentInfo(String pError);

		public void onConsentInfoUpdated(ConsentStatusMapped pConsentStatus);
	}

	public static enum ConsentStatusMapped {
		PERSONALIZED, NON_PERSONALIZED, UNKNOWN
	}

	Context mContext;
	GDPRActionsInterface mListener;
	ConsentStatusMapped mConsentStatus = ConsentStatusMapped.UNKNOWN;

	public GDPRBaseManager(Context pContext, GDPRActionsInterface pListener) {
		mContext = pContext;
		mListener = pListener;
	}

	public void requestConsentInfoUpdate() {
		mListener.onConsentInfoUpdated(mConsentStatus);
	}

	public void setConsentStatus(ConsentStatusMapped pConsentStatus) {
		mConsentStatus = pConsentStatus;
	}

	public void showConsentForm() {
		new AlertDialog.Builder(mContext)
			.setTitle("Ads preferences")
			.setMessage("Allow ads relevant to you?")
			.setPositiveButton("Relevant ads", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mListener.onConsentForm(ConsentStatusMapped.PERSONALIZED);
				}
			})
			.setNegativeButton("Less relevant ads", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mListener.onConsentForm(ConsentStatusMapped.NON_PERSONALIZED);
				}
			}).show();
	}

}
