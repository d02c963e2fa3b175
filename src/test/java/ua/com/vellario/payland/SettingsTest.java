/*
 * Checks three settings paths of the menu activity. Switching the language restarts the activity
 * and translates product names and strings. The about entry opens a screen with the app name and
 * version. A location from the platform LocationManager is posted to the stub server at login and
 * again after a sale. loginDialog completes the login dialog that a freshly built activity shows.
 * firstPage finds the product pager page that starts with product 1101 and reads its first two
 * names.
 */
package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.PaymentServer;
import ua.com.vellario.payland.Activities.About;
import ua.com.vellario.payland.db.MenuBaseAdapter;
import ua.com.vellario.payland.ui.DialogLogin;
import ua.com.vellario.payland.ui.FragmentAbout;
import ua.com.vellario.payland.ui.FragmentArticleListPage;
import ua.com.vellario.payland.ui.MenuActivity;
import ua.com.vellario.payland.ui.SelectLanguageDialog;

/** Jobs 18 (language), 19 (about) and 22 (location). */
public class SettingsTest extends AppTest {

    private static void loginDialog(MenuActivity a) {
        DialogLogin l = fragment(a, DialogLogin.class);
        type(l, R.id.edt_unauth_login, "cashier");
        type(l, R.id.edt_unrauth_pass, "12345");
        click(l, R.id.btn_ok);
    }

    /** The first two names on the product pager's page of mobile operators (1101 first). */
    private static String firstPage(MenuActivity a) {
        // Pages are matched by the database id of 1101 in first position and must hold at least
        // two items. Pages whose view does not exist yet are skipped.
        long id = Terminal.getInstance().findProductById(1101).getDbId();
        for (Fragment f : pages(a)) {
            ListView l = f instanceof FragmentArticleListPage && f.getView() != null
                    ? (ListView) f.getView().findViewById(R.id.listView) : null;
            MenuBaseAdapter ad = l == null ? null : (MenuBaseAdapter) l.getAdapter();
            if (ad != null && ad.getCount() > 1 && ad.getItem(0).getId() == id) {
                return ad.getItem(0).getName() + ", " + ad.getItem(1).getName();
            }
        }
        // Reached when no built page starts with 1101.
        throw new AssertionError("no product page");
    }

    @Test
    public void languageRestartsTheActivityInUkrainian() {
        MenuActivity a = login("1048213907", "cashier", "12345");
        assertEquals("Звезда Мобайл, Линк Телеком", firstPage(a));
        drawer(a, R.string.service_lang);
        AlertDialog d = (AlertDialog) fragment(a, SelectLanguageDialog.class).getDialog();
        // Position 0 is the current language, checked before item 1 is picked.
        assertEquals(0, d.getListView().getCheckedItemPosition());
        shadowOf(d.getListView()).performItemClick(1);
        settle();
        // Picking a language finishes this activity. The activity it started is built next and
        // needs a fresh login.
        assertTrue(a.isFinishing());

        MenuActivity b = Robolectric.buildActivity(MenuActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        settle();
        loginDialog(b);
        assertEquals("Зірка Мобайл, Лінк Телеком", firstPage(b));
        assertEquals("Мова", b.getString(R.string.service_lang));
        drawer(b, R.string.service_lang); // the drawer row shows it
    }

    @Test
    public void aboutShowsTheAboutScreen() {
        MenuActivity a = start();
        drawer(a, R.string.caption_about);
        FragmentAbout f = fragment(next(a, About.class), FragmentAbout.class);
        assertEquals("Payland", ((TextView) f.getView().findViewById(R.id.tvinform)).getText().toString());
        assertEquals("v. 1.0", ((TextView) f.getView().findViewById(R.id.tvinform_add)).getText().toString());
    }

    /** No Play services on the device: the platform LocationManager's fix goes to the portal. */
    @Test
    public void locationIsPostedAtLoginAndAfterASale() throws Exception {
        // Permissions are granted and the network provider enabled before register, so the
        // activity can subscribe for updates. The first listener must be the activity itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MenuActivity a = register("1048213907");
        assertEquals(a, shadowOf(lm).getLocationUpdateListeners().get(0));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        fix.setAccuracy(25f);
        fix.setTime(System.currentTimeMillis());
        // The location is delivered before login, and login posts it once as "lat,lon", accuracy
        // and terminal id, e.g. "50.45,30.52 25.0 " plus the terminal.
        shadowOf(lm).simulateLocation(fix);
        settle();
        loginDialog(a);
        List<Map<String, String>> saved = PaymentServer.savedLocations();
        assertEquals(1, saved.size());
        assertEquals("50.45,30.52 25.0 " + Terminal.getInstance().getTerminal(),
                saved.get(0).get("loc") + " " + saved.get(0).get("acc") + " " + saved.get(0).get("term"));

        PaylineOperation op = new PaylineOperation();
        op.setProduct(Terminal.getInstance().findProductById(1117));
        op.calcAndSetAmounts(2500);
        // A voucher sale posts the same location again, this time tagged with the operation's
        // client RRN as tran-id.
        Terminal.getInstance().sellCard(op, null);
        settle();
        saved = PaymentServer.savedLocations();
        assertEquals(2, saved.size());
        assertEquals("50.45,30.52 " + op.getClientRRN(), saved.get(1).get("loc") + " " + saved.get(1).get("tran-id"));
    }
}
