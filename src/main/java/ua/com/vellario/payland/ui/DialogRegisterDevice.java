/*
 * Shows a registration-code dialog that can't be cancelled. OK hands the code to the host activity
 * only when it is exactly 10 characters long; otherwise the dialog stays open with no message.
 * Cancel tells the host the dialog was dismissed, and both accepted paths then close it.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import ua.com.vellario.payland.R;

public class DialogRegisterDevice extends DialogFragment implements
		OnClickListener {

	/**
	 * This is the host activity cast in onAttach; it throws ClassCastException if the host does
	 * not implement OnUnknownDialogListener.
	 */
	private OnUnknownDialogListener onAuthDialogListener;
		
	private EditText edtCode;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().setTitle(R.string.title_register);
		setCancelable(false);

		View v = inflater.inflate(R.layout.unregister_dialog, null);

		v.findViewById(R.id.btn_ok).setOnClickListener(this);
		v.findViewById(R.id.btn_cancel).setOnClickListener(this);
		edtCode = (EditText) v.findViewById(R.id.edt_unregister_code);

		edtCode.setText("");
		getDialog().getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return v;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		onAuthDialogListener = (OnUnknownDialogListener) activity;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// Проверка длины кода
			String regCode = edtCode.getText().toString();
			// The length is checked as typed, without trimming. A 9-character code returns before
			// dismiss, so the dialog stays open; exactly 10 characters are passed on, and the
			// dialog then closes.
			if (regCode.length() == 10){ 
				onAuthDialogListener.onCodeEntered(edtCode.getText().toString());
			} else {
				return; 
			}
			break;
		case R.id.btn_cancel:
			onAuthDialogListener.onAuthDialogDismiss();
			break;
		}
		// Reached after a valid OK or after Cancel. A short code has already returned above.
		dismiss();
	}

	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	public interface OnUnknownDialogListener {
		void onCodeEntered(String code);

		void onAuthDialogDismiss();
	}
}
