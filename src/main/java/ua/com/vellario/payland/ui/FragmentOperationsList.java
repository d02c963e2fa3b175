/*
 * Lists up to the 100 newest stored operations, newest first, and passes a tapped row's id to the
 * hosting activity. The host must implement OnOpListFragmentClickListener, or the cast in onAttach
 * throws ClassCastException. The adapter's cursor is opened in onActivityCreated and closed in
 * onDestroyView.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.db.DbHelper;
import ua.com.vellario.payland.db.OpListAdapter;

public class FragmentOperationsList extends ListFragment {

	/**
	 * Empty list shown when the database query fails.
	 */
	protected final String[] settings = {};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.op_list, null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		onOpListFragmentClickListener = (OnOpListFragmentClickListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(getAdapter());
	}

	/**
	 * Builds the list's adapter: an OpListAdapter over an "operations" query, or an empty
	 * ArrayAdapter if anything throws.
	 */
	private ListAdapter getAdapter() {
		BaseAdapter adapter;
		try {
			// The language codes "ua" (the app's own) and "uk" select Ukrainian product names.
			// Every other locale reads the Russian column.
			boolean isUa = getActivity().getResources().getConfiguration().locale
					.getLanguage().matches("ua|uk");

			SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
			String[] columns = new String[] { "id as _id", "op_state",
					"nominal", "commission", "op_date", "field_value", (isUa ? "product_name_ua"
							: "product_name_ru")
							+ " as product_name" };
			// No filter and no grouping; rows are ordered by id descending and cut off at the
			// string limit "100".
			Cursor cursor = db.query("operations", columns, null, null, null,
					null, "id desc", "100");

			adapter = new OpListAdapter(getActivity(), cursor);
		} catch (Exception e) {
			adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, settings);
		}
		return adapter;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cursor was opened for this view's adapter in onActivityCreated.
		if (getListAdapter() instanceof OpListAdapter) ((OpListAdapter) getListAdapter()).getCursor().close();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// id is the adapter's item id for the tapped row, passed on unchanged to the host.
		onOpListFragmentClickListener.onOperationClick(id);
	}

	public interface OnOpListFragmentClickListener {
		void onOperationClick(long id);
	}

	private OnOpListFragmentClickListener onOpListFragmentClickListener;
}
