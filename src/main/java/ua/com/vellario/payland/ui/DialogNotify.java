/*
 * Shows a message dialog that can't be cancelled, configured entirely from its arguments bundle.
 * The title comes from "title", or a default error title when that is blank. The main text comes
 * from "message", and the second and third lines are shown only when they are not blank. The
 * single button closes the dialog. The fragment tag then picks a follow-up on the host
 * MenuActivity: logoff for the critical tag, or an auth check for the check-login tag.
 */
package ua.com.vellario.payland.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ua.com.vellario.payland.R;

 public class DialogNotify extends DialogFragment implements View.OnClickListener {

    /**
     * These are the argument keys read in onCreateView. DialogChangeLoginAndPassword passes its
     * error under the literal "message", which matches DLG_TEXT.
     */
    public static final String DLG_TITLE = "title";
    public static final String DLG_TEXT = "message";
    public static final String DLG_TEXT2 = "message2";
    public static final String DLG_TEXT3 = "message3";

	/**
	 * These tag values are compared in onClick. Only CRITICAL and CHECK_LOGIN trigger an extra
	 * action there; ERROR and INFO just close the dialog.
	 */
	public static final String DLG_TAG_CHECK_LOGIN = "check_login";
    public static final String DLG_TAG_ERROR = "err" ;
    public static final String DLG_TAG_INFO = "info";
	public static final String DLG_TAG_CRITICAL = "critical";
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If reading the title throws, for example because no arguments were set, the dialog falls
		// back to the default error title.
		try {
			String s = getArguments().getString(DLG_TITLE);
			if ((s != null) && (s.trim().length() != 0)) {
				getDialog().setTitle(s);
			} else {
				getDialog().setTitle(R.string.err_error);
			}
		} catch (Exception e) {
			getDialog().setTitle(R.string.err_error);
		}
		setCancelable(false);
		View view = inflater.inflate(R.layout.dialog, null);
		view.findViewById(R.id.btnYes).setOnClickListener(this);
		TextView txt;
		txt = (TextView) view.findViewById(R.id.msg);
		txt.setText(getArguments().getString(DLG_TEXT));

		String s;
		TextView tv;
		s = getArguments().getString(DLG_TEXT2);
		tv = (TextView) view.findViewById(R.id.msg2);
		// A value made only of whitespace counts as blank, so "  " hides the line (GONE) and does
		// not leave an empty gap.
		if ((s != null) && (s.trim().length() != 0)){
				tv.setText(s);
				tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
		s = getArguments().getString(DLG_TEXT3);
		tv = (TextView) view.findViewById(R.id.msg3);
		if ((s != null) && (s.trim().length() != 0)){
				tv.setText(s);
				tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
		return view;
	}

	public void onClick(View v) {
		dismiss();
		// The tag is whatever the caller used when adding the fragment. With a tag of "", as in
		// the change-login dialog, neither branch runs.
		if (getTag().equals(DLG_TAG_CRITICAL)) {
			((MenuActivity) getActivity()).logoffAndFinish();
		}
		if (getTag().equals(DLG_TAG_CHECK_LOGIN)) {
			((MenuActivity) getActivity()).checkAuth();
		}
	}

	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
