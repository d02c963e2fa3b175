/*
 * Fills main-menu rows from a cursor. Each row's _id is looked up as a product in the Terminal
 * singleton, and that product's name, hint and icon file are shown. Views are inflated from the
 * layout passed in, and their child lookups are cached in a ViewHolder stored as the view's tag.
 */
package ua.com.vellario.payland.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ua.com.vellario.payland.Product;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.ui.Utils;

public class MainMenuCursorAdapter extends SimpleCursorAdapter {

	private Context context;
	private int layout;

	public MainMenuCursorAdapter(Context context, int _layout, Cursor c,
			String[] from, int[] to) {
		super(context, _layout, c, from, to, 0);

		this.layout = _layout;
		this.context = context;

	}

	static class ViewHolder {
		TextView name;
		ImageView img;
		TextView hint;
	}

	@Override
	public void bindView(View view, Context _context, Cursor _cursor) {

		// A recycled view already carries its holder, so findViewById runs only once for each
		// inflated view.
		ViewHolder holder = (ViewHolder) view.getTag();

		long id;
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.tvText);
			holder.img = (ImageView) view.findViewById(R.id.ivImg);
			holder.hint = (TextView) view.findViewById(R.id.tvHint);
			view.setTag(holder);
		}

		int columnIndex = _cursor.getColumnIndex("_id");

		// The _id value is read as text and parsed, so it must hold a decimal number or parseLong
		// throws.
		id = Long.parseLong(_cursor.getString(columnIndex));
		Product p = Terminal.getInstance().findProductByDbId(id);
		// A recycled view is cleared first, so a row without a product or an icon shows none.
		holder.name.setText("");
		holder.hint.setText("");
		holder.img.setImageDrawable(null);
		if (p != null) {
			String name = p.getName();
			String hint = p.getHint();
			holder.name.setText(name);
			holder.hint.setText(hint);

			String f = p.getIconFilePath();
			if (f != null) {
				// decodeFile returns null for a missing or unreadable file, and then no image is
				// shown.
				try {
					Bitmap bmp = BitmapFactory.decodeFile(f);
					// The decoded bitmap is resized through Utils.createScaledBitmap with the
					// adapter's own context before it is shown. Any exception while decoding or
					// scaling leaves the image cleared.
					if (bmp != null)
						holder.img.setImageBitmap(Utils.createScaledBitmap(context,
								bmp));
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public View newView(Context _context, Cursor _cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(layout, parent, false);
	}
}
