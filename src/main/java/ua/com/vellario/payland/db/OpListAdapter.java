/*
 * Renders operation history rows with a state icon, the amount, the date, and a shortened product
 * name and field value. Amounts are stored in hundredths and printed with a comma, and the
 * currency label depends on the terminal's system code.
 */
package ua.com.vellario.payland.db;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ua.com.vellario.payland.PaylineOperationState;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;

public class OpListAdapter extends CursorAdapter {

	public OpListAdapter(Context context, Cursor c) {
		// The third argument, false, turns off auto-requery of the cursor.
		super(context, c, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.op_list_column, viewGroup, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView stateIcon = (ImageView) view.findViewById(R.id.ivStateIcon);

		int opStateValue = cursor.getInt(cursor.getColumnIndex(DbTables.FIELD_OP_STATE));
		PaylineOperationState state = PaylineOperationState.parse(opStateValue);
		stateIcon.setImageResource(state.getStateIcon());

		long nominal = cursor.getLong(cursor.getColumnIndex(DbTables.FIELD_NOMINAL))
		, commission = cursor.getLong(cursor.getColumnIndex(DbTables.FIELD_COMMISSION))
		, amount = 0
		;

        StringBuilder sb = new StringBuilder();

		// Example: nominal 12345 with commission 150 prints as 123,45+1,50=124,95; with commission
		// 0 only 123,45 appears.
		sb.append(String.format("%d,%02d", nominal/100, nominal%100));
		if (commission!=0) {
			sb.append(String.format("+%d,%02d", commission/100, commission%100));

			amount = nominal + commission;
			sb.append(String.format("=%d,%02d", amount/100, amount%100));
		}

		// System codes 20, 21, 22 and 77 select the R.string.mnt suffix, and every other code gets
		// R.string.uah. getSysCode must not return null here, because equals is called on its
		// result.
		if ( Terminal.getInstance().getSysCode().equals("20")
				||
				Terminal.getInstance().getSysCode().equals("21")
				||
				Terminal.getInstance().getSysCode().equals("22")
				||
				Terminal.getInstance().getSysCode().equals("77")
				) sb.append(context.getString(R.string.mnt));
				else sb.append(context.getString(R.string.uah));

		TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
		tvAmount.setText(sb);

		String strDate = cursor.getString(cursor.getColumnIndex(DbTables.FIELD_OP_DATE));
		TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			// If the stored date cannot be parsed, the exception is swallowed and the raw text is
			// shown unchanged. op_date must be text in yyyy-MM-dd HH:mm:ss form for the time-only
			// display to work.
			Date d = sdf.parse(strDate);
			Date today = new Date();
			if (sdfDate.format(d).equals(sdfDate.format(today))) {
				// Если дата совпадает с сегоднешней, показываем только время
				sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
				strDate = sdf.format(d);
			}
		} catch(Exception e) {
		}
		tvDate.setText(strDate);

		// product_name is not a column of the operations table, so the query behind this cursor
		// must provide it.
		String prodName = cursor.getString(cursor.getColumnIndex(DbTables.FIELD_PRODUCT_NAME));
		prodName = formatStringValue(prodName, 20);
		TextView tvProductName = (TextView) view.findViewById(R.id.tvProductName);
		tvProductName.setText(prodName);

		String onlineValue = cursor.getString(cursor.getColumnIndex(DbTables.FIELD_FIELD_VALUE));
		onlineValue = formatStringValue(onlineValue, 20);
		TextView tvValue = (TextView) view.findViewById(R.id.tvValue);
		tvValue.setText(onlineValue);
	}

	// shortens long values to "head..tail"
	private static String formatStringValue(String val, int maxChars) {
		if (val!=null && val.length()!=0 && maxChars<=val.length()) {
			int l = val.length();
			// Example: a 25-character value with maxChars 20 keeps the first 15 characters, adds
			// .. and the last 3, giving 20 characters. A value of exactly 20 characters is also
			// rewritten, to the same length, while null, empty or shorter values pass through
			// unchanged.
			val = val.substring(0, maxChars-5) + ".." + val.substring(l-3);
		}
		return val;
	}
}
