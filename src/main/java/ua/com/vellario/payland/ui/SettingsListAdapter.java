/*
 * Renders a list of setting items with one layout for both kinds of row. Every call fetches the
 * icon and text views from the row, fills the text, and then sets the icon's visibility and the
 * text's weight from the item's group flag. The caller owns and builds the list, and the item's
 * int id becomes the row id.
 */
package ua.com.vellario.payland.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.com.vellario.payland.R;

/**
 * Rows of the settings drawer. A group header shows its name in bold without an icon, a row
 * shows its icon and name.
 */
public class SettingsListAdapter extends BaseAdapter {

	/**
	 * The inflater is taken once, from the context the adapter was built with.
	 */
	private LayoutInflater inflater;
	/**
	 * The layout must contain ivImg and tvText; there are no null checks.
	 */
	private int layout;
	private List<SettingListItem> items;

	public SettingsListAdapter(Context context, int layout, List<SettingListItem> items) {
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SettingListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id set on the item is returned, not its position, so click handlers can tell rows
		// apart even when the list is reordered.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Views are reused without a holder, so both children are looked up again on every call.
		if (view == null) {
			view = inflater.inflate(layout, parent, false);
		}
		ImageView img = (ImageView) view.findViewById(R.id.ivImg);
		TextView text = (TextView) view.findViewById(R.id.tvText);

		SettingListItem item = items.get(position);
		text.setText(item.getName());
		// Both branches set the visibility and the typeface, because a recycled view may come from
		// the other kind of row. Without this, a header could keep an icon, or a row could stay
		// bold.
		if (item.isGroup()) {
			img.setVisibility(View.GONE);
			text.setTypeface(null, Typeface.BOLD);
		} else {
			// A null icon leaves the image view visible but empty.
			img.setImageDrawable(item.getIcon());
			img.setVisibility(View.VISIBLE);
			text.setTypeface(null, Typeface.NORMAL);
		}
		return view;
	}

	public static class SettingListItem {
		private int id;
		private String name;
		private Drawable icon;
		/**
		 * A new item is a normal row unless setGroup(true) is called.
		 */
		private boolean group = false;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Drawable getIcon() {
			return icon;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public boolean isGroup() {
			return group;
		}

		public void setGroup(boolean group) {
			this.group = group;
		}
	}
}
