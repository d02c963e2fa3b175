/*
 * Shows a service menu as a list whose rows depend on whether the Terminal singleton reports a
 * logged-in user, and forwards each row tap to the host activity. getAdapter builds the rows and
 * tags each with an int id; the click listener switches on that id and calls one method of
 * OnSettingFragmentListener. The host must implement that interface, since onAttach casts it.
 * update rebuilds the rows so that a changed login state is shown.
 */
package ua.com.vellario.payland.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;

public class FragmentSetting extends Fragment {

	/**
	 * Host activity, set in onAttach; every row tap that has an action is delegated to it.
	 */
	private OnSettingFragmentListener onSettingFragmentListener;

	/**
	 * Row ids 0 to 9 for this menu. They share one switch with the IConstants ids 10, 11, 12, 14
	 * and 100, so all values must stay distinct or the duplicate case labels will not compile.
	 */
	private static final int GRP_REPORT = 0;
	private static final int REPORT1  = 1;
	private static final int REPORT2  = 2;
	private static final int REPORT3  = 3;
	private static final int GRP_PREF = 4;
	private static final int FETCH = 5;
	private static final int LANG = 6;
	private static final int REGISTER = 7;
	private static final int CHANGE_LOGIN_PASS = 8;
	private static final int BT_SETTINGS = 9;

	private ListView lw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException at attach time if the host activity does not implement
		// OnSettingFragmentListener.
		onSettingFragmentListener = (OnSettingFragmentListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without a parent, so the container's layout parameters are not applied to the
		// root view.
		View view = inflater.inflate(R.layout.settings_fragment, null);
		setupUi(view);
		return view;
	}

	/**
	 * Swaps in a freshly built adapter so the rows are recomputed from the current isLoggedIn
	 * state. It must be called only after onCreateView has run, because lw is assigned in setupUi.
	 */
	public void update() {
		super.onResume();
		lw.setAdapter(null);
		lw.setAdapter(getAdapter());
	}

	private void setupUi(View view) {
		lw = (ListView) view.findViewById(R.id.lw_settings);
		lw.setAdapter(getAdapter());

		lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item at each position is a SettingListItem built in getAdapter, so its id
				// picks the action.
				SettingsListAdapter.SettingListItem item = (SettingsListAdapter.SettingListItem) parent.getItemAtPosition(position);

				// The group headers GRP_REPORT and GRP_PREF, and any unknown id, reach default and
				// do nothing.
				switch (item.getId()) {
					case IConstants.ID_ABOUT:
						onSettingFragmentListener.showAbout();
						break;
					case LANG:
						onSettingFragmentListener.showLangDialog();
						break;
					case REGISTER:
						onSettingFragmentListener.register();
						break;
					case FETCH:
						onSettingFragmentListener.fetchProducts();
						break;
					case REPORT1:
						// The three numbered reports map to addReports types 0, 1 and 2, which is
						// the row id minus one.
						onSettingFragmentListener.addReports(0);
						break;
					case REPORT2:
						onSettingFragmentListener.addReports(1);
						break;
					case REPORT3:
						onSettingFragmentListener.addReports(2);
						break;
					case CHANGE_LOGIN_PASS:
						onSettingFragmentListener.showChangePassDialog();
						break;
					case BT_SETTINGS:
						onSettingFragmentListener.showBTSettings();
						break;
					case IConstants.REPORT_TYPE_SHIFT:
						onSettingFragmentListener.showReportShift();
						break;
					case IConstants.REPORT_TYPE_COLLECTION:
						onSettingFragmentListener.showReportCollection();
						break;
					case IConstants.REPORT_TYPE_OP_LIST:
						onSettingFragmentListener.showOpList();
						break;
					case IConstants.REPORT_NEWS:
						onSettingFragmentListener.fetchAndShowNews();
						break;
					default:
						break;
				}
			}

		});
	}

	/**
	 * Builds the rows in display order and checks isLoggedIn again for each optional section. When
	 * logged out it yields 5 rows: the preferences header, printer, language, register and about.
	 * When logged in it yields 15, adding the 8-row report section, product fetch and login
	 * change.
	 */
	private BaseAdapter getAdapter() {
		List<SettingsListAdapter.SettingListItem> items = new ArrayList<>();
		SettingsListAdapter.SettingListItem item;

		Terminal t = Terminal.getInstance();

		// The report section is a header plus seven entries, and it appears only for a logged-in
		// terminal.
		if (t.isLoggedIn()) {
			item = new SettingsListAdapter.SettingListItem();
			// Flagged as a group header row; its id GRP_REPORT has no case in the click switch.
			item.setGroup(true);
			item.setName(getString(R.string.service_grp_report));
			item.setId(GRP_REPORT);
			items.add(item);

			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.news));
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_start_conversation));
			item.setId(IConstants.REPORT_NEWS);
			items.add(item);

			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.menu_report1));
			item.setIcon(getResources().getDrawable(R.drawable.ic_report));
			item.setId(REPORT1);
			items.add(item);

			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.title_op_list));
			item.setIcon(getResources().getDrawable(R.drawable.ic_report));
			item.setId(IConstants.REPORT_TYPE_OP_LIST);
			items.add(item);

			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.menu_report_collection));
			item.setIcon(getResources().getDrawable(R.drawable.ic_report));
			item.setId(IConstants.REPORT_TYPE_COLLECTION);
			items.add(item);

			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.menu_report2));
			item.setIcon(getResources().getDrawable(R.drawable.ic_report));
			item.setId(REPORT2);
			items.add(item);

			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.menu_report3));
			item.setIcon(getResources().getDrawable(R.drawable.ic_report));
			item.setId(REPORT3);
			items.add(item);

			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.menu_report_shift));
			item.setIcon(getResources().getDrawable(R.drawable.ic_report));
			item.setId(IConstants.REPORT_TYPE_SHIFT);
			items.add(item);
		}

		// Settings
		item = new SettingsListAdapter.SettingListItem();
		// The preferences header is always present, even when logged out.
		item.setGroup(true);
		item.setName(getString(R.string.service_grp_pref));
		item.setId(GRP_PREF);
		items.add(item);

		// Shown only when logged in, unlike the printer, language and register rows that follow.
		if (t.isLoggedIn()) {
			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.menu_fetch));
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_refresh));
			item.setId(FETCH);
			items.add(item);
		}

		// Bluetooth
		item = new SettingsListAdapter.SettingListItem();
		item.setName(getString(R.string.printer));
		item.setIcon(getResources().getDrawable(R.drawable.ic_menu_start_conversation));
		item.setId(BT_SETTINGS);
		items.add(item);

		item = new SettingsListAdapter.SettingListItem();
		item.setName(getString(R.string.service_lang));
		item.setIcon(getResources().getDrawable(R.drawable.ic_menu_start_conversation));
		item.setId(LANG);
		items.add(item);

		item = new SettingsListAdapter.SettingListItem();
		item.setName(getString(R.string.title_register));
		item.setIcon(getResources().getDrawable(R.drawable.ic_menu_login));
		item.setId(REGISTER);
		items.add(item);

		// The login and password change row is also limited to a logged-in terminal.
		if (t.isLoggedIn()) {
			item = new SettingsListAdapter.SettingListItem();
			item.setName(getString(R.string.changelogin_dialog));
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_cc));
			item.setId(CHANGE_LOGIN_PASS);
			items.add(item);
		}

		item = new SettingsListAdapter.SettingListItem();
		item.setName(getString(R.string.caption_about));
		item.setIcon(getResources().getDrawable(R.drawable.ic_menu_cc));
		item.setId(IConstants.ID_ABOUT);
		items.add(item);

		// The adapter receives the rows in list order, so ListView positions match the order in
		// which they were added here.
		return new SettingsListAdapter(getActivity(), R.layout.settings_list_item, items);
	}

	/**
	 * Callbacks the host activity implements; each corresponds to one actionable menu row.
	 */
	public interface OnSettingFragmentListener {
		void showBTSettings();

		void showReportShift();

		void showReportCollection();

		void showOpList();

		void fetchAndShowNews();

		void showChangePassDialog();

		void register();

		void fetchProducts();

		void addReports(int type);

		void showAbout();

		void showLangDialog();
	}

}
