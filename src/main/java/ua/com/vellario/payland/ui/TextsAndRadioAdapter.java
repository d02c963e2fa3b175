/*
 * Keeps its own list of rows with three texts and a checked flag, and draws them from
 * texts_and_radio_item. setChecked keeps at most one row checked and redraws, and the charset
 * accessors read or write text3 of that checked row. Rows come in through add, or by changing the
 * list returned by getItems.
 */
package ua.com.vellario.payland.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.com.vellario.payland.R;

/**
 * Rows of three texts and a radio button; at most one row is checked. BlueToothSettings keeps
 * the device name in text1, its address in text2 and the printer charset in text3.
 */
public class TextsAndRadioAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The list is owned by the adapter and never replaced. getItems returns this same list, so
	 * changes made through it show only after notifyDataSetChanged.
	 */
	private List<TextsAndRadio> items = new ArrayList<TextsAndRadio>();

	public TextsAndRadioAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public List<TextsAndRadio> getItems() {
		return items;
	}

	public void add(TextsAndRadio item) {
		// add does not redraw the list, so callers must notify after their last add.
		items.add(item);
	}

	/**
	 * Checks the row at position and unchecks all others.
	 */
	public void setChecked(int position) {
		for (int i = 0; i < items.size(); i++) {
			// A position out of range, such as -1, unchecks every row.
			items.get(i).checked = (i == position);
		}
		notifyDataSetChanged();
	}

	/**
	 * text3 of the checked row, or null when no row is checked.
	 */
	public String getSelectedItemCharset() {
		// Returns the first checked row's text3. Because setChecked leaves at most one row
		// checked, that is the only checked row.
		for (TextsAndRadio item : items) {
			if (item.checked) {
				return item.text3;
			}
		}
		return null;
	}

	public void setSelectedItemCharset(String charset) {
		// Every checked row gets the charset. With no checked row, nothing changes, but the list
		// is still redrawn.
		for (TextsAndRadio item : items) {
			if (item.checked) {
				item.text3 = charset;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TextsAndRadio getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a row's id changes when the rows before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.texts_and_radio_item, parent, false);
		}
		TextsAndRadio item = items.get(position);
		((TextView) view.findViewById(R.id.tvText1)).setText(item.text1);
		((TextView) view.findViewById(R.id.tvText2)).setText(item.text2);
		((TextView) view.findViewById(R.id.tvText3)).setText(item.text3);

		((RadioButton) view.findViewById(R.id.rbChecked)).setChecked(item.checked);
		return view;
	}

	public static class TextsAndRadio {
		public String text1;
		public String text2;
		public String text3;
		public boolean checked;
	}
}
