/*
 * Logs in on several systems served by the server data in server.json and checks what a product
 * fetch leaves behind: table row counts, the exact set of files and the templates written. It also
 * checks the pager that then shows products by group. wipeProducts clears files and product tables
 * between the two fetches in a test, so each assertFetched sees only the latest fetch. shownList
 * turns the pager and finds the list of the page on show. The browse tests use it to compare page
 * titles, row texts and icons, and to open Sale from a row.
 */
package ua.com.vellario.payland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import ua.com.vellario.payland.Activities.Sale;
import ua.com.vellario.payland.db.DbHelper;
import ua.com.vellario.payland.ui.FragmentArticleListPage;
import ua.com.vellario.payland.ui.FragmentArticleListViewPager;
import ua.com.vellario.payland.ui.MenuActivity;
import ua.com.vellario.payland.ui.SettingsListAdapter.SettingListItem;

/** Jobs 4 (fetch products) and 5 (browse products) against the server stand-in. */
public class ProductsTest extends AppTest {
    /**
     * These are the icon files that system 10's pack must unpack. They are also part of the exact
     * file set assertFetched expects.
     */
    private static final String[] ICONS_10 = {"star-mobile.png", "link-mobile.png", "card-star.png",
            "card-link.png", "netcity.png", "tvplus.png", "water.png"};

    /** Job 4: the user fetches again from the options menu and from the drawer (system 10, icon pack). */
    @Test
    public void fetchFromMenuAndDrawer() throws Exception {
        MenuActivity a = login("1048213907", "cashier", "12345");

        wipeProducts(a);
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        // Menu item id 1 is the fetch item, and it must be visible once the menu is prepared.
        assertTrue(menu.findItem(1).isVisible());
        Fragment before = a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The fragment shown before the fetch is kept so the check can prove the fetch replaced
        // it. settle() lets the fetch finish first.
        a.onOptionsItemSelected(menu.findItem(1));
        settle();
        assertFetched(a, before);

        wipeProducts(a);
        before = a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        ListView drawer = (ListView) a.findViewById(R.id.lw_settings);
        int row = 0;
        // The drawer row is found by its label. If the label is missing, the loop runs past the
        // adapter's end and fails there.
        while (!((SettingListItem) drawer.getAdapter().getItem(row)).getName().equals(a.getString(R.string.menu_fetch))) {
            row++;
        }
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, drawer.getAdapter().getItemId(row));
        settle();
        assertFetched(a, before);
    }

    private void assertFetched(MenuActivity a, Fragment before) throws Exception {
        File dir = a.getFilesDir();
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        // These are the row counts system 10's data must produce in the three product tables.
        assertEquals(8, DatabaseUtils.queryNumEntries(db, "products"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "product_fields"));
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "product_commissions"));
        // The icon pack is fetched and unpacked, and each named template written (none for the rest).
        Set<String> files = new TreeSet<String>(Arrays.asList(ICONS_10));
        files.addAll(Arrays.asList("icons96.zip", "online_ua", "card_ua", "products.json", "payland.main.json"));
        // The file set is compared exactly, so any leftover or missing file fails the test.
        // payland.main.json is the one file that survives wipeProducts.
        assertEquals(files, new TreeSet<String>(Arrays.asList(dir.list())));
        for (String icon : ICONS_10) {
            assertTrue(icon, new File(dir, icon).length() > 0);
        }
        JSONObject templates = serverData().getJSONObject("templates");
        for (String name : new String[] {"online_ua", "card_ua"}) {
            // Each template file must match the text stored under its name in server.json.
            assertEquals(templates.getString(name),
                    new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
        }
        assertEquals(a.getString(R.string.flash_load_products_ok), ShadowToast.getTextOfLatestToast());
        Fragment now = a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(now instanceof FragmentArticleListViewPager);
        assertNotSame(before, now);
        // The count is a multiple of the group count. As browseGroupsAndOpenSale shows, pages
        // repeat after the last group.
        assertEquals(4 * 1001, ((ViewPager) now.getView().findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** Job 5: one page per group with its rows; a click opens Sale (system 15, icons one by one). */
    @Test
    public void browseGroupsAndOpenSale() {
        MenuActivity a = login("1531748205", "cashier", "15151");
        // No icon pack on this system: each icon is fetched by itself.
        File dir = a.getFilesDir();
        // Without a pack, no zip is written, but every icon must still arrive as a non-empty file.
        assertFalse(new File(dir, "icons96.zip").exists());
        for (String icon : new String[] {"b-mobile.png", "b-card.png", "b-net.png"}) {
            assertTrue(icon, new File(dir, icon).length() > 0);
        }

        // Each page is listed as its title followed by text and hint pairs for its rows.
        String[][] pages = {
                {"Мобильная связь", "Бета Мобайл", "Пополнение счета", "Гамма Телеком", "Комиссия из суммы"},
                {"Ваучеры", "Ваучер Бета 10", "Ваучер", "Ваучер Бета 20", "Ваучер"},
                {"Интернет", "Бета Нет", "Логин абонента"}};
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        int first = pager.getCurrentItem();
        // The extra step past the last page checks that the pager wraps round to the first group
        // again.
        for (int i = 0; i < pages.length + 1; i++) {
            String[] page = pages[i % pages.length];
            ListView list = shownList(a, first + i, pager);
            assertEquals(page[0], pager.getAdapter().getPageTitle(first + i));
            // A page row of five entries means two list rows, because the title is dropped and the
            // rest are pairs.
            assertEquals(page.length / 2, list.getAdapter().getCount());
            for (int r = 0; r < page.length / 2; r++) {
                View v = list.getAdapter().getView(r, null, list);
                assertEquals(page[1 + 2 * r], ((TextView) v.findViewById(R.id.tvText)).getText().toString());
                assertEquals(page[2 + 2 * r], ((TextView) v.findViewById(R.id.tvHint)).getText().toString());
                // A BitmapDrawable shows that the icon file was loaded, rather than a placeholder
                // being left in the view.
                assertTrue(((ImageView) v.findViewById(R.id.ivImg)).getDrawable() instanceof BitmapDrawable);
            }
        }

        ListView vouchers = shownList(a, first + 1, pager);
        // Row 1 of the vouchers page opens Sale. Its database id must resolve to product 302,
        // which is "Ваучер Бета 20".
        vouchers.performItemClick(vouchers.getAdapter().getView(1, null, vouchers), 1, vouchers.getAdapter().getItemId(1));
        Intent sale = shadowOf(a).getNextStartedActivity();
        assertEquals(Sale.class.getName(), sale.getComponent().getClassName());
        Product p = Terminal.getInstance().findProductByDbId(sale.getLongExtra(Sale.PRODUCT_ID, -1));
        assertEquals(302, p.getProductId());
    }

    /** Groups follow st-sort-order (not the server's listing order) and are named in the chosen language. */
    @Test
    public void groupsInSortOrderAndLanguage() {
        // The locale is committed before login, so the group names are built in the chosen
        // language from the start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("locale", "ua").commit();
        MenuActivity a = login("7777120458", "kassir", "7777");
        String[] groups = {"Мобільний зв'язок", "Картки ТМ Селл", "Інтернет"};
        assertArrayEquals(groups, Terminal.getInstance().getProductGroups());
        // The ids come out as 40, 42, 41 rather than in id order, which shows that the sort order,
        // not the id, decides the sequence.
        assertArrayEquals(new Integer[] {40, 42, 41}, Terminal.getInstance().getProductGroupIds());
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < groups.length; i++) {
            assertEquals(groups[i], pager.getAdapter().getPageTitle(pager.getCurrentItem() + i));
        }
        assertEquals(6, shownList(a, pager.getCurrentItem() + 1, pager).getAdapter().getCount());
    }

    /** Turns the pager to the position and gives that page's list. */
    private static ListView shownList(MenuActivity a, int position, ViewPager pager) {
        // The page turns without animation so that settle() alone is enough to attach it.
        pager.setCurrentItem(position, false);
        settle();
        for (Fragment f : pages(a)) {
            // The pager keeps neighbouring pages alive, so only the page with the visible hint,
            // whose view sits in this pager, counts as the shown page.
            if (f instanceof FragmentArticleListPage && f.getUserVisibleHint() && f.getView() != null
                    && f.getView().getParent() == pager) {
                return (ListView) f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Removes what a fetch writes, so the next fetch shows in files and tables. */
    private static void wipeProducts(MenuActivity a) {
        for (File f : a.getFilesDir().listFiles()) {
            // Every other file must delete, or the test fails. This keeps files from an earlier
            // fetch out of the exact set check.
            if (!f.getName().equals("payland.main.json")) {
                assertTrue(f.delete());
            }
        }
        // The toast is reset as well, so the latest toast after the next fetch can only come from
        // that fetch.
        DbHelper.clearProducts(DbHelper.getInstance().getWritableDatabase());
        ShadowToast.reset();
    }

    private static JSONObject serverData() throws Exception {
        // The data directory comes from the payland.stub.data property and defaults to stubs/data,
        // relative to the working directory.
        File f = new File(System.getProperty("payland.stub.data", "stubs/data"), "server.json");
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }
}
