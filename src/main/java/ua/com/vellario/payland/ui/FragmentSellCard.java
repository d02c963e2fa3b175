/*
 * Shows one product ready for sale with its type, name and amounts. When the user taps sell, it
 * builds a new operation with an optional comment, makes that Terminal's current operation and
 * tells the host through onSell. onCreate reads the product id, onCreateView looks the product up
 * and previews its amounts, and onSellClick builds the operation that is actually sold. If the
 * product is missing or its amounts cannot be calculated, the preview shows zero amounts.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ua.com.vellario.payland.PaylineOperation;
import ua.com.vellario.payland.Product;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.Tools;

/**
 * A fragment for selling a card product.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link FragmentSalePrepare.InformationInteractor} interface.
 */
public class FragmentSellCard extends Fragment {

    /**
     * Read from the arguments under Product's canonical name; getLong gives 0 when the key is
     * absent.
     */
    private long productId;
    /**
     * Looked up in onCreateView and reused by onSellClick.
     */
    private Product product;
    private FragmentSalePrepare.InformationInteractor interactor;
    /**
     * Kept as a field so onSellClick can read the comment typed in.
     */
    private EditText etCommentValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        productId = getArguments().getLong(Product.class.getCanonicalName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            interactor = (FragmentSalePrepare.InformationInteractor) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement InformationInteractor");
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Looked up again each time the view is created.
        product = Terminal.getInstance().findProductByDbId(productId);
        final PaylineOperation operation;

        View view = inflater.inflate(R.layout.sell_card_fragment, null);
        final TextView tvProductType = (TextView) view.findViewById(R.id.tvProductType);
        final TextView tvProductName = (TextView) view.findViewById(R.id.tvProductName);
        final TextView tvNominal = (TextView) view.findViewById(R.id.tvNominal);
        final TextView tvCommission = (TextView) view.findViewById(R.id.tvCommission);
        final TextView tvFullAmount = (TextView) view.findViewById(R.id.tvFullAmount);
        etCommentValue = (EditText) view.findViewById(R.id.etCommentValue);

        final Button btnSell = (Button) view.findViewById(R.id.btnSell);

        btnSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellClick(v);
            }
        });

        if (product != null) {
            // This operation exists only to preview the amounts; it is not stored, and onSellClick
            // builds a fresh one.
            operation = new PaylineOperation();
            operation.setProduct(product);

            tvProductType.setText(product.getType() == Product.TYPE_VOUCHER ? R.string.note_card : R.string.note_online);

            try {
                // Nominal, commission and full amount are derived from the product's nominal.
                operation.calcAndSetAmounts(product.getNominal());
                tvProductName.setText(product.getName());
                tvNominal.setText(Tools.amountToString(operation.getNominal()));
                tvCommission.setText(Tools.amountToString(operation.getCommission()));
                tvFullAmount.setText(Tools.amountToString(operation.getFullAmount()));
            } catch (Exception e) {
                // If the calculation fails, the type label falls back to online and all amounts
                // show as zero.
                tvProductType.setText(R.string.note_online);
                tvNominal.setText(Tools.amountToString(0L));
                tvCommission.setText(Tools.amountToString(0L));
                tvFullAmount.setText(Tools.amountToString(0L));
            }
        } else {
            tvProductType.setText(R.string.note_online);
            tvNominal.setText(Tools.amountToString(0L));
            tvCommission.setText(Tools.amountToString(0L));
            tvFullAmount.setText(Tools.amountToString(0L));
        }

        return view;
    }

    private void onSellClick(View v) {
        try {
            PaylineOperation pop = new PaylineOperation();
            pop.setProduct(product);
            // Amounts are recalculated at click time, not taken from the preview.
            pop.calcAndSetAmounts(product.getNominal());
            String comment = etCommentValue.getText().toString();
            // An empty comment leaves the operation's comment unset.
            if (!Tools.isEmpty(comment)) {
                pop.setComment(comment);
            }
            // The operation is made current before onSell is called, so the host finds it in
            // place; FragmentSaleStatus reads this current operation when it is given no stored
            // id.
            Terminal.getInstance().setCurrentOperation(pop);
            interactor.onSell();
        } catch (Exception ex) {
            // Any failure, including a null product, leaves the user on this screen with its error.
            interactor.showDlgError(ex.getMessage());
            return;
        }
    }
}
