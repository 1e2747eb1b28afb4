/*
 * Builds a two-button alert from a title resource and a text passed through the fragment's
 * arguments, and hands each tap to the hosting activity. newInstance stores both values in the
 * arguments Bundle, which the platform keeps when it recreates the fragment. onCreateDialog reads
 * them back each time the dialog is built.
 */
package com.norlano.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Offers to unlock the full version through an in-app purchase.
 */
@SuppressWarnings("deprecation")
public class DialogIabUnlock extends DialogFragment {

	/**
	 * The hosting activity must implement this, because onCreateDialog casts getActivity() to it;
	 * any other host throws ClassCastException when the dialog is created.
	 */
	public interface ActionsInterface {
		public void doBuyClick();

		public void doMaybeBuyLaterClick();
	}

	/**
	 * The keys "title" and "text" must match the ones read in onCreateDialog.
	 */
	public static DialogIabUnlock newInstance(int pTitleResource, String pText) {
		DialogIabUnlock dialog = new DialogIabUnlock();
		Bundle args = new Bundle();
		args.putInt("title", pTitleResource);
		args.putString("text", pText);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read once per creation; both listeners call through this captured reference.
		final ActionsInterface actions = (ActionsInterface) getActivity();

		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getInt("title"))
			.setMessage(getArguments().getString("text"))
			.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					actions.doBuyClick();
				}
			})
			.setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					actions.doMaybeBuyLaterClick();
				}
			}).create();
	}

}
