/*
 * Shows one sale operation in one of two modes, chosen by a boolean argument: a confirmation
 * before selling, or the operation's status afterwards. onCreate reads the arguments and onAttach
 * binds the host activity as the callback target. onCreateView then loads the operation, either
 * Terminal's current one or a stored row, and shows or hides views by mode, state and which fields
 * are filled. The main button goes through onStatusClick to a sell task, a status query task or a
 * plain close, and both tasks report back through the host. onDestroy cancels pending tasks,
 * closes their dialogs and turns Bluetooth back off when printing turned it on.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ua.com.vellario.payland.Activities.ActivateCardViaUSSD;
import ua.com.vellario.payland.Activities.BTSettings;
import ua.com.vellario.payland.BTPrinter;
import ua.com.vellario.payland.PaylandService;
import ua.com.vellario.payland.PaylineException;
import ua.com.vellario.payland.PaylineOperation;
import ua.com.vellario.payland.PaylineOperationState;
import ua.com.vellario.payland.Product;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.Tools;

/**
 * A fragment showing a product sale confirmation or the sale status.
 * Activities containing this fragment must implement the
 * {@link FragmentSaleStatus.OnOperationStatusFragmentClick} interface.
 */
public class FragmentSaleStatus extends Fragment {

    /**
     * Имя флага в Bundle-пакете: вернуться к списку операций
     */
    public static final String ARG_NAME_RETURN_TO_OPLIST = "oplist_return";
    private static final String TAG = "PLAND/OpStatus";

    /**
     * Host activity, bound in onAttach; every result and error of this fragment is reported
     * through it.
     */
    private OnOperationStatusFragmentClick interactor;
    /**
     * True shows the status of an existing operation, false shows the confirmation before the sale
     * is sent.
     */
    private boolean isStatus;
    private PaylineOperation operation;
    /**
     * Stored row of the operation to show; zero or less means Terminal's current, not yet saved
     * operation is used instead.
     */
    private long operationDbId;
    /**
     * In status mode, true means the main button just closes the screen; false means it queries
     * the operation status again.
     */
    private boolean simpleClose;
    /**
     * Both tasks are kept so onDestroy can cancel them and dismiss their progress dialogs.
     */
    private SellProductTask sellProductTask;
    private GetStatusTask getStatusTask;
    /**
     * Set only in status mode when the device has a Bluetooth adapter; onDestroy checks it before
     * switching Bluetooth off.
     */
    private boolean hasBt;
    /**
     * Set when the print button switched the adapter on, so onDestroy knows to switch it off
     * again.
     */
    private boolean btNeedOff;
    private boolean returnToOpList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A missing key, or any exception while reading it, falls back to status mode.
            isStatus = getArguments().getBoolean(FragmentSaleStatus.class.getCanonicalName(), true);
        } catch (Exception noe) {
            isStatus = true;
        }
        returnToOpList =  getArguments().getBoolean(ARG_NAME_RETURN_TO_OPLIST, false);
        // Defaults to 0 when absent, which makes onCreateView use Terminal's current operation.
        operationDbId = getArguments().getLong(PaylineOperation.class.getCanonicalName(), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that lacks the callbacks fail at once with a clear
            // message, not on the first click.
            interactor = (OnOperationStatusFragmentClick) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnOperationStatusFragmentClick");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.op_status_fragment, null);

        final TextView tvProductType = (TextView) view.findViewById(R.id.tvProductType);
        final TextView tvProductName = (TextView) view.findViewById(R.id.tvProductName);
        final TextView tvNominal = (TextView) view.findViewById(R.id.tvNominal);
        final TextView tvCommission = (TextView) view.findViewById(R.id.tvCommission);
        final TextView tvFullAmount = (TextView) view.findViewById(R.id.tvFullAmount);
        final TextView tvCommentCaption = (TextView) view.findViewById(R.id.tvCommentCaption);
        final TextView tvCommentValue = (TextView) view.findViewById(R.id.tvCommentValue);
        final TextView tvFieldValue = (TextView) view.findViewById(R.id.tvFieldValue);
        final TextView tvFragmentName = (TextView) view.findViewById(R.id.tvFragmentName);
        final TextView tvCardSerialCaption = (TextView) view.findViewById(R.id.tvCardSerialCaption);
        final TextView tvCardSecretCaption = (TextView) view.findViewById(R.id.tvCardSecretCaption);
        final TextView tvCardSerialValue = (TextView) view.findViewById(R.id.tvCardSerialValue);
        final TextView tvCardSecretValue = (TextView) view.findViewById(R.id.tvCardSecretValue);

        final Button btnStatus = (Button) view.findViewById(R.id.btnStatus);
        final Button btnDoInBg = (Button) view.findViewById(R.id.btnDoInBg);
        final Button btnPrint = (Button) view.findViewById(R.id.btnPrint);

        final Button btnMakeUSSD = (Button) view.findViewById(R.id.btnMakeUSSD);
        final TextView tvState = (TextView) view.findViewById(R.id.tvState);
        final TextView tvErrInfo = (TextView) view.findViewById(R.id.tvErrInfo);
        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStatusClick();
            }
        });

        btnMakeUSSD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The USSD activity gets the same stored row id under the same key this fragment
                // reads from its own arguments.
                Intent ussdIntent = new Intent(getActivity(), ActivateCardViaUSSD.class);
                ussdIntent.putExtra(PaylineOperation.class.getCanonicalName(), operationDbId);
                FragmentSaleStatus.this.startActivity(ussdIntent);
            }

        });

        btnPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // getDefaultAdapter returns null on devices without Bluetooth, so printing is
                    // skipped silently there.
                    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

                    if (bt != null) {
                        String printerMac = Terminal.getInstance().getPrinterMacSelected();
                        // With no printer chosen yet, the Bluetooth settings screen opens instead
                        // of printing.
                        if (Tools.isEmpty(printerMac)) {
                            Intent intentBtSettings = new Intent(getActivity(), BTSettings.class);
                            FragmentSaleStatus.this.startActivity(intentBtSettings);
                        } else
                            if (!bt.isEnabled()){
                                // enable() returns before the adapter is on, so the user has to
                                // tap print again once Bluetooth is ready. onDestroy switches it
                                // off again.
                                bt.enable();
                                btNeedOff = true;
                            } else {
								BTPrinter.printCheque(getActivity(), operation);
							}
                    }
                } catch (Exception e) {
                    // Printing errors are only logged; the screen stays as it is.
                    e.printStackTrace();
                }
            }

        });

        btnDoInBg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // This button works on Terminal's current operation, which is the one shown in
                    // confirmation mode, the only mode where the button is visible.
                    PaylineOperation op = Terminal.getInstance().getCurrentOperation();

                    if (op.getProductType() == Product.TYPE_VOUCHER) {
                        return;
                    }

                    // Only an operation that has not been sent yet can be deferred. It is marked,
                    // timestamped and saved first, because the service receives just its row id.
                    if (op.getState() == PaylineOperationState.NEW) {
                        // отправить операцию в фоновый сервис
                        op.setState(PaylineOperationState.WAIT_BACKGROUND);
                        op.setDateTime();
                        op.insertToDb();

                        Intent backgroundServiceIntent = new Intent(getActivity().getApplicationContext(), PaylandService.class);
                        // The row id is passed as an int under "ID", with "TC" telling the service
                        // to run a deferred operation.
                        backgroundServiceIntent.putExtra("ID", (int) op.getDbRowId());
                        backgroundServiceIntent.putExtra("TC", PaylandService.TAG_TC_MAKE_DEFERRED_OP);
                        getActivity().getApplicationContext().startService(backgroundServiceIntent);
                        Toast.makeText(getActivity(), getString(R.string.op_move_to_bg), Toast.LENGTH_SHORT).show();

                        // Once handed to the service, the sale flow closes the same way as a
                        // cancel.
                        FragmentSaleStatus.this.interactor.onSellCanceled();
                    }
                } catch (Exception ex) {
                    interactor.showDlgError(ex.getMessage());
                }
            }
        });

        // Reset on every view creation; the print button stays hidden unless status mode finds an
        // adapter just below.
        hasBt = false;
        btNeedOff = false;
        btnPrint.setVisibility(View.GONE);

        if (isStatus){
            try {
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                if (bt == null) {
                    btnPrint.setVisibility(View.GONE);
                    btnPrint.setEnabled(false);
                } else {
                    hasBt = true;
                    btnPrint.setVisibility(View.VISIBLE);
                    btnPrint.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            tvProductType.setVisibility(View.GONE);
        }
            tvFragmentName.setText(isStatus ? R.string.caption_op_status : R.string.caption_op_confirm);

        // A positive id loads a saved operation from the database; otherwise the in-memory current
        // operation is shown.
        if (operationDbId <= 0) {
            operation = Terminal.getInstance().getCurrentOperation();
        } else {
            operation = new PaylineOperation();
            operation.loadFromDb(operationDbId);
        }

		// The product icon, if it has a file path, is taken from Terminal's bitmap cache and shown
		// left of the product name.
		final String pathIcon = Product.getIconFilePath(operation.getProductIconName());
		if ((pathIcon != null) && (!Tools.isEmpty(pathIcon))) {
			Bitmap bmIcon = Terminal.getInstance().getBitmapFromCache(pathIcon);
			Drawable drawableSizeIcon = new BitmapDrawable(getResources(), bmIcon);
			tvProductName.setCompoundDrawablesWithIntrinsicBounds(drawableSizeIcon, null, null, null);
		}

        final PaylineOperationState state = operation.getState();
        // настраиваем новую страницу, чтобы подтверждние было красиво!
        if (!isStatus) {
            simpleClose = false;
            btnStatus.setText(R.string.ready);
        } else {
            simpleClose = true;
            // In status mode the button label and simpleClose follow the simple state. Example: an
            // OK online sale gets "get status" with simpleClose false, while an OK voucher gets
            // "OK" and just closes. Simple states not listed keep the layout's label and
            // simpleClose true.
            switch (state.getStateSimple()) {
                case PaylineOperationState.STATE_ERROR:
                case PaylineOperationState.STATE_WAIT_BACKGROUND:
                    btnStatus.setText(R.string.ok);
                    break;
                case PaylineOperationState.STATE_OK:
                    if (operation.getProductType() == Product.TYPE_VOUCHER) {
                        btnStatus.setText(R.string.ok);
                    } else {
                        simpleClose = false;
                        btnStatus.setText(R.string.label_get_status);
                    }
                    break;
                case PaylineOperationState.STATE_IN_PROGRESS:
                    simpleClose = false;
                    btnStatus.setText(R.string.label_get_status);
                    break;
            }
        }

        // скрываем лишнее - статус и окошко состояния
        if (!isStatus) {
            tvState.setVisibility(View.GONE);
            btnMakeUSSD.setVisibility(View.GONE);
            if (operation.getProductType() == Product.TYPE_VOUCHER) {
                btnDoInBg.setVisibility(View.GONE);
            } else {
                // Deferring is offered only for non-voucher products, and only when getIsUAServ is
                // false.
                if (!Terminal.getInstance().getIsUAServ()) {
                    btnDoInBg.setVisibility(View.VISIBLE);
                } else {
                    btnDoInBg.setVisibility(View.GONE);
                }
            }
        } else {
            // The state icon is decoded from resources, scaled through Utils, then set as the left
            // drawable of the state line.
            Bitmap bmState = BitmapFactory.decodeResource(getResources(), state.getStateIcon());
            Drawable drawableStateIcon = new BitmapDrawable(getResources(), Utils.createScaledBitmap(this.getActivity(), bmState));
            tvState.setVisibility(View.VISIBLE);
            tvState.setCompoundDrawablesWithIntrinsicBounds(drawableStateIcon, null, null, null);
            tvState.setText(state.getNameId());
            btnDoInBg.setVisibility(View.GONE);
        }

        if (!isStatus) {
            tvErrInfo.setVisibility(View.GONE);
        } else {
            // The error line is hidden only when the error code is success or unset and the state
            // is not an error. Example: an error state with an unset code shows only the message,
            // while a set code such as 12 shows "12 - message".
            if (operation.isErrSuccessOrUnset() && state.getStateSimple() != PaylineOperationState.STATE_ERROR) {
                tvErrInfo.setVisibility(View.GONE);
            } else {
                tvErrInfo.setVisibility(View.VISIBLE);
                int errCode = operation.getPaylineErrCode();
                if (!operation.isErrSuccessOrUnset()) {
                    tvErrInfo.setText( Integer.toString(errCode) + " - " + operation.getPaylineErrMsg());
                } else {
                    tvErrInfo.setText(operation.getPaylineErrMsg());
                }
            }
        }

        tvProductName.setText(operation.getProductName());
        tvNominal.setText(Tools.amountToString(operation.getNominal()));
        tvCommission.setText(Tools.amountToString(operation.getCommission()));
        tvFullAmount.setText(Tools.amountToString(operation.getFullAmount()));

        // The voucher/online note is filled in every mode, though status mode has already hidden
        // it.
        tvProductType.setText(operation.getProductType() == Product.TYPE_VOUCHER ? R.string.note_card : R.string.note_online);

        // Optional fields are hidden, together with their captions, when their value is empty.
        if (Tools.isEmpty(operation.getSimpleFieldValue())) {
            tvFieldValue.setVisibility(View.GONE);
        } else {
            tvFieldValue.setText(operation.getSimpleFieldValue());
        }

        if (Tools.isEmpty(operation.getCardSerial())) {
            tvCardSerialCaption.setVisibility(View.GONE);
            tvCardSerialValue.setVisibility(View.GONE);
        } else {
            tvCardSerialValue.setText(operation.getCardSerial());
        }

        if (Tools.isEmpty(operation.getCardSecret())) {
            tvCardSecretCaption.setVisibility(View.GONE);
            tvCardSecretValue.setVisibility(View.GONE);
            btnMakeUSSD.setVisibility(View.GONE);
        } else {
            tvCardSecretValue.setText(operation.getCardSecret());
            // The USSD button needs three things: a card secret, a system code of "10" or "77",
            // and a product that allows USSD activation.
            if (Terminal.getInstance().getSysCode().equals("10") || Terminal.getInstance().getSysCode().equals("77")) {
	            int productId = (int) operation.getProductId();
                // The button requires a card secret, a system code of "10" or "77", and a product
                // that allows USSD activation.
                btnMakeUSSD.setVisibility(Terminal.mayActivateCardViaUSSD(productId) ? View.VISIBLE : View.GONE);
            } else {
                btnMakeUSSD.setVisibility(View.GONE);
            }
        }

        if (Tools.isEmpty(operation.getComment())) {
            tvCommentCaption.setVisibility(View.GONE);
            tvCommentValue.setVisibility(View.GONE);
        } else {
            tvCommentValue.setText(operation.getComment());
        }

        return view;
    }

    /**
     * Confirmation mode always starts the sale. Status mode either closes at once or starts a
     * status query, as set up by simpleClose in onCreateView.
     */
    private void onStatusClick() {
        if (!isStatus) {
            sellProductTask = new SellProductTask();
            sellProductTask.execute();
        } else {
            if (simpleClose) {
                // The returnToOpList argument decides which host callback closes the screen.
                if (returnToOpList) {
                    interactor.onOpStatusOkClick();
                } else {
                    interactor.onSellCanceled();
                }
            } else {
                getStatusTask = new GetStatusTask();
                getStatusTask.execute();
            }
        }
    }

    /**
     * A successful Bluetooth-enable request is only logged; any other result or request goes to
     * the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == Terminal.INTENT_BT_ENABLE) {
            if(resultCode != Activity.RESULT_OK){
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "Bluetooth enabled");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops onPostExecute from running, so the tasks never call back into a
        // destroyed fragment; their progress dialogs are closed here instead.
        if (sellProductTask != null) {
            sellProductTask.cancel(true);
            if (sellProductTask.progressDialog != null) sellProductTask.progressDialog.dismiss();
        }

        if (getStatusTask != null) {
            getStatusTask.cancel(true);
            if (getStatusTask.progressDialog != null) getStatusTask.progressDialog.dismiss();
        }

        // Bluetooth is switched off only if the print button switched it on and the adapter still
        // reports STATE_ON.
        if (hasBt && btNeedOff) {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            if (bt != null && bt.getState() == BluetoothAdapter.STATE_ON) {
                bt.disable();
                btNeedOff = false;
            }
        }
    }


    /**
     * Callbacks the host activity must provide: close after status, leave the sale, open a
     * finished operation by its row id, and show an error text.
     */
    public interface OnOperationStatusFragmentClick {
        void onOpStatusOkClick();

        void onSellCanceled();

        void onSellFinished(long dbOpRowId);

        void showDlgError(String mess);
    }

    /**
     * Sends the sale off the UI thread; exception stays null on success and is what onPostExecute
     * branches on.
     */
    private class SellProductTask extends AsyncTask<Void, Void, Boolean> {

        private PaylineException exception;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the UI thread before the work starts and is passed to
            // Terminal so it can update it during the sale.
            progressDialog = ProgressDialog.show(FragmentSaleStatus.this.getActivity(),
                    getString(R.string.selling_title),
                    getString(R.string.selling_msg));
            // Cleared before each run so an error from an earlier run cannot be reported again.
            exception = null;
        }

        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName("SellProductTask");
            try {
                // Voucher products go through sellCard; every other type is sold online.
                if (Product.TYPE_VOUCHER == operation.getProductType()) {
                    Terminal.getInstance().sellCard(operation, progressDialog);
                } else {
                    Terminal.getInstance().sellOnline(operation, progressDialog);
                }

                try {
                    // A failed balance refresh is only logged, so it never turns a finished sale
                    // into an error.
                    Terminal.getInstance().loadBalanceInfo(progressDialog);
                } catch (Exception loadEx) {
                    loadEx.printStackTrace();
                }
                return true;
            } catch (PaylineException pex) {
                exception = pex;
                return false;
            } catch (Exception ex) {
                // Any other failure is wrapped with code -100, keeping one error path in
                // onPostExecute.
                exception = new PaylineException(-100, ex.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The choice rests on the stored exception, not on the returned Boolean.
            if (exception != null) {
                interactor.showDlgError(exception.getMessage());
            } else {
                interactor.onSellFinished(operation.getDbRowId());
            }
        }
    }

    /**
     * Queries the status of the shown operation off the UI thread; any failure is logged and
     * treated as false.
     */
    private class GetStatusTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(FragmentSaleStatus.this.getActivity(),
                    getString(R.string.selling_title),
                    getString(R.string.selling_msg));
        }

        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName("GetStatusTask");
            try {
                // A failed balance refresh below does not change this result.
                Boolean onSuccess = Terminal.getInstance().getOpStatus(operation);
                try {
                    Terminal.getInstance().loadBalanceInfo(progressDialog);
                } catch (Exception loadEx) {
                    loadEx.printStackTrace();
                }
                return onSuccess;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean onSuccess) {
            super.onPostExecute(onSuccess);
            // The toast appears only when the query succeeded, but the host is told to show the
            // operation in either case.
            if (onSuccess) {
                Toast.makeText(FragmentSaleStatus.this.getActivity(), getString(R.string.status_finished), Toast.LENGTH_SHORT).show();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            interactor.onSellFinished(operation.getDbRowId());
        }

    } // --GetStatusTask
}
