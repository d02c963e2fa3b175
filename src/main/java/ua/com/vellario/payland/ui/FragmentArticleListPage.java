/*
 * Shows one pager page listing the products of a single group, taken from the group_id argument.
 * It opens the app database when the activity is created, reads product ids for the group from the
 * products table and resolves each id to a Product held by Terminal. It wraps each found product
 * as a menu item for MenuBaseAdapter. A tap passes the item's database id to the host activity
 * through PageInteractor. The database opened in onActivityCreated is closed in onDestroy.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ua.com.vellario.payland.Product;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.db.DataBase;
import ua.com.vellario.payland.db.DbHelper;
import ua.com.vellario.payland.db.MenuBaseAdapter;
import ua.com.vellario.payland.db.MenuBaseAdapter.MainMenuItem;

/* Фрагмент, содержащий список продуктов */

public class FragmentArticleListPage extends Fragment implements IConstants,
		OnItemClickListener {

	private int pageNumber;
	private String groupName;
	
	private ListView listView;
	
	private PageInteractor pageInteractor;
	private DataBase db;
	
	static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
	static final String SAVE_PAGE_NUMBER = "save_page_number";
	
	public static final String GROUP_NAME = "group_name"; 
	public static final String GROUP_ID = "group_id";
	private int groupId;
	
	/**
	 * This sets only the page number. The pager builds pages with the constructor and passes group
	 * name and id instead.
	 */
	static FragmentArticleListPage newInstance(int page) {
		FragmentArticleListPage fragmentArticleListPage = new FragmentArticleListPage();
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
		fragmentArticleListPage.setArguments(arguments);
		return fragmentArticleListPage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
		groupName = getArguments().getString(GROUP_NAME);
		// getInt returns 0 when the key is absent, so a page created without arguments queries
		// group 0.
		groupId = getArguments().getInt(GROUP_ID);
		
		if (savedInstanceState != null){
			savedInstanceState.getInt(SAVE_PAGE_NUMBER);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pagelist, null);
		listView = (ListView) view.findViewById(R.id.listView); 
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.db = new DataBase(getActivity());
	    db.open();
	 
	    // заполняем список данными
	    SQLiteDatabase _db = DbHelper.getInstance().getReadableDatabase();
	    // The id is aliased as _id and matched by st_id against the group id as a string. Results
	    // are ordered by sort_order, with id breaking ties.
	    Cursor cursor = _db.query("products", new String[]{ "id as _id"}, "st_id=?", new String[]{ Integer.toString(groupId)}, null, null, "sort_order,id");
	    List<MainMenuItem> items = new ArrayList<MenuBaseAdapter.MainMenuItem>();
	    Terminal terminal = Terminal.getInstance();
	    
	    if (cursor.moveToFirst()) {
	        do {
	        	// The id column is read as a string and parsed to long. A non-numeric value would
	        	// throw NumberFormatException.
	        	long id = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
	        	Product p = terminal.findProductByDbId(id);
	        	// Rows with no matching Product in Terminal are skipped, so the list can hold
	        	// fewer items than the query returned.
	        	if (p != null){
	        		MainMenuItem item = new MainMenuItem(); 
	        		item.setId(id);
	        		item.setName(p.getName());
	        		item.setHint(p.getHint());
	        		item.setImgRes(p.getIconFilePath());
	        		items.add(item);
	        	}
	        } while (cursor.moveToNext());
	    } else 
	    	listView.setVisibility(View.GONE);
	    cursor.close();
	    // The adapter is set even when the list is empty, using the list_column row layout.
	    setListAdapter(new MenuBaseAdapter(getActivity(), items, R.layout.list_column));
	}
	
	private void setListAdapter(BaseAdapter adapter){
		listView.setAdapter(adapter);
	}

	public void onDestroy() {
		super.onDestroy();
	    // This closes the DataBase opened in onActivityCreated, so both calls stay paired over the
	    // fragment's lifetime.
	    db.close();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrows with a readable message when the host does not implement PageInteractor.
			pageInteractor = (PageInteractor) activity;
		} catch (ClassCastException e) {
			// Rethrows with a readable message when the host activity does not implement
			// PageInteractor.
			throw new ClassCastException(activity.toString() + " must implement PageInteractor");
		}
	}
	
    /**
     * The id passed on comes from the adapter item, which is the product's database id, not the
     * row's position or the adapter's row id.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   
      // вызываем метод, реализованный в активности.
        pageInteractor.onPageClicked(((MainMenuItem)parent.getAdapter().getItem(position)).getId());
	}	

	public interface PageInteractor {
		void onPageClicked(long id);
	}
	
}
