package com.dallanor.audiocache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' "no network" dialog (dialog id 0).
 */
public final class DialogFactory {
	private DialogFactory() {
	}

	public static Dialog createNoNetworkDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.no_network_title)
			.setMessage(R.string.no_network_message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	/**
	 * The dialog is created once and shown again later, so its message is set again on every show.
	 */
	public static void prepareNoNetworkDialog(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(dialog.getContext().getString(R.string.no_network_message));
		}
	}
}
