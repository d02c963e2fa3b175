/*
 * Offers a single-choice list of language names built from the locale codes resource, with the
 * saved code preselected. Picking an entry saves the code at that index under PREF_LOCALE, asks
 * the host to restart, and closes the dialog. The host must implement
 * OnSelectLanguageDialogListener, because onAttach casts it.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ua.com.vellario.payland.R;

public class SelectLanguageDialog extends DialogFragment implements DialogInterface.OnClickListener {
	private OnSelectLanguageDialogListener onSelectLanguageDialogListener;
	/**
	 * Filled by getData and then read by onCreateDialog and the choice listener.
	 */
	private String[] localeCodes; 

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setCancelable(true);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_landuage_title);
		builder.setNegativeButton(getString(R.string.cancel), this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Falls back to ru when no locale has been saved.
		String localeName = prefs.getString(IConstants.PREF_LOCALE, "ru");

		// Java evaluates arguments left to right, so getData fills localeCodes before
		// Arrays.asList reads it. An unknown saved code gives -1, which leaves no item checked.
		builder.setSingleChoiceItems(getData(), Arrays.asList(localeCodes).indexOf(localeName), new SingleChoiceListener());

		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		onSelectLanguageDialogListener = (OnSelectLanguageDialogListener) activity;
	}

	private String[] getData() {
		localeCodes = getResources().getStringArray(R.array.locale);

		List<String> localeNames = new ArrayList<>();
		for (String code : localeCodes) {
			// en is left out of the names, and ua becomes uk, the ISO 639 code for Ukrainian.
			// getDisplayLanguage names each language in the device's default locale.
			if (!code.equals("en")) {
				if (code.equals("ua"))
					code = "uk";
				
				Locale loc = new Locale(code);
				localeNames.add(loc.getDisplayLanguage());
			}
		}

		// Sized one less than the code array; codes {ru, ua, en} give two names.
		String[] tmp = new String[localeCodes.length - 1];
		localeNames.toArray(tmp);

		return tmp;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) { }

	private class SingleChoiceListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int item) {
			// The preference is committed synchronously before restart is requested.
			updateSharedPreference(item);
			onSelectLanguageDialogListener.restart();
			SelectLanguageDialog.this.dismiss();
		}

		private void updateSharedPreference(int item) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();

			// item is the tapped row's position, used directly as an index into localeCodes.
			editor.putString(IConstants.PREF_LOCALE, localeCodes[item]);
			editor.commit();
		}
	}

	public interface OnSelectLanguageDialogListener {
		void restart();
	}

}
