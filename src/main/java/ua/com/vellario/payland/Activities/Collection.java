/*
 * Shows a FragmentCollection in report_activity, built from the launching intent's extras through
 * addReports.
 */
package ua.com.vellario.payland.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.AbstractActivity;
import ua.com.vellario.payland.ui.FragmentCollection;

public class Collection extends AbstractActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_activity);
		getSupportActionBar().setTitle(getString(R.string.app_name) + " #" + Terminal.getInstance().getTerminal());
		getSupportActionBar().setSubtitle(R.string.subtitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		addReports(getIntent().getExtras());
	}
	
	/**
	 * Adds a new FragmentCollection with the given bundle as its arguments; add does not replace,
	 * so each call stacks another fragment in R.id.fragment.
	 */
	public void addReports(Bundle data) {
		
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();	

		FragmentCollection reportFragment = new FragmentCollection();
		reportFragment.setArguments(data);
		fTrans.add(R.id.fragment, reportFragment);
			
		// A plain commit throws if called after the activity state is saved.
		fTrans.commit();
	}
}
