/*
 * Prepares a payment for one product: it collects the account value and the amount, shows the
 * commission, nominal and total, and hands the finished operation to the host. onCreate finds the
 * product by the database id in the arguments and binds a new PaylineOperation to it, so it must
 * run before onCreateView. onCreateView builds the form: an amount field whose watcher
 * recalculates the three amounts, and an account MaskedEditText set up from the product's first
 * field. The Ready button validates through checkIsAllDataCorrect, stores the operation in
 * Terminal as the current operation, and calls the host's onSell. The host activity is captured in
 * onAttach and must implement InformationInteractor.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.com.vellario.payland.PaylineException;
import ua.com.vellario.payland.PaylineOperation;
import ua.com.vellario.payland.Product;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.Tools;
import ua.com.vellario.payland.ui.maskedEditText.MaskedEditText;

public class FragmentSalePrepare extends Fragment
{

    /**
     * Set in onCreate. onCreateView reads it to build the form, and PhoneNumberFilter reads it to
     * compare input with the first field's mask.
     */
    protected Product product;
    /**
     * Created in onCreateView only when the product has a first field, and otherwise stays null.
     * onResume checks for null, but checkIsAllDataCorrect relies on catching NullPointerException.
     */
    private MaskedEditText maskedEditText;
    private EditText etComment;
    private TextView twTotalValue;
    private TextView twNominalValue;
    private TextView twCommissionValue;
    /**
     * Commission in hundredths from the last successful amount calculation, or 0 before any
     * calculation.
     */
    private long       commission;

    /**
     * The single operation this screen fills. The amount watcher and validation both write to it,
     * and doOnExit publishes it to Terminal.
     */
    private PaylineOperation paylineOperation;

    /**
     * Callbacks the host activity provides. onSell is called only after validation passes and the
     * operation is stored. showDlgError receives every validation message, joined with newlines.
     */
    public interface InformationInteractor
    {
        public void onSell();

        public void showDlgError(String message);

    }

    private InformationInteractor informationInteractor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The caller must put the product's database id under the canonical name of Product.
        // Bundle.getLong returns 0 when the key is absent.
        long id = args.getLong(Product.class.getCanonicalName());

        product = Terminal.getInstance().findProductByDbId(id);
        paylineOperation = new PaylineOperation();
        commission = 0;

        paylineOperation.setProduct(product);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement InformationInteractor. Otherwise the cast failure is
            // rethrown naming the activity.
            informationInteractor = (InformationInteractor)activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement InformationInteractor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflated without a parent, so the layout's root layout parameters are not resolved
        // against a container.
        View rootView = inflater.inflate(R.layout.informationfragment, null);

        final EditText etPayment = (EditText)rootView
                .findViewById(R.id.etPayment);
        final TextView tvProductName = (TextView)rootView
                .findViewById(R.id.tvProductName);

        twTotalValue = (TextView)rootView.findViewById(R.id.tw_total);
        twNominalValue = (TextView)rootView.findViewById(R.id.tw_nominal);
        twCommissionValue = (TextView)rootView.findViewById(R.id.tw_comission);

        TextView twMoneyFromname = (TextView)rootView.findViewById(R.id.tvPayment);
        etComment = (EditText)rootView.findViewById(R.id.etComment);

        // The amount label depends on whether the product's commission is external or internal.
        twMoneyFromname.setText(product.isCommissionExternal() ? getString(R.string.money_external_commission) : getString(R.string.money_internal_commission));

        tvProductName.setText(product.getName());

        // The icon is optional. A missing path, an undecodable file or any exception while scaling
        // leaves the product name without a drawable.
        String picPath = product.getIconFilePath();
        if (picPath != null)
            try
        {
            Bitmap bitmap = BitmapFactory.decodeFile(picPath);
            if (bitmap != null)
            {
                BitmapDrawable bd = new BitmapDrawable(
                        this.getResources(),
                        Utils.createScaledBitmap(getActivity(),bitmap));
                tvProductName.setCompoundDrawablesWithIntrinsicBounds(bd, null,
                        null, null);
            }
        } catch (Exception e)
        {
        }

        // The whole account-field setup depends on a first field. Without one, the amount field
        // gets no filter or watcher, and maskedEditText stays null.
        if (product.getFields() != null && product.getFields()[0] != null)
        {
            TextView tvPhone = (TextView)rootView
                    .findViewById(R.id.tvPhone);
            tvPhone.setText(product.getFields()[0].getName());

            etPayment.addTextChangedListener(amountWatcher);

            // Limits the amount to at most 10 integer digits and 2 decimal digits.
            etPayment
                    .setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
                            10, 2) });

            // The amounts start at 0.00 until the first valid amount is typed.
            twCommissionValue.setText(String.format("%.2f", 0.0));
            twNominalValue.setText(String.format("%.2f", 0.0));
            twTotalValue.setText(String.format("%.2f", 0.0));

            // The first field's id selects the keyboard. Id 1 is a phone keyboard with
            // PhoneNumberFilter, 2 is numeric, and 3 is a phone keyboard without a filter. Any
            // other id is numeric when the product name is WEBMONEY, ignoring case, and plain text
            // otherwise.
            int keyboardType = product.getFields()[0].getId();
            maskedEditText = new MaskedEditText(getActivity());

            switch (keyboardType)
            {
            case 1:
                maskedEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                PhoneNumberFilter phoneNumberFilter = new PhoneNumberFilter();
                maskedEditText.setFilters(new InputFilter[] { phoneNumberFilter });
                break;
            case 2:
                maskedEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 3:
                maskedEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            default:
                if (product.getName().toUpperCase().equals("WEBMONEY"))
                    maskedEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                else maskedEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
            maskedEditText.setCharRepresentation("_*");
            // The mask comes from the product's first field, so each product defines its own
            // account format.
            maskedEditText.setMask(product.getFields()[0].getInputMask());

            WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            // Text size 23 is applied only when both screen dimensions exceed 480 pixels. Smaller
            // screens keep the default size.
            int width = display.getWidth();
            int height = display.getHeight();

            if (height > 480 && width > 480)
                maskedEditText
                        .setTextSize(23);
            // The "(993" prefill needs three conditions together: the terminal reports isTM, the
            // field id is 1, and the mask is exactly "(___)__-__-__-__".
            if (Terminal.getInstance().isTM()
                    && keyboardType == 1
                    && product.getFields()[0].getInputMask().equals(
                            "(___)__-__-__-__")) maskedEditText
                    .setText("(993");

            LinearLayout loBody = (LinearLayout)rootView
                    .findViewById(R.id.lo_account_body);
            // Inserted directly after the field's label, so the label and the input stay adjacent
            // in the layout.
            loBody.addView(maskedEditText, loBody.indexOfChild(tvPhone) + 1);
        }

        // Runs after the prefill, so a stored fieldValueEx from Terminal's current operation
        // replaces "(993". The value set in checkIsAllDataCorrect is the masked text.
        if (Terminal.getInstance().getCurrentOperation() != null)
        {
            final String valEx = Terminal.getInstance().getCurrentOperation()
                    .getFieldValueEx();
            if (!Tools.isEmpty(valEx) && maskedEditText != null) maskedEditText.setText(valEx);
        }

        Button button = (Button)rootView.findViewById(R.id.btnReady);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // doOnExit runs before onSell, so Terminal already holds this operation when the
                // host reacts. On failure the operation is not published.
                if (checkIsAllDataCorrect())
                {
                    doOnExit();
                    informationInteractor.onSell();
                }
            }
        });

        ImageButton btnSelectFromContact = (ImageButton)rootView.findViewById(R.id.ibSelectFromContact);

        // The contacts button is shown only for phone fields with id 1. For other products it is
        // hidden and gets no listener.
        if (product != null && product.getFields() != null
                && product.getFields()[0].getId() == 1)
        {
            btnSelectFromContact.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Asks for a phone data row. The result comes back through onActivityResult
                    // under IConstants.INTENT_CONTACT.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    startActivityForResult(intent, IConstants.INTENT_CONTACT);
                }
            });

            btnSelectFromContact.setVisibility(View.VISIBLE);
        } else btnSelectFromContact.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        switch (reqCode)
        {
        case IConstants.INTENT_CONTACT:
            if (resultCode == Activity.RESULT_OK && data!=null)
            {
                Uri contactData = data.getData();
                if (contactData!=null)
            	{
            	Cursor c = null;
            	try
            	{
            		List<String> allNumbers = new ArrayList<String>();

	                c = getActivity().getContentResolver().query(contactData, null, null, null, null);
	
	                // Every non-empty number, with spaces and hyphens removed, is collected, but
	                // only the first one is used below.
	                while (c!=null && c.moveToNext())
	                {
	                    int phoneIdx = c.getColumnIndexOrThrow(Phone.NUMBER);
	                    
	                    String phone = c.getString(phoneIdx);
	                    
	                    phone = 
	                    		phone.replace(" ", "").replace("-", "");
	                    
	                    if (!Tools.isEmpty(phone))
                    		allNumbers.add(phone);
	                }
	                
	                if (allNumbers.size()!=0){
	                	
	                	String probablePhoneNumber = allNumbers.get(0);
	                	// The first number is brought to 10 characters. Fewer than 9 leaves the
	                	// field unchanged. Exactly 9 gets a leading zero, so "501234567" becomes
	                	// "0501234567". More than 10 keeps the last 10, so "+380501234567" becomes
	                	// "0501234567".
	                	if (probablePhoneNumber.length()<9)
	                		return;
	                	
	                	if (probablePhoneNumber.length()==9)
	                		probablePhoneNumber = "0"+probablePhoneNumber;
	                	
	                	if (probablePhoneNumber.length()>10)
	                		probablePhoneNumber = probablePhoneNumber.substring(probablePhoneNumber.length()-10,probablePhoneNumber.length());
	                	
	                	maskedEditText.setText(probablePhoneNumber);
	                }
            	}catch (Exception e) {
            		e.printStackTrace();
				} finally {
					if (c!=null)
						c.close();
				}
            	// Ends handling of a successful contact result. An unsuccessful result, or one
            	// with no data, continues to the default branch.
            	return;
            	}
            }
            // results not handled above go to the default handling
        default:
            super.onActivityResult(reqCode, resultCode, data);
        }
    }

    /**
     * Copies the form into paylineOperation, then runs the operation's own initial check.
     * fieldValueEx gets the masked text, which onCreateView uses to refill the field. An empty
     * comment is stored as null. Any messages returned by the check are shown in one dialog and
     * the result is false. A NullPointerException or PaylineException is logged and also gives
     * false, without a dialog.
     */
    private boolean checkIsAllDataCorrect()
    {
        boolean res = true;
        try
        {
            paylineOperation.setFieldValueEx(maskedEditText.getText().toString());

            if (Tools.isEmpty(etComment.getText().toString()))
                paylineOperation.setComment(null);
            else
                paylineOperation
                        .setComment(etComment.getText().toString());

            // Simple field types up to 1 store the text as displayed, including mask characters.
            // Higher types store the mask field's raw text.
            if (paylineOperation.getSimpleFieldType() <= 1)
                paylineOperation.setSimpleFieldValue(maskedEditText
                        .getText().toString());
            else
                paylineOperation.setSimpleFieldValue(maskedEditText
                        .getRawText());

            List<String> errors = paylineOperation
                    .initialCheckOperation(getActivity());

            if (errors.size() > 0)
            {
                StringBuilder errorsMessage = new StringBuilder();

                for (String error : errors)
                    errorsMessage.append(error).append("\n");

                informationInteractor.showDlgError(errorsMessage.toString());

                res = false;
            }
        } catch (NullPointerException e)
        {
            e.printStackTrace();
            res = false;
        } catch (PaylineException e)
        {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Only afterTextChanged acts. It recalculates after every edit of the amount field.
     */
    private TextWatcher amountWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            try
            {
                // Amounts are typed in major units and converted to hundredths, rounded, e.g.
                // "12.50" becomes 1250 and "2.30" 230.
                double v = Double.valueOf(s.toString());

                // The watcher is attached only in the block that creates maskedEditText, so the
                // field exists here. The account value is copied into the operation before each
                // calculation.
                paylineOperation.setSimpleFieldValue(maskedEditText
                        .getRawText());

                // The display turns hundredths back into major units, and the total is nominal
                // plus commission. For example, a nominal of 1250 and a commission of 25 show
                // 0.25, 12.50 and 12.75.
                paylineOperation.calcAndSetAmounts(Math.round(v * 100));

                commission = paylineOperation.getCommission();

                twCommissionValue.setText(String.format("%.2f",
                        (commission / 100.0)));

                twNominalValue.setText(String.format("%.2f",
                        ((paylineOperation.getNominal() + 0L) / 100.0)));

                twTotalValue.setText(String.format("%.2f",
                        ((paylineOperation.getNominal() + commission) / 100.0)));
            } catch (PaylineException | NumberFormatException e)
            {
                // Empty or non-numeric text such as "" or ".", or an amount the calculation
                // rejects, resets all three amounts to 0.00.
                twCommissionValue.setText(String.format("%.2f", 0.0));
                twNominalValue.setText(String.format("%.2f", 0.0));
                twTotalValue.setText(String.format("%.2f", 0.0));
            }
        }
    };

    public class DecimalDigitsInputFilter implements InputFilter
    {

        /**
         * Compiled once per filter from the digit limits passed to the constructor.
         */
        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero)
        {
            // With the (10, 2) arguments this builds "[0-9]{0,10}+((\.[0-9]{0,2})?)||(\.)?". The
            // pattern is tested against the text as this edit leaves it. A mismatch returns "" so
            // the typed characters are dropped, and a match returns null so they are accepted
            // unchanged.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero
                    + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend)
        {

            // The candidate is the text before the edit, the new characters, and the text after
            // the replaced range. For example, with "12.5" present, typing "7" gives "12.57",
            // which matches. Typing "1" next gives "12.571", which is rejected. A deletion tests
            // the shortened text.
            Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (!matcher.matches()) return "";
            return null;
        }

    }

    // Strips prefixes and separators from entered phone numbers and lays them out as (XXX)XXX-XX-XX
    private class PhoneNumberFilter implements InputFilter
    {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend)
        {
            // Pasting "+38 (050) 123-45-67" into an empty field gives "380501234567" after
            // stripping. The leading "38" is then removed to leave "0501234567", separators are
            // added, and the field receives "(050)123-45-67".
            if (source.length() > 0)
            {
                // A lone typed space is replaced by nothing, so spaces never reach the field.
                if (source.toString().contains(" ") && source.length() == 1) return source
                        .toString().replace(" ", "");
                source = source.toString().replace(" ", "")
                        .replace("+", "").replace("(", "").replace(")", "")
                        .replace("-", "");

                // A stripped input longer than 13 characters keeps only its first 12.
                if (source.length() > 13)
                    source = source.subSequence(0, 12);

                // key is set when a prefix rule fires: a leading "38" or "8" is removed, a leading
                // "0" is kept, or input over 9 characters is cut to 9. Only then is the input
                // reformatted.
                boolean key = false;
                if (source.length() > 3
                        && source.subSequence(0, 3).toString().equals("+38"))
                {
                    source = source.subSequence(3,
                            source.length());
                    key = true;
                } else if (source.length() > 2
                        && source.subSequence(0, 2).toString().equals("38"))
                {
                    source = source.subSequence(2,
                            source.length());
                    key = true;
                } else if (source.length() > 1
                        && source.subSequence(0, 1).toString().equals("8"))
                {
                    source = source.subSequence(1,
                            source.length());
                    key = true;
                } else if (source.length() > 1
                        && source.subSequence(0, 1).toString().equals("0"))
                {
                    key = true;
                } else if (source.length() > 9)
                {
                    source = source.subSequence(0, 9);
                    key = true;
                }

                if (key)
                {

                    StringBuilder build = new StringBuilder(source.length());

                    build.append(source);

                    // Inserts assume the digits start at index 0, e.g. "0501234567" becomes
                    // "050)1234567", then "050)123-4567", then "050)123-45-67". A shorter number
                    // gets the separators that fit, e.g. "050" becomes "050)".
                    if (build.length() >= 3) build.insert(3, ')');
                    if (build.length() >= 7) build.insert(7, '-');
                    if (build.length() >= 10) build.insert(10, '-');

                    // The opening parenthesis is added only when the text goes at the start of the
                    // field. Input inserted later gets just the inner separators.
                    if (dstart == 0) build.insert(0, '(');

                    return build.toString();
                }
            }

            // Stripped text equal to the first field's input mask is returned as is. Otherwise
            // null leaves the original input as typed, which is how single digits pass through.
            if (source.toString()
                    .equals(product.getFields()[0].getInputMask()))
                return source;
            else return null;
        }

    }

    /**
     * Publishes the operation to Terminal. onCreateView later reads fieldValueEx from the current
     * operation to refill the account field.
     */
    private void doOnExit()
    {
        Terminal.getInstance().setCurrentOperation(paylineOperation);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // maskedEditText is created in onCreateView only for a product with fields. Focus is
        // requested so the keyboard opens on the account field.
        if (maskedEditText == null) return;
        // Focus is forced programmatically because the field is created at runtime and added to
        // the layout in code.
        maskedEditText.setFocusableInTouchMode(true);
        maskedEditText.setFocusable(true);
        maskedEditText.requestFocus();
        InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(maskedEditText, InputMethodManager.SHOW_IMPLICIT);
    }

}
