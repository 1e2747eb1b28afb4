/*
 * Decides when a rating prompt is due from class-wide state, and shows a three-button alert whose
 * taps go to the hosting activity. The state is static: sResumeCounter counts incResumeCounter
 * calls, and sStartTime is fixed when the class is first initialized. Both therefore outlive any
 * one activity and are reset only with the process. Callers check showDialogRate and waitTimeEnd
 * before building the dialog with newInstance.
 */
package com.norlano.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Asks the user to rate the app. The prompt is due once the app has been resumed
 * RESUMES_BEFORE_RATE times and WAIT_TIME_MS have passed since it started.
 */
@SuppressWarnings("deprecation")
public class DialogRate extends DialogFragment {

	public interface ActionsInterface {
		public void doRateClick();

		public void doMaybeClick();

		public void doNeverShowClick();
	}

	/**
	 * With 3, the third incResumeCounter call is the first to make showDialogRate true.
	 */
	static final int RESUMES_BEFORE_RATE = 3;
	/**
	 * 2 * 60 * 1000 = 120000 ms, measured on the elapsedRealtime clock, which keeps counting
	 * through device sleep.
	 */
	static final long WAIT_TIME_MS = 2 * 60 * 1000;

	static int sResumeCounter = 0;
	/**
	 * Taken when the class is loaded, not when a screen opens, so the wait counts from the first
	 * use of DialogRate in the process.
	 */
	static long sStartTime = SystemClock.elapsedRealtime();

	public static boolean showDialogRate() {
		return sResumeCounter >= RESUMES_BEFORE_RATE;
	}

	public static boolean waitTimeEnd() {
		return SystemClock.elapsedRealtime() - sStartTime >= WAIT_TIME_MS;
	}

	public static void incResumeCounter() {
		sResumeCounter++;
	}

	public static DialogRate newInstance(int pTitleResource) {
		DialogRate dialog = new DialogRate();
		Bundle args = new Bundle();
		args.putInt("title", pTitleResource);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host must implement ActionsInterface, or this cast throws when the dialog is built.
		final ActionsInterface actions = (ActionsInterface) getActivity();

		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getInt("title"))
			.setMessage(R.string.rate_message)
			.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					actions.doRateClick();
				}
			})
			.setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					actions.doMaybeClick();
				}
			})
			.setNegativeButton(R.string.never_show, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					actions.doNeverShowClick();
				}
			}).create();
	}

}
