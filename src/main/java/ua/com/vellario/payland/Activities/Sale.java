/*
 * Runs one product sale. The product id comes from the PRODUCT_ID extra, and an error dialog shows
 * unless the terminal is registered and logged in. Voucher products then get FragmentSellCard and
 * all others FragmentSalePrepare. onSell swaps in a FragmentSaleStatus confirmation, and
 * onSellFinished clears the terminal's current operation and shows the status for the stored row.
 * After that, isSellFinished makes back close the activity instead of returning to the
 * confirmation.
 */
package ua.com.vellario.payland.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ua.com.vellario.payland.PaylineOperation;
import ua.com.vellario.payland.Product;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.AbstractActivity;
import ua.com.vellario.payland.ui.FragmentSalePrepare;
import ua.com.vellario.payland.ui.FragmentSaleStatus;
import ua.com.vellario.payland.ui.FragmentSellCard;

public class Sale extends AbstractActivity implements FragmentSalePrepare.InformationInteractor, FragmentSaleStatus.OnOperationStatusFragmentClick {

	/**
	 * Intent extra key for the product's database id.
	 */
	public static final String PRODUCT_ID = "PRODUCT_ID";
	/**
	 * Set only in onSellFinished and never cleared.
	 */
	private boolean isSellFinished;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_activity);
		getSupportActionBar().setTitle(R.string.app_name);
		getSupportActionBar().setSubtitle(R.string.subtitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// -1 is the value when the extra is absent.
		long id = getIntent().getLongExtra(PRODUCT_ID, -1);

		Terminal terminal = Terminal.getInstance();
		if(!terminal.isRegistered()){
			showDlgError(getString(R.string.err_registration_needed));
		}else if(!terminal.isLoggedIn()){
			showDlgError(getString(R.string.err_login_needed));
		}else {
			// A null result, for example for id -1, is not rejected; it falls through to
			// FragmentSalePrepare, which gets the id as is.
			Product p = terminal.findProductByDbId(id);

			Bundle bundle = new Bundle();
			bundle.putLong(Product.class.getCanonicalName(), id);
			FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
			// Only products whose type is TYPE_VOUCHER go to FragmentSellCard.
			if((p != null) && (Product.TYPE_VOUCHER == p.getType())) {
				FragmentSellCard sellCard = new FragmentSellCard();
				sellCard.setArguments(bundle);
				fTrans.add(R.id.fragment, sellCard);
			}else {
				FragmentSalePrepare informationfragment = new FragmentSalePrepare();
				informationfragment.setArguments(bundle);
				fTrans.add(R.id.fragment, informationfragment);
			}
			fTrans.commit();
		}
	}
	
	@Override
	public void onSell() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		FragmentSaleStatus sellConfirm = new FragmentSaleStatus();
        Bundle bundle = new Bundle();
        // false marks a status screen for a sale in progress, as opposed to OpList's viewing of a
        // stored operation.
        bundle.putBoolean(FragmentSaleStatus.class.getCanonicalName(), false);
		sellConfirm.setArguments(bundle);
		ft.replace(R.id.fragment, sellConfirm);
		ft.addToBackStack(null);
		ft.commit();
		// The keyboard is hidden so it does not cover the confirmation screen.
		hideKb();
	}

	@Override
	public void onSellFinished(long dbRowId) {
		Terminal t = Terminal.getInstance();
		// The terminal's current operation is dropped before the result is shown; the status
		// fragment receives only dbRowId.
		t.setCurrentOperation(null);
		System.gc();
		FragmentSaleStatus fragment = new FragmentSaleStatus();
		Bundle bundle = new Bundle();
		bundle.putLong(PaylineOperation.class.getCanonicalName(), dbRowId);
		fragment.setArguments(bundle);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment, fragment);
		ft.addToBackStack(null);
		ft.commit();
		isSellFinished = true;
	}

	@Override
	public void onOpStatusOkClick() {
		finish();
	}

	@Override
	public void onSellCanceled() {
		Terminal.getInstance().setCurrentOperation(null);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Once the result is shown, back closes the sale instead of popping to the confirmation
		// left on the back stack.
		if (isSellFinished)
			finish();
		else
			super.onBackPressed();
	}
}
