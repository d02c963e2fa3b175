/*
 * Main menu screen of a payment terminal app. It starts the terminal's saved state in a background
 * StartUpTask, then uses the Terminal singleton to choose what to show: registration if the device
 * is not registered, a login dialog if no one is logged in, otherwise the product pager. The
 * RegisterTask, LoginTask, FetchProductTask and FetchNewsTask AsyncTasks do network work off the
 * UI thread and share the inherited progress dialog, which each one replaces or dismisses.
 * Location fixes come from the Google Play services LocationClient when available, otherwise from
 * the platform network provider, and all of them end up in Terminal.setLocation. The side drawer
 * hosts FragmentSetting, which calls back into the listener methods here.
 */
package ua.com.vellario.payland.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Locale;

import ua.com.vellario.payland.Activities.About;
import ua.com.vellario.payland.Activities.BTSettings;
import ua.com.vellario.payland.Activities.Collection;
import ua.com.vellario.payland.Activities.News;
import ua.com.vellario.payland.Activities.OpList;
import ua.com.vellario.payland.Activities.Report;
import ua.com.vellario.payland.Activities.Sale;
import ua.com.vellario.payland.PaylineException;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.Tools;
import ua.com.vellario.payland.db.DbHelper;
import ua.com.vellario.payland.model.AppSettings;

/**
 * Activity главного меню программы. Если на устройстве еще не выполнена регистрация или авторизация — вызывает
 * соответствующее диалоговое окно. После авторизации пользователь получает доступ к списку товаров на устройстве
 * и к боковому меню настроек.
 */
public class MenuActivity extends AbstractActivity implements DialogRegisterDevice.OnUnknownDialogListener,
		FragmentArticleListPage.PageInteractor, DialogLogin.OnAuthDialogListener,
		FragmentSetting.OnSettingFragmentListener, SelectLanguageDialog.OnSelectLanguageDialogListener,
		DialogLogoff.OnExitDialogListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
		android.location.LocationListener {
	
	/**
	 * Log tag shared by every log call in this activity.
	 */
	static final String TAG           = "PLAND/MainMenu";
	/**
	 * Item ids passed to Menu.add and matched in onOptionsItemSelected; each value must stay
	 * unique, because findItem and the switch look items up by id alone.
	 */
	private static final int    MENU_EXIT              = 0;
	private static final int    MENU_UPDATE            = 1;
	private static final int    MENU_REGISTER          = 2;
	private static final int    MENU_SHOW_OP_LIST      = 3;
	private static final int    MENU_REPORT1           = 4;
	private static final int    MENU_REPORT2           = 5;
	private static final int    MENU_REPORT3           = 6;
	private static final int    MENU_LOGIN             = 7;
	private static final int    MENU_CHANGE_LOGIN_AND_PASSWORD = 8;
	private static final int    MENU_REPORT_SHIFT      = 9;
	private static final int    MENU_DO_COLLECTION     = 10;

	/**
	 * Set by the first back press and cleared 2000 ms later by a posted Runnable; a second press
	 * inside that window hides the task.
	 */
	private boolean mDoubleBackToExitPressedOnce = false;
	/**
	 * Product pager currently in R.id.fragment; a new instance replaces it after each successful
	 * login, product fetch or checkAuth.
	 */
	private FragmentArticleListViewPager viewpagefragment;
	/**
	 * References to the running tasks, kept so onDestroy can cancel them.
	 */
	private AsyncTask<String, Void, Boolean> registerTask;
	private AsyncTask<Void, Void, Boolean> loginTask;
	private FetchProductTask fetchProductTask;
	private AsyncTask<Void, Void, Void> startUpTask;

	private DrawerLayout drawerLayout;

	/**
	 * Drawer panel that hosts FragmentSetting; onPrepareOptionsMenu also checks it to know whether
	 * the drawer is open.
	 */
	private FrameLayout settingBody;
	/**
	 * Ties the action bar home button to the drawer; onOptionsItemSelected offers every item to it
	 * first.
	 */
	private ActionBarDrawerToggle drawerToggle; 
	
	/**
	 * Shared request used in onConnected: updates nominally every 120 s, but accepted as often as
	 * every 1 s when another client triggers them, at balanced power accuracy.
	 */
	private static final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(120000)         // 120 s
            .setFastestInterval(1000)    //   1 s
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

	/**
	 * Request code passed to startResolutionForResult when Play services offers a resolution.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * At most one of these two is set by onCreate: locationClient when Play services is available,
	 * otherwise locationManager as the fallback.
	 */
	protected LocationClient locationClient;
	protected LocationManager locationManager;
	
	//---------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// updateLocale runs before setContentView so the layout and action bar strings resolve in
		// the saved language; initAtStartup comes last because it shows a dialog over the finished
		// layout.
		super.onCreate(savedInstanceState);
		Log.d( TAG, "onCreate");
		// Sets the JVM-wide http.keepAlive property, so HTTP connections made through the platform
		// URL stack are not reused between requests.
		System.setProperty("http.keepAlive", "false");
		updateLocale();
		setContentView(R.layout.main_layout);
		getSupportActionBar().setTitle(R.string.app_name);
		getSupportActionBar().setSubtitle(R.string.subtitle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setupDrawer();
		addSettings();
		initAtStartup();
		
		try {
			// An unavailable result is turned into an exception only to skip creating the client;
			// the catch leaves locationClient null, which selects the fallback branch below.
			int googlePSResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) ;
			if (googlePSResult != ConnectionResult.SUCCESS) {
				throw new RuntimeException("Google Play service unavailable") ;
			}
			locationClient = new LocationClient(this, this, this);
			Log.d( TAG, "Will use Google Play service");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Fallback path. The last known network fix is pushed at once so Terminal has a
			// position before any update. The code then subscribes to network updates with zero
			// minimum time and distance, so every update the provider delivers reaches
			// onLocationChanged.
			if (locationClient==null) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// The provider check only decides what is logged and whether to read the last fix;
				// the subscription below runs either way.
				if (((locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) ||
				     (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)))) {
					Log.d( TAG,  "Location enabled");
					Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (lastKnown != null) {
						onLocationChanged(lastKnown);
					}
				}
				else {
					Log.d( TAG, "Location disabled");
				}
				// подписываемся на обновления:
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
		}
		catch (Exception e) {
			// Any failure here, for example requesting a provider the device does not have, is
			// only logged, and the activity continues without location.
			Log.e( TAG, "Init Location service: " + e.toString());
		}
	}

    @Override
    protected void onStart() {
        // Connecting in onStart pairs with the disconnect in onStop. Updates are requested later
        // in onConnected, because the client must be connected first.
        try {
        	if (locationClient != null) {
        		locationClient.connect();
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        super.onStart();
    }

	@Override
	protected void onStop() {
        try {
        	if (locationClient != null) {
				// removeLocationUpdates is only called while connected; the client is then
				// disconnected in every case.
				if (locationClient.isConnected()) {
					locationClient.removeLocationUpdates(this);
				}
        		locationClient.disconnect();
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
		super.onStop();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Runs after each connect, so updates resume every time onStart reconnects after an
		// onStop.
		try {
			if (locationClient != null) {
				Log.d( TAG, "PlayService connected");
				locationClient.requestLocationUpdates(locationRequest, this);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDisconnected() {
		Log.d( TAG, "PlayService disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d( TAG, "PlayService connection failed");
		
		/*
		 * Google Play services can resolve some errors it detects.
		 * If the error has a resolution, try sending an Intent to
		 * start a Google Play services activity that can resolve
		 * error.
		 */
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} 
			catch (Exception e) {
				// Log the error
				e.printStackTrace();
			}
		} 
		else {
			// With no resolution available, Terminal's location is set to null rather than left at
			// an earlier fix.
			Terminal.getInstance().setLocation(null);
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		try {
			// Single sink for both listener interfaces: the Play services listener and the
			// platform listener both pass fixes here.
			Terminal.getInstance().setLocation(location);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status changes are only logged; the stored location is not touched.
		switch (status) {
		case LocationProvider.AVAILABLE: {
			Log.d(TAG, "Status: AVAILABLE");
			break;
		}
		case LocationProvider.OUT_OF_SERVICE: {
			Log.d(TAG, "Status: OUT_OF_SERVICE");
			break;
		}
		case LocationProvider.TEMPORARILY_UNAVAILABLE: {
			Log.d(TAG, "Status: TEMPORARILY_UNAVAILABLE");
			break;
		}
		default: {
			Log.d(TAG, "Status: unknown=" + Integer.toString(status));
		}
		}
		Log.d(TAG, "Latitude status");
	}
	
	private void setupDrawer() {
		// Both views come from main_layout, so this must run after setContentView.
		settingBody = (FrameLayout) findViewById(R.id.settings);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Setup drawerToggle
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
								R.string.drawer_open, R.string.drawer_close) {

			// Called when drawer is closed
			@Override
			public void onDrawerClosed(View view) {
				// After registration the title carries the terminal number, for example the app
				// name followed by " #" and that number; otherwise it shows the bare app name.
				Terminal t = Terminal.getInstance();
				if (t.isRegistered()) {
					getSupportActionBar().setTitle(getString(R.string.app_name) + " #" + t.getTerminal());
				}
				else {
					getSupportActionBar().setTitle(getString(R.string.app_name));
				}
			}

			// Called when a drawer is opened
			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};

		// Set the drawer toggle as the DrawerListener
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// Registering the toggle as listener lets it animate the drawer icon and receive
		// onDrawerClosed.
		drawerLayout.setDrawerListener(drawerToggle);

	}

	private void addSettings() {
		// Puts FragmentSetting into the drawer container; replace keeps at most one fragment there
		// from this call, even when the activity is recreated.
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		FragmentSetting settingsFragment = new FragmentSetting();
		fTrans.replace(R.id.settings, settingsFragment);
		fTrans.commit();
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Реакция на нажатие кнопки Меню на устройстве
	 * 
	 * @return —
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items are added here, and onPrepareOptionsMenu decides which of them are visible
		// each time the menu is prepared.
		menu.add( 0, MENU_SHOW_OP_LIST,    0, R.string.title_op_list);
		menu.add( 0, MENU_REPORT1,         0, R.string.menu_report1 );
		menu.add( 0, MENU_REPORT2 ,        0, R.string.menu_report2 );
		menu.add( 0, MENU_REPORT3 ,        0, R.string.menu_report3 );
		menu.add( 0, MENU_REPORT_SHIFT,    0, R.string.menu_report_shift );
		menu.add( 0, MENU_DO_COLLECTION,   0, R.string.menu_report_collection );
		menu.add( 0, MENU_UPDATE,          0, R.string.menu_fetch );
		menu.add( 0, MENU_LOGIN,           0, R.string.login_title );
		menu.add( 0, MENU_EXIT,            0, R.string.dlg_exit);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Terminal t = Terminal.getInstance();
		// Visibility rules: the report, update and operation list items need a login; Login shows
		// only when registered but not logged in; Exit hides while the drawer is open. Example:
		// registered, logged out, drawer closed, so only Login and Exit show.
		boolean drawerOpen = drawerLayout.isDrawerOpen(settingBody);
		menu.findItem(MENU_EXIT).setVisible(!drawerOpen);
		menu.findItem(MENU_SHOW_OP_LIST).setVisible(t.isLoggedIn());
		menu.findItem(MENU_UPDATE).setVisible(t.isLoggedIn());
		menu.findItem(MENU_REPORT_SHIFT).setVisible(t.isLoggedIn());
		menu.findItem(MENU_DO_COLLECTION).setVisible(t.isLoggedIn());
		menu.findItem(MENU_REPORT1).setVisible(t.isLoggedIn());
		menu.findItem(MENU_REPORT2).setVisible(t.isLoggedIn());
		menu.findItem(MENU_REPORT3).setVisible(t.isLoggedIn());
		menu.findItem(MENU_LOGIN).setVisible(!t.isLoggedIn() && t.isRegistered());
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Срабатывает при выборе пункта меню
	 * *
	 * 
	 * @param item Выбранный пункт меню
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		// The toggle consumes the home button. Only other items reach the switch, and unknown ids
		// fall through to the superclass.
		if (!drawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case MENU_EXIT:
				logoffAndFinish();
				break;
			case MENU_UPDATE:
				fetchProducts();
				break;
			case MENU_REGISTER:
				register();
				break;
			case MENU_SHOW_OP_LIST:
				showOpList();
				break;
			case MENU_REPORT1:
				// The three report items differ only in the "report_type" extra passed to Report:
				// 0, 1 or 2.
				addReports(0);
				break;
			case MENU_REPORT2:
				addReports(1);
				break;
			case MENU_REPORT3:
				addReports(2);
				break;
			case MENU_LOGIN:
				login();
				break;
			case MENU_CHANGE_LOGIN_AND_PASSWORD: // NOT USED!
				showChangePassDialog();
				break;
			case MENU_REPORT_SHIFT:
				showReportShift();
				break;
			case MENU_DO_COLLECTION:
				showReportCollection();
				break;
			default:
				rc = super.onOptionsItemSelected(item);
				break;
			}
		}
		return rc;
	}
	
	// Вызов диалога для смены логина и пароля
    //
    @Override
	public void showChangePassDialog() {
		// Null-checked so the dialog can open even when the drawer is not set up.
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
		DialogChangeLoginAndPassword dialog = new DialogChangeLoginAndPassword();
		dialog.show(getSupportFragmentManager(), "");
	}
	
	public void checkAuth() {
		// Does nothing once finishing. commitAllowingStateLoss lets task callbacks commit after
		// the state is saved, at the cost of losing the transaction if the state is restored.
		if (!this.isFinishing() ) {
			    if (!Terminal.getInstance().isLoggedIn()) {
    			DialogLogin dialog = new DialogLogin();
    			getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
    		}
    		else {
    			viewpagefragment = new FragmentArticleListViewPager();
    			getSupportFragmentManager().beginTransaction().replace(R.id.fragment, viewpagefragment).commitAllowingStateLoss();
    		}
		}
	}
	
	// Загрузка прайса
	//
	@Override
	public void fetchProducts() {
		// Any earlier progress dialog is dismissed first so only one is on screen. The new one is
		// handed to Terminal's loaders inside FetchProductTask.
		drawerLayout.closeDrawers();
		if (progress != null) {
			progress.dismiss();
		}
		progress = ProgressDialog.show(this, "", getString(R.string.start_loading));
		progress.setMessage(getString(R.string.reading_data));
		fetchProductTask = new FetchProductTask();
		fetchProductTask.execute();
	}
	
	@Override
	public void onPageClicked(long id) {
		// Opens Sale only for an id Terminal can resolve to a product; unknown ids are ignored.
		if (Terminal.getInstance().findProductByDbId(id) != null) {
			Intent intent = new Intent(this, Sale.class);
			intent.putExtra("PRODUCT_ID", id);
			startActivity(intent);
		}
	}
	
	// Показать прогресс и начать загрузку данных
	private void initAtStartup() {
		// Placeholder message "..." until work starts. StartUpTask.onPostExecute decides the next
		// screen.
		progress = ProgressDialog.show(this, "", getString(R.string.start_loading));
		progress.setMessage("...");
		startUpTask = new StartUpTask();
		startUpTask.execute();
	}

	@Override
	public void onBackPressed() {
		if (mDoubleBackToExitPressedOnce) {
			// moveTaskToBack hides the app without finishing this activity, so the login and
			// loaded data survive.
			moveTaskToBack(false);
		}
		else {
			mDoubleBackToExitPressedOnce = true;
			Toast.makeText(this, R.string.msg_press_back_to_hide, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mDoubleBackToExitPressedOnce=false;                       
				}
			}, 2000);
		}
	}

	@Override
	public void register() {
		// Committed with state loss allowed because StartUpTask.onPostExecute may call this after
		// the state is saved.
		drawerLayout.closeDrawers();
		DialogRegisterDevice dialog = new DialogRegisterDevice();
		getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
	}

	public void login() {
		drawerLayout.closeDrawers();
		DialogLogin dialog = new DialogLogin();
		dialog.show(getSupportFragmentManager(), "");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d( TAG, "onResume");
		// Dismisses whatever progress dialog is current when the screen returns to the foreground,
		// including one shown earlier in onCreate.
		if (progress != null) {
			progress.dismiss();
		}
		
		try {
			// Shows the balance as subtitle; any failure is swallowed and leaves the previous
			// subtitle.
			getSupportActionBar().setSubtitle(Terminal.getInstance().getBalanceString());
		} catch (Exception e) {}
	}

	@Override
	public void onCodeEntered(String code) {
		if (progress != null) {
			progress.dismiss();
		}
		// Receives the code from DialogRegisterDevice; RegisterTask splits it into system and
		// registration parts.
		progress = ProgressDialog.show(this, "", getString(R.string.start_loading));
		progress.setMessage(getString(R.string.registering));
		registerTask = new RegisterTask();
		registerTask.execute(code);
	}

	@Override
	public void onLoginEntered(String login, String pass) {
		if (progress != null) {
			progress.dismiss();
		}
		progress = ProgressDialog.show(this, "", getString(R.string.start_loading));
		// Credentials from DialogLogin go to LoginTask, whose onPostExecute dismisses this dialog.
		progress.setMessage(getString(R.string.authtorizating));
		loginTask = new LoginTask(login, pass);
		loginTask.execute();
	}

	@Override
	public void showLangDialog() {
		drawerLayout.closeDrawers();
		SelectLanguageDialog f = new SelectLanguageDialog();
		f.show(getSupportFragmentManager(), "");
	}

	private void updateLocale() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to "ru" when no language was chosen. Terminal gets the same code, and the
		// resource configuration is updated so later getString calls resolve in that language.
		String l = pref.getString("locale", "ru");
		Terminal.getInstance().setLocale(l);
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();
		conf.locale = new Locale(l.toLowerCase(Locale.getDefault()));
		res.updateConfiguration(conf, dm);
	}

	public void logoffAndFinish() {
		Log.d( TAG, "logoffAndFinish");
		try {
			// Logoff errors are ignored so the activity always finishes.
			Terminal.getInstance().logoff();
		} catch (Exception e) {}
		finish();
	}

	@Override
	@SuppressLint("NewApi")
	public void restart() {
		// Finishing and restarting with the same intent runs onCreate again, which reapplies
		// updateLocale after a language change.
		finish();
		startActivity(getIntent());
	}

	@Override
	public void addReports(int type) {
		drawerLayout.closeDrawers();
		Intent intent = new Intent(this, Report.class);
		intent.putExtra("report_type", type);
		startActivity(intent);
	}

	@Override
	public void showReportShift() {
		drawerLayout.closeDrawers();
		Intent intent = new Intent(this, Collection.class);
		// Shift and collection both open Collection and differ only in the IConstants report type.
		intent.putExtra("report_type", IConstants.REPORT_TYPE_SHIFT);
		startActivity(intent);
	}
	
	@Override
	public void showReportCollection() {
		drawerLayout.closeDrawers();
		Intent intent = new Intent(this, Collection.class);
		intent.putExtra("report_type", IConstants.REPORT_TYPE_COLLECTION);
		startActivity(intent);
	}
	
	public void showLoadedNews(String newsString) {
		drawerLayout.closeDrawers();
		Intent intent = new Intent(this, News.class);
		// News text travels to the News activity as the "data" string extra.
		intent.putExtra("data", newsString);
		startActivity(intent);
	}

	@Override
	public void showOpList() {
		drawerLayout.closeDrawers();
		Intent intent = new Intent(this, OpList.class);
		startActivity(intent);
	}

	@Override
	public void fetchAndShowNews() {
		drawerLayout.closeDrawers();
		try {
			// Reuses the existing progress dialog. If progress is null, show throws, the catch
			// swallows it and no task starts.
			progress.show();
			FetchNewsTask task = new FetchNewsTask();
			task.execute();
		} catch (Exception e) {}
	}

	@Override
	public void showAbout() {
		drawerLayout.closeDrawers();
		Intent intent = new Intent(this, About.class);
		startActivity(intent);
	}

	@Override
	public void showBTSettings() {
		drawerLayout.closeDrawers();
		Intent intent = new Intent(this, BTSettings.class);
		startActivity(intent);
	}

	@Override
	public void onExit() {
		logoffAndFinish();
	}

	@Override
	public void onAuthDialogDismiss() {
		// Shows FragmentHelpInfo in the main container. After registration, checkAuth then either
		// replaces it with the pager or adds a login dialog over it.
		FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
		FragmentHelpInfo helperfragment = new FragmentHelpInfo();
		fTrans.replace(R.id.fragment, helperfragment);
		fTrans.commit();
	}

	
	/**
	 * Registers the device from an entered code. The first two characters are the system code and
	 * the rest is the registration code; for example "AB12345" gives "AB" and "12345".
	 */
	private class RegisterTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			Thread.currentThread().setName("RegisterTask");
			try {
				// первые два символа кода — код системы, остальное — код регистрации
				String regCodeFull = params[0];
				// A code shorter than two characters makes substring throw. The generic catch
				// below reports it through showDlgError.
				String regCode = regCodeFull.substring(2);
				String sysCode = regCodeFull.substring(0, 2);
				Terminal t = Terminal.getInstance();
				Terminal.ServerAnswer rc = t.register(sysCode, regCode);
				// A nonzero server error code is turned into a PaylineException so both failure
				// kinds share the catch blocks.
				if (rc.getErrCode() != 0) {
					throw new PaylineException(rc.getErrCode(), rc.getErrMessage());
				}
				return true;
			} 
			catch (PaylineException pe) {
				showException(R.string.err_payline_loging_error, pe);
			} 
			catch (Exception e) {
				showDlgError(e.getMessage());
				e.printStackTrace();
			}
			return false;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progress != null) {
				progress.dismiss();
			}
			// On success the title gains the terminal number, the help page is shown, and
			// checkAuth opens login or the pager.
			if (result) {
				getSupportActionBar().setTitle(getString(R.string.app_name) + " #" + Terminal.getInstance().getTerminal());
				onAuthDialogDismiss();
				checkAuth();
			}
		}
	}


		
	
	private class LoginTask extends AsyncTask<Void, Void, Boolean> {
	
		/**
		 * Stored in the background and reported in onPostExecute, since dialogs are shown from the
		 * UI thread.
		 */
		private PaylineException exception;
		private String login;
		private String pass;
		private String news;
	
		public LoginTask(String login, String pass) {
			this.login = login;
			this.pass = pass;
			exception = null;
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
			Thread.currentThread().setName("LoginTask");
			exception = null;
			news = null;
			
			try {
				// Keeps the screen on during the network calls; onPostExecute clears the flag.
				// Window flags are changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
										      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});

				Terminal t = Terminal.getInstance();
				// A login error becomes a PaylineException, which the outer catch stores before
				// returning false.
				Terminal.ServerAnswer ac = t.login(login, pass);
				if (ac.getErrCode() != 0) {
					throw new PaylineException(ac.getErrCode(), ac.getErrMessage());
				}
				
				/**
				 * загрузка баланса и новостей при авторизации.
				 * Обернуто в try-catch: ошибки здесь игнорируются, вход в программу продолжается.
				 */
				try {
					// загрузка и отображение баланса
					t.loadBalanceInfo(null);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getSupportActionBar().setSubtitle(Terminal.getInstance().getBalanceString());
						}
					});
					// загрузка новостей
					news = t.loadNews(null);
				} catch (Exception e) {
					news = null;
				}
				// A failure to post the location does not fail the login.
				try {
					t.postLocation(null, null);
				} catch (PaylineException ignored) {
				}
				// The result is Terminal's own logged-in state, not only the absence of errors.
				return t.isLoggedIn();
			} 
			catch (PaylineException pe) {
				exception = pe;
				return false;
			}
		}
	
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progress != null) {
				progress.dismiss();
			}
			if (result) {
				viewpagefragment = new FragmentArticleListViewPager();
				try {
				    // Transaction failures are swallowed, so the toast, product fetch and news
				    // below still run.
				    getSupportFragmentManager().beginTransaction().replace(R.id.fragment, viewpagefragment).commitAllowingStateLoss();
				}
				catch (Exception e) {
					// если вдруг событие (авторизация) случилось в ненужный момент
				}

				Toast.makeText(getApplicationContext(), R.string.flash_auth_ok, Toast.LENGTH_SHORT).show();
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MenuActivity.this);
				// "first_start" defaults to true, so products are fetched on the first login, or
				// whenever Terminal has no product groups. FetchProductTask clears the flag.
				if (pref.getBoolean("first_start", true) || Terminal.getInstance().getProductGroups()==null) {
					fetchProducts();
				}
				// Refreshes the drawer settings so they reflect the new login state.
				FragmentSetting fs = (FragmentSetting) getSupportFragmentManager().findFragmentById(R.id.settings);
				fs.update();
				if (!Tools.isEmpty(news)) {
					showLoadedNews(news);
				}
			} 
			else {
				if (exception != null) {
					showException(R.string.err_payline_loging_error, exception, "check_login");
				}
			}
			// From API 11, invalidateOptionsMenu makes onPrepareOptionsMenu recompute item
			// visibility for the new login state.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				invalidateOptionsMenu();
			}
			// setFlags with value 0 and the keep-screen-on mask clears only that flag.
			getWindow().setFlags( 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	
	private class FetchProductTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Thread.currentThread().setName("FetchProductTask");
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
										      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
				
				Terminal t = Terminal.getInstance();
				// Products, icons and templates load in this order with the same progress dialog.
				// "first_start" becomes false only if all three return without an exception.
				t.loadProducts(progress);
				t.loadIcons(progress);
				t.loadTemplates(progress);
                final SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("first_start", false);
				editor.commit();
				return true;
			}catch (PaylineException pe) {
				// A PaylineException falls through to return false. The finally dismisses the
				// progress dialog on every path.
				showDlgError(pe.getMessage());
			} 			
			catch (Exception e) {
				e.printStackTrace();
				return false;
			} 
			finally {
				progress.dismiss();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Skips UI work when finishing. On success the pager is rebuilt from the new data; the
			// keep-screen-on flag is cleared either way.
			if (!MenuActivity.this.isFinishing()) {
				if (result) {
					viewpagefragment = new FragmentArticleListViewPager();
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment, viewpagefragment).commitAllowingStateLoss();
					Toast.makeText(getApplicationContext(), R.string.flash_load_products_ok, Toast.LENGTH_SHORT).show();
				}
				getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	private class StartUpTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			Thread.currentThread().setName("StartUpTask");
			SQLiteDatabase db;
			try {
				Terminal t = Terminal.getInstance();
				
				AppSettings settings = AppSettings.getInstance();
				// Settings and the database are opened before Terminal.init, which receives the
				// files directory, device id, app version and context; load then reads the saved
				// state.
				settings.load(MenuActivity.this);

				DbHelper dbHelper = DbHelper.getInstance(MenuActivity.this);
				db = dbHelper.getWritableDatabase();
				
				TelephonyManager telephonyManager = (TelephonyManager) MenuActivity.this
						.getSystemService(Context.TELEPHONY_SERVICE);
				PackageInfo pInfo = MenuActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
				String appVersion = pInfo.versionName;
				t.init(MenuActivity.this.getFilesDir().getAbsolutePath(), telephonyManager.getDeviceId(), appVersion, MenuActivity.this);
				t.load();
				
				if (t.isRegistered()) {
					// The title is changed on the UI thread because this code runs in the
					// background.
					MenuActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("setTitle");
							getSupportActionBar().setTitle(getString(R.string.app_name) + " #"
									+ Terminal.getInstance().getTerminal());
						}
					});
				}
			} catch (Exception e) {
				// Any startup failure dismisses the progress dialog and shows a DialogNotify
				// tagged "critical" with the exception message. It returns early, so clearOps is
				// skipped.
				if (progress != null) {
					progress.dismiss();
				}
				DialogNotify dialog = new DialogNotify();
				Bundle args = new Bundle();
				args.putString("message", e.getMessage());
				dialog.setArguments(args);
				dialog.show(getSupportFragmentManager(), "critical");
				return null;
			}
			try {
				// Runs only after a successful init, and its failures are ignored.
				DbHelper.clearOps(db);
			}
			catch (Exception e) {}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			Terminal t = Terminal.getInstance();
			// Routing after startup: an unregistered device gets the registration dialog, and a
			// registered one without a login goes through checkAuth. When already logged in,
			// nothing further is shown here.
			if (!t.isRegistered()) {
				register();
			} 
			else if (!t.isLoggedIn()) {
				checkAuth();
			}
		}

	}

	private class FetchNewsTask extends AsyncTask<Void, Void, Boolean> {

		private String news;

		@Override
		protected Boolean doInBackground(Void... params) {
			Thread.currentThread().setName("FetchNewsTask");
			// rc becomes true only when loadNews returns without an exception. An empty result
			// still counts as success.
			boolean rc = false;
			try {
				Terminal t = Terminal.getInstance();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
				
				news = t.loadNews(progress);
				rc = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				progress.dismiss();
			}
			return rc;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				// Three outcomes: non-empty news shows a toast and opens News; empty news gets its
				// own toast; failure shows an error toast.
				if (result) {
					if (!Tools.isEmpty(news)) {
						Toast.makeText(getApplicationContext(), R.string.flash_load_news_ok, Toast.LENGTH_SHORT).show();
						showLoadedNews(news);
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.flash_news_empty, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(getApplicationContext(),	R.string.flash_load_news_err, Toast.LENGTH_SHORT).show();
				}
				getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the running tasks, and a cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so no UI work reaches the destroyed activity.
		super.onDestroy();
		
		if (startUpTask != null) {
			startUpTask.cancel(true);
		}
		if (registerTask != null) {
			registerTask.cancel(true);
		}
		if (loginTask != null) {
			loginTask.cancel(true);
		}
		if (fetchProductTask != null) {
			fetchProductTask.cancel(true);
		}
	}  

}
