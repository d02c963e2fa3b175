/*
 * Hosts the BlueToothSettings fragment in report_activity and passes it the intent extras. The
 * title follows About's registration rule, and the subtitle shows the terminal balance when it can
 * be read.
 */
package ua.com.vellario.payland.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.AbstractActivity;
import ua.com.vellario.payland.ui.BlueToothSettings;

public class BTSettings extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_activity);
		if(Terminal.getInstance().isRegistered())
			getSupportActionBar().setTitle(getString(R.string.app_name) + " #" + Terminal.getInstance().getTerminal());
		else
			getSupportActionBar().setTitle(getString(R.string.app_name));
		// The balance subtitle is optional: any exception from getBalanceString is swallowed, the
		// subtitle stays unset, and the screen still opens.
		try {
			getSupportActionBar().setSubtitle(Terminal.getInstance().getBalanceString());
		}catch(Exception e) {}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Bundle data = getIntent().getExtras();
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		BlueToothSettings fragment = new BlueToothSettings();
		fragment.setArguments(data);
		fTrans.add(R.id.fragment, fragment);
		fTrans.commitAllowingStateLoss();
	}
}
