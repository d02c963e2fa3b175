/*
 * Drives MenuActivity through device registration, login, a refused login and exit, using
 * AppTest's helpers to start activities, find fragments and click or type in them. After each step
 * it checks the shared Terminal singleton, the action bar, the options menu and the services and
 * activities Robolectric recorded as started. The private helpers at the end rebuild the options
 * menu on demand and find drawer rows by their label, so the tests don't depend on item order.
 */
package ua.com.vellario.payland.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import ua.com.vellario.payland.Activities.News;
import ua.com.vellario.payland.AppTest;
import ua.com.vellario.payland.PaylandService;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;

/** Jobs 1, 2, 3 and 23: start of a registered device, registration, login, exit. */
public class RegisterLoginTest extends AppTest {
    /**
     * Registration code accepted for system 10, as registersForTwoSystems checks.
     * registrationRefusals drops its last digit to get a nine-digit code.
     */
    private static final String CODE = "1048213907";
    /**
     * These ids are looked up with findItem. If they drift from MenuActivity's own, findItem gives
     * null and the tests end in a NullPointerException.
     */
    private static final int MENU_EXIT = 0, MENU_UPDATE = 1, MENU_LOGIN = 7; // MenuActivity's ids

    @Test
    public void registeredDeviceStartsWithLoginDialog() {
        // Finishing the activity that registered makes start() open a new one, which must pick up
        // the registration from saved state.
        register(CODE).finish();
        MenuActivity a = start();
        assertEquals("Payland #" + Terminal.getInstance().getTerminal(), a.getSupportActionBar().getTitle().toString());
        assertNotNull(fragment(a, DialogLogin.class));
        assertNull(fragment(a, DialogRegisterDevice.class));
    }

    @Test
    public void registersForTwoSystems() throws Exception {
        MenuActivity a = register(CODE);
        assertRegistered(a, "10");
        // cancel the login, then register again from the drawer with a code of system 77
        click(fragment(a, DialogLogin.class), R.id.btn_cancel);
        clickSetting(a, R.string.title_register);
        DialogRegisterDevice d = fragment(a, DialogRegisterDevice.class);
        // A code the test expects to land in system 77, so the terminal id and the saved file must
        // now show system 77.
        type(d, R.id.edt_unregister_code, "7777120458");
        click(d, R.id.btn_ok);
        assertRegistered(a, "77");
    }

    @Test
    public void registrationRefusals() {
        MenuActivity a = start();
        DialogRegisterDevice d = fragment(a, DialogRegisterDevice.class);
        // One digit short of CODE: the dialog must still be attached afterwards, which shows the
        // code was not accepted.
        type(d, R.id.edt_unregister_code, "104821390");
        click(d, R.id.btn_ok);
        assertTrue(d.isAdded());
        // Ten digits but not a known code: the terminal stays unregistered, and a notification
        // carries error code 6 and its text.
        type(d, R.id.edt_unregister_code, "1012345678");
        click(d, R.id.btn_ok);
        assertFalse(Terminal.getInstance().isRegistered());
        DialogNotify n = fragment(a, DialogNotify.class);
        assertTrue(text(n, R.id.msg2).endsWith(": 6"));
        assertTrue(text(n, R.id.msg3).endsWith(": Неизвестный код регистрации"));
    }

    @Test
    public void loginShowsBalanceServiceProductsMenuAndNews() {
        MenuActivity a = login(CODE, "cashier", "12345");
        // The subtitle is the balance label followed by two amounts with two decimals, separated
        // by " / ".
        assertEquals(a.getString(R.string.balance) + ": 20000.00 / 500000.00",
                a.getSupportActionBar().getSubtitle().toString());
        // Each getNextStartedService call takes the next recorded start, so PaylandService must
        // have been started with type code 1 and then 3, in that order.
        for (int tc : new int[] {1, 3}) {
            Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(PaylandService.class.getName(), s.getComponent().getClassName());
            assertEquals(tc, s.getIntExtra(PaylandService.TAG_EXTRA_TYPE_CODE, 0));
        }
        assertNotNull(fragment(a, FragmentArticleListViewPager.class));
        assertNotNull(Terminal.getInstance().getProductGroups());
        assertEquals(News.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Checks only that the drawer lists the fetch row; setting calls fail when it is absent.
        setting(a, R.string.menu_fetch);
        Menu m = menu(a);
        assertTrue(m.findItem(MENU_UPDATE).isVisible());
        assertFalse(m.findItem(MENU_LOGIN).isVisible());
    }

    @Test
    public void wrongPasswordShowsInvalidLoginAndAsksAgain() {
        MenuActivity a = login(CODE, "cashier", "54321");
        assertFalse(Terminal.getInstance().isLoggedIn());
        DialogNotify n = fragment(a, DialogNotify.class);
        assertEquals(a.getString(R.string.err_payline_login_password_invalid), text(n, R.id.msg2));
        assertNull(fragment(a, DialogLogin.class));
        // Confirming the notification asks for the login again, and the login item is back in the
        // menu.
        click(n, R.id.btnYes);
        assertNotNull(fragment(a, DialogLogin.class));
        assertTrue(menu(a).findItem(MENU_LOGIN).isVisible());
    }

    @Test
    public void exitLogsOffAndBackTwiceHides() {
        MenuActivity a = login(CODE, "cashier", "12345");
        // One back press doesn't hide the app; a second one moves the task back, and the cashier
        // stays logged in.
        a.onBackPressed();
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertTrue(Terminal.getInstance().isLoggedIn());
        a.onOptionsItemSelected(menu(a).findItem(MENU_EXIT));
        assertFalse(Terminal.getInstance().isLoggedIn());
        assertTrue(a.isFinishing());
    }

    /**
     * Shared by both registrations. The terminal id must start with the system code, appear in the
     * title and be saved in payland.main.json, and the login dialog must be shown. For sys "10",
     * the file must hold the terminal id and the quoted string "10".
     */
    private static void assertRegistered(MenuActivity a, String sys) throws Exception {
        String term = Terminal.getInstance().getTerminal();
        assertTrue(term.startsWith(sys));
        assertEquals("Payland #" + term, a.getSupportActionBar().getTitle().toString());
        File f = new File(a.getFilesDir(), "payland.main.json");
        // Reads the whole file as UTF-8. A missing file throws, which the test method declares.
        String saved = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(saved.contains(term) && saved.contains("\"" + sys + "\""));
        assertNotNull(fragment(a, DialogLogin.class));
        assertNull(fragment(a, DialogRegisterDevice.class));
    }

    private static String text(DialogNotify n, int id) {
        return ((TextView) n.getView().findViewById(id)).getText().toString();
    }

    /**
     * Runs a fresh RoboMenu through both callbacks in Android's order, so item visibility reflects
     * whatever either callback sets for the current login state.
     */
    private static Menu menu(MenuActivity a) {
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    /** The position of the drawer's settings row with that name. */
    private static int setting(MenuActivity a, int name) {
        ListAdapter l = ((ListView) a.findViewById(R.id.lw_settings)).getAdapter();
        for (int i = 0; i < l.getCount(); i++) {
            if (a.getString(name).equals(((SettingsListAdapter.SettingListItem) l.getItem(i)).getName())) {
                return i;
            }
        }
        fail("no settings row " + a.getString(name));
        // fail throws, so this line is never reached; Java still needs a return on this path.
        return -1;
    }

    private static void clickSetting(MenuActivity a, int name) {
        int i = setting(a, name);
        ((ListView) a.findViewById(R.id.lw_settings)).performItemClick(null, i, i);
        settle();
    }
}
