/*
 * Lets the user send a card's secret together with a phone number as a USSD request. onCreate
 * reads a database id from the arguments, and onCreateView loads the operation with that id and
 * shows its product name, icon and secret. It then inserts a masked phone field whose mask depends
 * on Terminal.isTM(). The phone is either typed, passing through PhoneNumberFilter, or picked from
 * contacts, and onActivityResult reformats a picked number into the mask. The button fills the
 * product's USSD template and starts a call, and when that call's result returns the fragment goes
 * back.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.com.vellario.payland.PaylineOperation;
import ua.com.vellario.payland.Product;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.Tools;
import ua.com.vellario.payland.ui.maskedEditText.MaskedEditText;

public class FragmentMakeUSSD extends Fragment {

	public PaylineOperation paylineOperation;
	/**
	 * Id of the operation's database row, or 0 when the arguments hold no value under
	 * PaylineOperation's canonical class name.
	 */
	private long operationDbId;

	private MaskedEditText maskedEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		operationDbId = getArguments().getLong(
				PaylineOperation.class.getCanonicalName(), 0);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.card_via_ussd, null);
		// The operation is reloaded from the database each time the view is created, so the screen
		// shows the stored row as it is at that moment.
		paylineOperation = new PaylineOperation();
		paylineOperation.loadFromDb(operationDbId);

		TextView tvProductName = (TextView) view
				.findViewById(R.id.tvProductName);
		TextView tvPhone = (TextView) view.findViewById(R.id.tvPhone);
		TextView tvCardSecretValue = (TextView) view
				.findViewById(R.id.tvCardSecretValue);
		ImageButton btnSelectFromContact = (ImageButton) view
				.findViewById(R.id.ibSelectFromContact);
		Button btnMakeUSSD = (Button) view.findViewById(R.id.btnUSSD);

		tvProductName.setText(paylineOperation.getProductName());

		long prodId = paylineOperation.getProductId();
		Product product = Terminal.getInstance().findProductById(prodId);
		// The icon is attached only when the product is found and its bitmap is in the Terminal
		// cache; otherwise the name shows without an image.
		if (product != null) {
			Bitmap bmp = Terminal.getInstance().getBitmapFromCache(
					product.getIconFilePath());
			if (bmp != null) {
				tvProductName
						.setCompoundDrawablesWithIntrinsicBounds(
								new BitmapDrawable(getResources(), bmp), null,
								null, null);
			}
		}

		maskedEditText = new MaskedEditText(getActivity(),
				InputType.TYPE_CLASS_PHONE);
		// The product may be null here, and then PhoneNumberFilter passes all input through
		// unchanged.
		maskedEditText.setFilters(new InputFilter[] { new PhoneNumberFilter(product) });
		if (Terminal.getInstance().isTM()) {
			maskedEditText.setMask("(___)__-__-__-__");
		}else{
			maskedEditText.setMask("(___)___-__-__");	
		}

		maskedEditText.setCharRepresentation("_*");
		if (Terminal.getInstance().isTM()) {
			// For isTM, the field is prefilled with "(993", so the mask's first three slots are
			// already taken.
			maskedEditText.setText("(993");
		}

		LinearLayout loBody = (LinearLayout) view
				.findViewById(R.id.lo_account_body);
		// The field is built in code, so it is placed directly after the phone label in the body
		// layout.
		loBody.addView(maskedEditText, loBody.indexOfChild(tvPhone) + 1);

		tvCardSecretValue.setText(paylineOperation.getCardSecret());

		btnSelectFromContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				// The picked contact comes back in onActivityResult under
				// IConstants.INTENT_CONTACT.
				startActivityForResult(intent, IConstants.INTENT_CONTACT);
			}
		});

		btnMakeUSSD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Получить номер телефона
					String msisdn = maskedEditText.getText().toString()
							.replace("(", "").replace(")", "").replace("-", "").replace("_", "");
					// With brackets, dashes and the unfilled slots' '_' stripped, the TM mask
					// "(___)__-__-__-__" leaves 3+2+2+2+2 = 11 digits. The other mask leaves
					// 3+3+2+2 = 10. Any other count returns silently, with no call and no message.
					if (Terminal.getInstance().isTM()) {
						if (Tools.isEmpty(msisdn) || msisdn.length() != 11)
							return;
					} else {
						if (Tools.isEmpty(msisdn) || msisdn.length() != 10)
							return;
					}

					// A raw '#' in a tel: URI would begin a fragment and cut off the rest, so it
					// is sent as "%23". With the template "*1*<SECRET>*<MSISDN>#", secret "42" and
					// number "0501112233", the result is "*1*42*0501112233%23%23". The template's
					// own '#' is encoded and one more is appended.
					String ussdSuffix = Uri.encode("#");
					String ussd = getPrefix()
							.replace("<SECRET>",
									paylineOperation.getCardSecret())
							.replace("<MSISDN>", msisdn)
							.replace("#", ussdSuffix);
					ussd += ussdSuffix;

					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + ussd));
					// This request code sends the result to onActivityResult, which then returns
					// to the previous screen.
					startActivityForResult(intent, Terminal.INTENT_REQ_USSD_RES);
				} catch (Exception e) {
					// Any exception here, such as a SecurityException when call permission is
					// missing, is only printed, and the user sees nothing.
					e.printStackTrace();
				}
			}

			public String getPrefix() {
				// The product id is narrowed to int for the template lookup in
				// Terminal.getUSSDForCardActivation.
				int productId = (int) paylineOperation.getProductId();

				return Terminal.getUSSDForCardActivation(productId);
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// The USSD result is handled before resultCode is checked, so the screen closes whether or
		// not the call reported success.
		if (requestCode == Terminal.INTENT_REQ_USSD_RES) {
			super.onActivityResult(requestCode, resultCode, data);
			getActivity().onBackPressed();
		} else if (resultCode == Activity.RESULT_OK && data != null)
			if (requestCode == IConstants.INTENT_CONTACT) {
				// Обработка выбора номера телефона из списка контактов
				final Uri contactData = data.getData();
				if (contactData != null) {
					Cursor cursor = null;
					List<String> allNumbers = new ArrayList<String>();
					try {
						cursor = getActivity().getContentResolver().query(
								contactData, null, null, null, null);
						// Spaces and dashes are removed from each row's number, empty numbers are
						// skipped, and only the first number kept is used.
						while (cursor != null && cursor.moveToNext()) {
							String number = cursor
									.getString(cursor
											.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
									.replace(" ", "").replace("-", "");
							if (!Tools.isEmpty(number)) {
								allNumbers.add(number);
							}
						}
						if (allNumbers.size() != 0) {
							String phone = allNumbers.get(0);
							// TM numbers have 11 digits: "993" and the number's last eight, which
							// fill the mask's slots in order.
							if (Terminal.getInstance().isTM()) {
								if (phone.length() >= 8)
									maskedEditText.setText("993" + phone.substring(phone.length() - 8));
								return;
							}
							// Outside isTM, a number under nine characters is ignored, nine
							// characters get a leading "0", and longer ones keep their last ten.
							// For example, "501112233" becomes "0501112233" and then
							// "(050)111-22-33".
							if (phone.length() < 9)
								return;
							if (phone.length() == 9)
								phone = "0" + phone;
							if (phone.length() > 10)
								phone = phone.substring(phone.length() - 10,
										phone.length());
							phone = "("
									+ phone.substring(0, 3)
									+ ")"
									+ phone.substring(3, 6)
									+ "-"
									+ phone.substring(6, 8)
									+ "-"
									+ phone.substring(8, 10);

							maskedEditText.setText(phone);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						// The cursor is closed on every path, including after an exception or an
						// early return.
						if (cursor != null) {
							cursor.close();
						}
					}
				} else
					super.onActivityResult(requestCode, resultCode, data);
			} else
				super.onActivityResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Input filter for the phone field; it can rewrite a pasted full number into the mask's digit
	 * layout.
	 */
	private class PhoneNumberFilter implements InputFilter {

		private Product product;

		public PhoneNumberFilter(Product p) {
			product = p;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Input is checked only when the product's first field has id 1; with no product or no
			// fields, the text passes as a String. Returning null tells Android to keep the source
			// unchanged, which also happens for empty sources such as deletions.
			if (source.length() > 0) {
				String s = source.toString();
				if ((product != null)
						&& (product.getFields() != null)
						&& (product.getFields()[0].getId() == 1)) {
					if (s.equals(product.getFields()[0].getInputMask()))
						return source;
					if (s.equals(" "))
						return "";
					if (s.contains(" "))
						s = s.replace(" ", "");
					if (s.equals(product.getFields()[0].getInputMask()))
						return s;
					// A 14-character text starting with "(" or any text over 13 characters returns
					// null, so the source is kept as given.
					if ((s.length() == 14) && (s.startsWith("(")))
						return null;
					if (s.length() > 13)
						return null;
					boolean key = false;
					// Full numbers lose a prefix: "+38" at 13 characters, "38" at 12 and "8" at
					// 11, leaving ten characters; other texts of those lengths return null.
					if (s.length() == 13) {
						if (s.startsWith("+38")) {
							source = s.subSequence(3, s.length());
							key = true;
						} else
							return null;
					} else if (s.length() == 12) {
						if (s.startsWith("38")) {
							source = s.subSequence(2, s.length());
							key = true;
						} else
							return null;
					} else if (s.length() == 11) {
						if (s.startsWith("8")) {
							source = s.subSequence(1, s.length());
							key = true;
						} else
							return null;
					}
					// For example, "+380501112233" becomes "0501112233", and inserting ')' at
					// index 3 and '-' at indexes 7 and 10 gives "050)111-22-33".
					if (key) {
						StringBuilder sb = new StringBuilder(s.length() + 4);
						sb.append(source);
						sb.insert(3, ')');
						sb.insert(7, '-');
						sb.insert(10, '-');
						return sb.toString();
					}
				} else
					return s;
			}
			return null;
		}
	}
}
