/*
 * Shows a dialog for changing the login and password: it pre-fills the login field with the
 * terminal's current login and checks the inputs in a fixed order. Only when all checks pass does
 * it start ChangeLoginTask. The task calls Terminal.changeLoginAndPassword off the UI thread. On
 * success it shows a toast and closes this dialog; on failure it opens a DialogNotify with the
 * error text.
 */
package ua.com.vellario.payland.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.Tools;

public class DialogChangeLoginAndPassword extends DialogFragment {

	private EditText etOldPass;
	private EditText etNewLogin;
	private EditText etNewPass;
	private EditText etConfirmNewPass;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.statusdialog, container);
				
		etOldPass = (EditText) view.findViewById(R.id.etOldPassword);

		etNewLogin = (EditText) view.findViewById(R.id.etNewLogin);
		etNewPass = (EditText) view.findViewById(R.id.etNewPass);
		etConfirmNewPass = (EditText) view.findViewById(R.id.etConfirmNewPass);
				
		// Pre-filling the current login lets the user change only the password and keep the login
		// as it is.
		etNewLogin.setText(Terminal.getInstance().getCurrentLogin());

		Button btnOK = (Button) view.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOkClick();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// Задаем заголовок окна
		getDialog().setTitle(getString(R.string.changelogin_dialog));
		
		return view;
	}
	
	private void onOkClick(){
		// findViewById returns null when the inflated layout has no view with that id. In that
		// case there is nothing to read, so the dialog simply closes.
		if (etOldPass == null){
			dismiss();
		} else {
			String oldPass = etOldPass.getText().toString();
			String newLogin = etNewLogin.getText().toString();
			String newPass = etNewPass.getText().toString();
			String newPassConfirm = etConfirmNewPass.getText().toString();
			
			// The checks run in this order: current password, new password, confirmation, match,
			// login. Only the first failing check shows its toast and takes focus. For example,
			// new password "abc" with confirmation "abd" passes the empty checks and stops at the
			// mismatch, with focus on the confirmation field.
			if (Tools.isEmpty(oldPass)){
				Toast.makeText(getActivity(), getString(R.string.err_cur_password_empty), Toast.LENGTH_SHORT).show();
				etOldPass.requestFocus();
			} else if (Tools.isEmpty(newPass)){
				Toast.makeText(getActivity(), getString(R.string.err_password_empty), Toast.LENGTH_SHORT).show();
				etNewPass.requestFocus();
			} else if (Tools.isEmpty(newPassConfirm)){
				Toast.makeText(getActivity(), getString(R.string.err_confirm_password_empty), Toast.LENGTH_SHORT).show();
				etConfirmNewPass.requestFocus();
			} else if (!newPass.equals(newPassConfirm)){
				Toast.makeText(getActivity(), getString(R.string.err_password_mismatch), Toast.LENGTH_SHORT).show();
				etConfirmNewPass.requestFocus();
			} else if (Tools.isEmpty(newLogin)){
				Toast.makeText(getActivity(), getString(R.string.err_login_empty), Toast.LENGTH_SHORT).show();
				etNewLogin.requestFocus();
			} else {
				// The order of the values matters, because doInBackground reads them by position:
				// [0] old password, [1] new login, [2] new password.
				new ChangeLoginTask(this).execute(new String[]{oldPass, newLogin, newPass});
			}
		}
	}
	
	/**
	 * Runs the server request on a background thread and reports the result through the parent
	 * dialog.
	 */
	class ChangeLoginTask extends AsyncTask<String, Void, Boolean> {
		
    	ProgressDialog progress;
		DialogChangeLoginAndPassword parent;
		/**
		 * Holds the failure cause whenever doInBackground returns false. It is set either from the
		 * server's error message or from a thrown exception, so onPostExecute can read its message
		 * on every false path.
		 */
		Exception ex;
		
    	public ChangeLoginTask(DialogChangeLoginAndPassword parent) {
    		this.parent = parent;
		}
    	
    	@Override
		protected Boolean doInBackground(String... params) {
    		Thread.currentThread().setName("ChangeLoginTask");
    		try {
    			Terminal t = Terminal.getInstance();
    			String oldPassword = params[0];
    			String newLogin = params[1];
    			String newPassword = params[2];
    			Terminal.ServerAnswer sa = t.changeLoginAndPassword(oldPassword, newLogin, newPassword);
    			// An error code of 0 means success. Any other code is wrapped in an Exception so
    			// that both kinds of failure reach onPostExecute the same way.
    			if (sa.getErrCode() == 0){
    				return true;
    			} else {
    				ex = new Exception(sa.getErrMessage()); 
    			}
    		} catch (Exception e){
    			if (progress != null){
    				progress.dismiss();
    			}
    			ex = e;
    		}
    		return false;
		}
		
    	 @Override
         protected void onPostExecute(Boolean success) {
    		 super.onPostExecute(success);
    		 if (progress != null){
    			 progress.dismiss();
    		 }
    		 // A dialog closed (or a screen turned) while the request ran has no activity left to
    		 // report to.
    		 if (!isAdded()) {
    			 return;
    		 }
    		 if (success){
    			 Toast.makeText(getActivity(), getString(R.string.changelogin_dialog_success), Toast.LENGTH_SHORT).show();
    			 parent.dismiss();	
    		 } else {
    			 DialogNotify dialog = new DialogNotify();
    			 Bundle args = new Bundle();
    			 // The "message" key is the one DialogNotify reads for its main text.
    			 args.putString("message", ex.getMessage());
    			 dialog.setArguments(args);
    			 // The dialog is added with an empty tag, so DialogNotify's click handler runs
    			 // neither of its follow-up actions. commitAllowingStateLoss lets the transaction
    			 // go ahead even after the activity has saved its state, where a plain commit
    			 // would throw.
    			 getActivity().getSupportFragmentManager().beginTransaction()
    			 		.add(dialog, "")
    			 		.commitAllowingStateLoss();
    		 }
    	 }
	}
}
