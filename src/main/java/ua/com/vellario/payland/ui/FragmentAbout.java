/*
 * Builds the about view from helperfragment, with the application name from resources and the
 * version text read from Terminal.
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

/**
 * About screen: the application name and its version.
 */
public class FragmentAbout extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout_ attributes of the layout's top view are not applied; the
		// fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.helperfragment, null);

		TextView mTextInform = (TextView) v.findViewById(R.id.tvinform);
		TextView mTextInformAdditional = (TextView) v
				.findViewById(R.id.tvinform_add);

		mTextInform.setText(getString(R.string.app_name));
		// The "v. " prefix is added here. If Terminal has no version, the text reads "v. null".
		mTextInformAdditional.setText("v. " + Terminal.getInstance().getAppVersion());
		return v;
	}
}
