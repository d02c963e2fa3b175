/*
 * Drives the report screens of a logged-in terminal under Robolectric and checks the HTML each one
 * renders into its WebView. Each test first makes one voucher sale through Terminal so the reports
 * have a row to show, then opens a report from the drawer or the options menu, sets dates with
 * pick and reads the page with show. show must capture the WebView's last loaded page before
 * clicking, and it polls settle because the page arrives from a background thread. The
 * cash-collection test depends on its order: collecting first empties the shift report, and a
 * second collection then fails.
 */
package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ua.com.vellario.payland.Activities.Collection;
import ua.com.vellario.payland.Activities.Report;
import ua.com.vellario.payland.ui.FragmentCollection;
import ua.com.vellario.payland.ui.FragmentReport;
import ua.com.vellario.payland.ui.MenuActivity;

/** Jobs 13-15: reports 1-3, the shift report and the cash collection, from a logged-in start. */
public class ReportsTest extends AppTest {
    /**
     * The product row that the sale from sell puts into a report's HTML. The tests check that it
     * appears, and that it is gone after collection.
     */
    private static final String SOLD = "<td>Карта Звезда 25 грн</td>";

    /** A voucher sale of product 1117 (25.00) through Terminal. */
    private static void sell() throws Exception {
        Terminal t = Terminal.getInstance();
        PaylineOperation op = new PaylineOperation();
        op.setProduct(t.findProductById(1117));
        // Amounts are in hundredths, so 2500 is the 25.00 nominal that the SOLD row names.
        op.calcAndSetAmounts(2500);
        // Error code 0 is taken as success, so a refused sale stops the test here, before any
        // report is opened.
        assertEquals(0, t.sellCard(op, null).getErrCode());
    }

    /** Clicks the button and waits for the page the fragment's own thread loads into its WebView. */
    private static String show(Fragment f, int button) {
        ShadowWebView w = shadowOf((WebView) f.getView().findViewById(R.id.webView1));
        // Kept so the loop below can spot a new load by reference rather than by content: it ends
        // once a different record replaces this one.
        ShadowWebView.LoadDataWithBaseURL before = w.getLastLoadDataWithBaseURL();
        assertTrue(f.getView().findViewById(button).performClick());
        // Waits up to 30 seconds, calling settle on each pass, because the fragment loads the page
        // from its own thread. The loop ends as soon as the record changes.
        for (long end = System.currentTimeMillis() + 30000;
                w.getLastLoadDataWithBaseURL() == before && System.currentTimeMillis() < end;) {
            settle();
        }
        // On timeout the record is still the old one, so the test fails with "no page" instead of
        // returning the previous page's HTML.
        assertTrue("no page", w.getLastLoadDataWithBaseURL() != before);
        return w.getLastLoadDataWithBaseURL().data;
    }

    /**
     * Calendar.MONTH is zero-based, which is what DatePickerDialog.updateDate expects, so the
     * fields pass straight through. The OK press and settle let the fragment take the new date.
     */
    private static void pick(Fragment f, int button, Calendar c) {
        assertTrue(f.getView().findViewById(button).performClick());
        // The click must have opened a DatePickerDialog as the latest dialog, or this cast fails.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String day(Calendar c) {
        // Day and month are zero-padded to two digits, and Locale.ROOT keeps the digits ASCII
        // whatever the default locale. This is the text the assertions search the HTML for.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(c.getTime());
    }

    @Test
    public void reportsFromDrawerAndMenu() throws Exception {
        MenuActivity a = login("1048213907", "cashier", "12345");
        sell();
        // Both start at the current time. past moves three days back, so the range past to past
        // holds no operation, while past to today covers today's sale.
        Calendar today = Calendar.getInstance(), past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -3);

        // report 2: the operations of the picked range
        drawer(a, R.string.menu_report2);
        FragmentReport f = fragment(next(a, Report.class), FragmentReport.class);
        pick(f, R.id.btnFrom, past);
        pick(f, R.id.btnTo, past);
        String html = show(f, R.id.btnCustomPeriod);
        // A one-day range shows its heading, the range as "from - to" and the no-operations text.
        assertTrue(html, html.contains("Операции за период") && html.contains(day(past) + " - " + day(past))
                && html.contains("Операций нет"));
        // Only the end moves; the start keeps the earlier past pick, so the range now reaches
        // today.
        pick(f, R.id.btnTo, today);
        html = show(f, R.id.btnCustomPeriod);
        assertTrue(html, html.contains(day(past) + " - " + day(today)) && html.contains(SOLD));

        // report 1: sales by product, today by default
        drawer(a, R.string.menu_report1);
        // No date is picked here, so the report runs on its default period, and that period must
        // include today's sale.
        html = show(fragment(next(a, Report.class), FragmentReport.class), R.id.btnCustomPeriod);
        assertTrue(html, html.contains("Продажи по услугам") && html.contains(SOLD));

        // report 3 from the options menu: one day, no end date
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        // The item is found by its localized title. If no title matches, item stays null and the
        // isVisible call below throws.
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (a.getString(R.string.menu_report3).equals(menu.getItem(i).getTitle().toString())) item = menu.getItem(i);
        }
        assertTrue(item.isVisible());
        // Empties the queue of started activities, so the activity read afterwards is the one this
        // menu item starts, not an earlier one.
        shadowOf(a).clearNextStartedActivities();
        a.onOptionsItemSelected(item);
        f = fragment(next(a, Report.class), FragmentReport.class);
        // Report 3 covers a single day, so its end-date button is gone.
        assertEquals(View.GONE, f.getView().findViewById(R.id.btnTo).getVisibility());
        html = show(f, R.id.btnCustomPeriod);
        assertTrue(html, html.contains("Итоги дня") && html.contains("Дата: " + day(today))
                && html.contains("Успешных: 1"));
    }

    @Test
    public void shiftReport() throws Exception {
        MenuActivity a = login("1073150264", "cashier", "12345");
        sell();
        drawer(a, R.string.menu_report_shift);
        FragmentCollection f = fragment(next(a, Collection.class), FragmentCollection.class);
        // The shift report opens the same Collection screen as the collection; the button caption
        // shows which of the two the drawer entry asked for.
        assertEquals(a.getString(R.string.caption_show_report),
                ((Button) f.getView().findViewById(R.id.btnShowReport)).getText().toString());
        String html = show(f, R.id.btnShowReport);
        assertTrue(html, html.contains("Отчёт по смене") && html.contains(SOLD)
                && html.contains("Проведено операций: <b>1</b>"));
    }

    @Test
    public void cashCollectionClosesTheShift() throws Exception {
        MenuActivity a = login("1090462318", "cashier", "12345");
        sell();
        drawer(a, R.string.menu_report_collection);
        // Kept for the last step, which presses this screen's button again after the shift has
        // been emptied.
        FragmentCollection collection = fragment(next(a, Collection.class), FragmentCollection.class);
        String html = show(collection, R.id.btnShowReport);
        // The first collection is numbered 1, with one operation and the 25.00 of the sale to hand
        // in.
        assertTrue(html, html.contains("Инкассация № 1") && html.contains("Операций: <b>1</b>, к сдаче: <b>25.00</b>"));

        drawer(a, R.string.menu_report_shift);
        html = show(fragment(next(a, Collection.class), FragmentCollection.class), R.id.btnShowReport);
        // Once collected, the sale is no longer in the shift report.
        assertTrue(html, html.contains("Операций нет") && !html.contains(SOLD));

        // nothing left to collect: the server's error as the error page
        html = show(collection, R.id.btnShowReport);
        // With nothing left to collect, the server's refusal comes back as an HTML error page in
        // the same WebView, not as a collection receipt.
        assertTrue(html, html.contains("<title>Error</title>") && html.contains("Нет операций для инкассации"));
        assertFalse(html.contains("Инкассация №"));
    }
}
