/*
 * Feeds a ListView from an in-memory list of product items. Each row view is inflated once from
 * the given layout, its three child views are kept in a ViewHolder stored as the view's tag, and
 * the holder is refilled for whatever item is shown next. The icon is taken first from Terminal's
 * bitmap cache, keyed by the item's file path. On a miss the file is decoded and scaled to row
 * size with Utils.createScaledBitmap.
 */
package ua.com.vellario.payland.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.Utils;

/**
 * Product rows of a group page: name, hint and icon, like MainMenuCursorAdapter's rows.
 */
public class MenuBaseAdapter extends BaseAdapter {

	private Context context;
	private List<MainMenuItem> items;
	/**
	 * The row layout must contain tvText, ivImg and tvHint, because getView casts them without
	 * checking for null.
	 */
	private int layout;

	public MenuBaseAdapter(Context context, List<MainMenuItem> items, int layout) {
		this.context = context;
		this.items = items;
		this.layout = layout;
	}

	static class ViewHolder {
		TextView name;
		ImageView img;
		TextView hint;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MainMenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item's own id is returned, not its position, so the list's click listeners get the
		// product id.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// A recycled view already holds its ViewHolder in its tag; only a new view pays for the
		// inflate and the three findViewById calls.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(layout, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.tvText);
			holder.img = (ImageView) view.findViewById(R.id.ivImg);
			holder.hint = (TextView) view.findViewById(R.id.tvHint);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		MainMenuItem item = items.get(position);
		holder.name.setText(item.getName());
		holder.hint.setText(item.getHint());

		// The icon comes from Terminal's cache of scaled icons, else from its file.
		Bitmap bmp = Terminal.getInstance().getBitmapFromCache(item.getImgRes());
		// A null path skips decoding, and the row then gets no icon.
		if (bmp == null && item.getImgRes() != null) {
			try {
				// decodeFile returns null for a missing or unreadable file. Other failures are
				// swallowed by the catch, so bmp stays null in every failure case.
				Bitmap b = BitmapFactory.decodeFile(item.getImgRes());
				if (b != null)
					bmp = Utils.createScaledBitmap(context, b);
			} catch (Exception e) {
			}
		}
		// A null bitmap clears the image, so a recycled row never keeps the icon of the item it
		// showed before.
		holder.img.setImageBitmap(bmp);
		return view;
	}

	public static class MainMenuItem {
		private long id;
		private String name;
		private String hint;
		private String imgRes;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getHint() {
			return hint;
		}

		public void setHint(String hint) {
			this.hint = hint;
		}

		/**
		 * Path of the icon file, or null.
		 */
		public String getImgRes() {
			return imgRes;
		}

		public void setImgRes(String imgRes) {
			this.imgRes = imgRes;
		}
	}
}
