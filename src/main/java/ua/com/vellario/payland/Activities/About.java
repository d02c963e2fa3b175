/*
 * Hosts a FragmentAbout in the shared report_activity layout and passes the launching intent's
 * extras through unchanged as the fragment's arguments. The action bar shows the app name, with
 * '#' and the terminal number appended only once the terminal is registered.
 */
package ua.com.vellario.payland.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.AbstractActivity;
import ua.com.vellario.payland.ui.FragmentAbout;

public class About extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_activity);
		// An unregistered terminal gets the bare app name, so no '#' suffix is shown before a
		// terminal number exists.
		if(Terminal.getInstance().isRegistered())
			getSupportActionBar().setTitle(getString(R.string.app_name) + " #" + Terminal.getInstance().getTerminal());
		else
			getSupportActionBar().setTitle(getString(R.string.app_name));
		getSupportActionBar().setSubtitle(R.string.subtitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Bundle data = getIntent().getExtras();
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		FragmentAbout fragment = new FragmentAbout();
		fragment.setArguments(data);
		fTrans.add(R.id.fragment, fragment);
		// commitAllowingStateLoss lets the add go through even if the activity state was already
		// saved, at the cost of that add possibly not being kept in the saved state.
		fTrans.commitAllowingStateLoss();
	}    
}
