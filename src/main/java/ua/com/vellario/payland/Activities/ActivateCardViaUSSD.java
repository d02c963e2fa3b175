/*
 * Shows a FragmentMakeUSSD in the shared report_activity container and forwards the intent extras
 * to it as its arguments.
 */
package ua.com.vellario.payland.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.AbstractActivity;
import ua.com.vellario.payland.ui.FragmentMakeUSSD;

public class ActivateCardViaUSSD extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_activity);
		// Unlike About, the title always appends '#' and the terminal number, with no registration
		// check.
		getSupportActionBar().setTitle(getString(R.string.app_name) + " #" + Terminal.getInstance().getTerminal());
		getSupportActionBar().setSubtitle(R.string.subtitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Bundle data = getIntent().getExtras();
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		FragmentMakeUSSD fragment = new FragmentMakeUSSD();
		fragment.setArguments(data);
		fTrans.add(R.id.fragment, fragment);
		// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
		// state is saved.
		fTrans.commitAllowingStateLoss();
	}
}
