/*
 * Shows a login dialog that can't be cancelled. It pre-fills the login last saved in the default
 * shared preferences under "login" and always starts with an empty password. OK saves the typed
 * login and passes login and password to the host activity. Cancel tells the host the dialog was
 * dismissed. The show-password checkbox switches masking on and off without closing the dialog.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import ua.com.vellario.payland.R;

public class DialogLogin extends DialogFragment implements OnClickListener {

	/**
	 * This is the host activity, set in onAttach; every OK or Cancel click reports to it.
	 */
	private OnAuthDialogListener onAuthDialogListener;
		
	private EditText edtLogin;	
	private EditText edtPass;
	private CheckBox cbShowPassword;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		getDialog().setTitle(R.string.login_title);
		// Because the dialog can't be cancelled, back or an outside touch won't close it. It
		// closes only through OK or Cancel, so the host always gets one of its two callbacks.
		setCancelable(false);
		View view = inflater.inflate(R.layout.unauth_dialog, null);
		view.findViewById(R.id.btn_ok).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		edtLogin = (EditText) view.findViewById(R.id.edt_unauth_login);
		edtPass = (EditText) view.findViewById(R.id.edt_unrauth_pass);
		cbShowPassword = (CheckBox) view.findViewById(R.id.btnShowPassword);
		cbShowPassword.setOnClickListener(this);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		String savedLogin = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("login", "");
		edtLogin.setText(savedLogin);
		edtPass.setText("");
		// Если логин уже не пустой, ставим курсор в поле пароля
		if (savedLogin.trim().length() != 0) 
			edtPass.requestFocus();
		return view;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// OnAuthDialogListener.
		onAuthDialogListener = (OnAuthDialogListener) activity;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = setting.edit();
			editor.putString("login", edtLogin.getText().toString());
			// commit writes synchronously, so the login is stored before the host starts handling
			// the login attempt.
			editor.commit();
			onAuthDialogListener.onLoginEntered(edtLogin.getText().toString(), edtPass.getText().toString());
			break;
		case R.id.btn_cancel:
			onAuthDialogListener.onAuthDialogDismiss();
			break;
		case R.id.btnShowPassword:
			if (cbShowPassword.isChecked()){
				// A null transformation shows the password as plain text; a
				// PasswordTransformationMethod masks it again.
				edtPass.setTransformationMethod(null);
			} else {
				edtPass.setTransformationMethod(new PasswordTransformationMethod());
			}
		}
		// Clicking the checkbox keeps the dialog open; both buttons close it after their callback.
		if (v.getId() != R.id.btnShowPassword) {
			dismiss();
		}
	}

	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	public interface OnAuthDialogListener {
		void onLoginEntered(String login, String pass);

		void onAuthDialogDismiss();
	}
}
