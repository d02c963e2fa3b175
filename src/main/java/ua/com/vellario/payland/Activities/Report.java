package ua.com.vellario.payland.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.AbstractActivity;
import ua.com.vellario.payland.ui.FragmentReport;

public class Report extends AbstractActivity{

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
	
	public void addReports(Bundle data) {
		
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();	

		FragmentReport reportfragment = new FragmentReport();
		reportfragment.setArguments(data);
		fTrans.add(R.id.fragment, reportfragment);
			
		fTrans.commit();
	}
}
