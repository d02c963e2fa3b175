/*
 * Lists operations through FragmentOperationsList. A click replaces the list with a
 * FragmentSaleStatus for that operation's id and pushes the change onto the back stack. OK on the
 * status screen then pops back to the list.
 */
package ua.com.vellario.payland.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import ua.com.vellario.payland.PaylineOperation;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.ui.AbstractActivity;
import ua.com.vellario.payland.ui.FragmentOperationsList;
import ua.com.vellario.payland.ui.FragmentSaleStatus;

public class OpList extends AbstractActivity implements FragmentOperationsList.OnOpListFragmentClickListener, FragmentSaleStatus.OnOperationStatusFragmentClick {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.report_activity);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setSubtitle(R.string.subtitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        		
		Fragment opListFragment = new FragmentOperationsList();
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.add(R.id.fragment, opListFragment);
		fTrans.commit();
	}

	@Override
	public void onOperationClick(long id) {
		FragmentSaleStatus fragment = new FragmentSaleStatus();
		Bundle bundle = new Bundle();
		// The flag keyed by FragmentSaleStatus's canonical name is true here, where Sale passes
		// false for a new sale. The row id goes under PaylineOperation's canonical name, next to
		// the 'oplist_return' marker.
		bundle.putBoolean(FragmentSaleStatus.class.getCanonicalName(), true);
		bundle.putBoolean("oplist_return", true);
		bundle.putLong(PaylineOperation.class.getCanonicalName(), id);
		fragment.setArguments(bundle);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment, fragment);
		// Because the replace is back-stacked, onBackPressed from the OK button or the back key
		// restores the list.
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Left empty, so this screen takes no action when the status fragment reports a finished or
	 * canceled sale.
	 */
	@Override
	public void onSellFinished(long dbRowId) {}

	@Override
	public void onOpStatusOkClick() {
		this.onBackPressed();
	}

	@Override
	public void onSellCanceled() {		
	}
}
