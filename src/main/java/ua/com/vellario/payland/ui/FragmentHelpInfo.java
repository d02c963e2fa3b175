/*
 * Fills a help screen's two text views from the state of the shared Terminal singleton. An
 * unregistered terminal gets one pair of messages, and a registered terminal that is not logged in
 * gets another. When both checks pass, neither view is set and the layout's own text stays.
 */
package ua.com.vellario.payland.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;

public class FragmentHelpInfo extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.helperfragment, null);

		TextView mTextInform = (TextView) v.findViewById(R.id.tvinform);
		TextView mTextInformAdditional = (TextView) v
				.findViewById(R.id.tvinform_add);

		Terminal t = Terminal.getInstance();
		// Registration is checked first, so an unregistered terminal shows the unregistered texts
		// whatever its login state.
		if (!t.isRegistered()) {
			mTextInform.setText(getString(R.string.helper_unregister));
			mTextInformAdditional.setText(getString(R.string.helper_unregister_add));
		}else if (!t.isLoggedIn()){
			mTextInform.setText(getString(R.string.helper_unauth));
			mTextInformAdditional.setText(getString(R.string.helper_unauth_add));
		}
		return v;
	}
}
