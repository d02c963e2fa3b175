/*
 * Exercises the sale flows end to end through the Sale and OpList activities against the stub
 * payment server: online payment with its input checks, voucher sales, status polling and the
 * operations list. openSale starts Sale the way a product click does. prepare fills the payment
 * screen and presses ready, and sell presses the status button on the confirm screen that follows,
 * so calls run openSale, then prepare (or the voucher screen's sell button), then sell. Results
 * are read from the screens through text, and from the local operations table through row and
 * rows, which query the app's database directly. openSale, sell and text are reused by the USSD
 * tests.
 */
package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.PaymentServer;
import ua.com.vellario.payland.Activities.OpList;
import ua.com.vellario.payland.Activities.Sale;
import ua.com.vellario.payland.db.DbHelper;
import ua.com.vellario.payland.ui.DialogNotify;
import ua.com.vellario.payland.ui.FragmentOperationsList;
import ua.com.vellario.payland.ui.FragmentSalePrepare;
import ua.com.vellario.payland.ui.FragmentSaleStatus;
import ua.com.vellario.payland.ui.FragmentSellCard;
import ua.com.vellario.payland.ui.MenuActivity;
import ua.com.vellario.payland.ui.maskedEditText.MaskedEditText;

/** Jobs 6, 7, 9 and 10: online payment, voucher sale, operation status, operations list. */
public class SaleTest extends AppTest {

    /** Opens Sale for a product as a click in the product pager does. */
    static Sale openSale(MenuActivity menu, long pid) {
        // onPageClicked takes the product's database id, so the catalogue id is first translated
        // through Terminal.
        menu.onPageClicked(Terminal.getInstance().findProductById(pid).getDbId());
        Intent i = shadowOf(menu).getNextStartedActivity();
        // Robolectric does not launch started activities by itself, so Sale is built here from the
        // intent the menu started.
        Sale s = Robolectric.buildActivity(Sale.class, i).setup().get();
        settle();
        return s;
    }

    static MaskedEditText account(FragmentSalePrepare f) {
        LinearLayout body = (LinearLayout) f.getView().findViewById(R.id.lo_account_body);
        // Takes the first MaskedEditText among the body's direct children. A product without
        // fields has none, and null comes back, as productWithoutFieldsIsNotSold expects.
        for (int i = 0; i < body.getChildCount(); i++) {
            if (body.getChildAt(i) instanceof MaskedEditText) return (MaskedEditText) body.getChildAt(i);
        }
        return null;
    }

    /** Fills the payment screen and presses "ready"; the confirm screen, or null when the check failed. */
    static FragmentSaleStatus prepare(Sale s, String account, String amount) {
        FragmentSalePrepare f = fragment(s, FragmentSalePrepare.class);
        account(f).setText(account);
        type(f, R.id.etPayment, amount);
        click(f, R.id.btnReady);
        // When the check refuses the input the screen stays on FragmentSalePrepare, and the
        // assertions that expect null here rely on that.
        return fragment(s, FragmentSaleStatus.class);
    }

    /** Sells from the confirm screen; the status screen that follows. */
    static FragmentSaleStatus sell(Sale s) {
        // One FragmentSaleStatus class serves both the confirm screen and the status screen; the
        // lookup after the click finds whichever is now shown.
        click(fragment(s, FragmentSaleStatus.class), R.id.btnStatus);
        return fragment(s, FragmentSaleStatus.class);
    }

    static String text(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        // A hidden or gone view reads as null, which is how the tests assert that a button such as
        // btnDoInBg is not offered.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    /** Columns of an operations row. */
    static String row(long id, String cols) {
        // The column list is pasted into the SQL text, while the id is bound as a parameter.
        // Values come back as strings joined with '|', e.g. op_state 26 and nominal 15000 give
        // "26|15000".
        Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery(
                "select " + cols + " from operations where id=?", new String[] {Long.toString(id)});
        try {
            // A missing row fails here instead of reading an empty cursor.
            assertTrue(c.moveToFirst());
            StringBuilder sb = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) sb.append('|').append(c.getString(i));
            return sb.toString();
        } finally {
            c.close();
        }
    }

    static long rows() {
        return android.database.DatabaseUtils.queryNumEntries(DbHelper.getInstance().getReadableDatabase(), "operations");
    }

    /** Takes the shown notice's text and closes it. */
    private static String notice(Sale s) {
        // The dialog is dismissed and settled first; the message is then read from the arguments
        // it was created with.
        DialogNotify d = fragment(s, DialogNotify.class);
        assertNotNull("a notice", d);
        d.dismiss();
        settle();
        return d.getArguments().getString("message");
    }

    @Test
    public void onlinePayment() {
        MenuActivity menu = login("1048213907", "cashier", "12345");
        Sale s = openSale(menu, 1101);
        FragmentSalePrepare f = fragment(s, FragmentSalePrepare.class);
        assertEquals(s.getString(R.string.money_external_commission), text(f, R.id.tvPayment));

        // an unfinished phone and amounts outside 1.00-5000.00 show the check's messages and sell nothing
        assertNull(prepare(s, "501234", "150"));
        assertEquals(s.getString(R.string.err_online_field_not_filled), notice(s).trim());
        assertNull(prepare(s, "050", "150"));
        // With only "050" typed, the mask keeps placeholders in the remaining slots.
        assertEquals("(050)___-__-__", account(f).getText().toString());
        assertEquals(s.getString(R.string.err_online_field_not_filled), notice(s).trim());
        assertNull(prepare(s, "0501234567", "0.50"));
        assertEquals(s.getString(R.string.err_online_invalid_amount), notice(s).trim());
        assertNull(prepare(s, "0501234567", "5000.01"));
        assertEquals(s.getString(R.string.err_online_invalid_amount), notice(s).trim());
        // None of the refused attempts wrote an operation row.
        assertEquals(0, rows());
        type(f, R.id.etPayment, "2.30");
        // The amount typed is echoed on the same screen as the nominal.
        assertEquals("2.30", text(f, R.id.tw_nominal));

        type(f, R.id.etComment, "Иванов");
        // 150 with 2.25 commission (1.5%) gives a full amount of 152.25. The comment typed earlier
        // is carried through to the status screen and the row.
        FragmentSaleStatus c = prepare(s, "0501234567", "150");
        assertEquals(s.getString(R.string.caption_op_confirm), text(c, R.id.tvFragmentName));
        assertEquals("(050)123-45-67", text(c, R.id.tvFieldValue));
        assertEquals("152.25", text(c, R.id.tvFullAmount));
        assertNull("no background sale on system 10", text(c, R.id.btnDoInBg));

        FragmentSaleStatus st = sell(s);
        assertEquals(s.getString(R.string.caption_op_status), text(st, R.id.tvFragmentName));
        assertEquals(s.getString(R.string.pos_CONFIRMED), text(st, R.id.tvState));
        assertEquals("150.00|2.25|Иванов", text(st, R.id.tvNominal) + "|" + text(st, R.id.tvCommission) + "|" + text(st, R.id.tvCommentValue));
        // The database keeps hundredths, so 150.00 and 2.25 are stored as 15000 and 225. State 26
        // is the confirmed state shown on the screen.
        assertEquals("26|15000|225|(050)123-45-67|Иванов", row(1, "op_state, nominal, commission, field_value, op_comment"));

        // Resuming the menu refreshes its action bar subtitle, which then shows two balance
        // figures after the sale.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        assertEquals(s.getString(R.string.balance) + ": 19847.75 / 499847.75", menu.getSupportActionBar().getSubtitle().toString());
    }

    /** A product that came without fields: its screen opens, and "ready" sells nothing. */
    @Test
    public void productWithoutFieldsIsNotSold() {
        MenuActivity menu = login("1048213907", "cashier", "12345");
        // Clearing the fields in memory before openSale leaves the product with no account field
        // on its screen.
        Terminal.getInstance().findProductById(1201).setFields(null);
        Sale s = openSale(menu, 1201);
        FragmentSalePrepare f = fragment(s, FragmentSalePrepare.class);
        assertNull(account(f));
        type(f, R.id.etPayment, "100");
        click(f, R.id.btnReady);
        assertNull(fragment(s, FragmentSaleStatus.class));
    }

    @Test
    public void serverRefusalEndsInError() {
        MenuActivity menu = login("1015873046", "cashier", "12345"); // balance 50.00
        Sale s = openSale(menu, 1101);
        prepare(s, "0501234567", "100");
        FragmentSaleStatus st = sell(s);
        assertEquals(s.getString(R.string.pos_ERROR), text(st, R.id.tvState));
        // The server's error shows as code, dash and text. The row keeps the code 14 in op_error
        // beside state 29, the error state.
        assertEquals("14 - Недостаточно средств: доступно 50.00", text(st, R.id.tvErrInfo));
        assertEquals("29|14", row(1, "op_state, op_error"));
    }

    @Test
    public void voucherSale() {
        MenuActivity menu = login("1048213907", "cashier", "12345");
        Sale s = openSale(menu, 1118);
        FragmentSellCard f = fragment(s, FragmentSellCard.class);
        // This voucher's screen shows nominal, commission and total before any input: 50.00 + 1.00
        // = 51.00.
        assertEquals("50.00|1.00|51.00", text(f, R.id.tvNominal) + "|" + text(f, R.id.tvCommission) + "|" + text(f, R.id.tvFullAmount));
        click(f, R.id.btnSell);
        assertNull("a voucher is not sold in the background", text(fragment(s, FragmentSaleStatus.class), R.id.btnDoInBg));
        FragmentSaleStatus st = sell(s);
        assertEquals(s.getString(R.string.pos_CONFIRMED), text(st, R.id.tvState));
        String serial = text(st, R.id.tvCardSerialValue), secret = text(st, R.id.tvCardSecretValue);
        // The serial is "10" plus ten digits and the secret is fourteen digits; both are also
        // stored in the operation row.
        assertTrue(serial, serial.matches("10\\d{10}"));
        assertTrue(secret, secret.matches("\\d{14}"));
        assertEquals("26|" + serial + "|" + secret, row(1, "op_state, card_serial, card_secret"));
    }

    /** Presses "get status" until the state shown is the one wanted (the server's time runs). */
    private static FragmentSaleStatus statusUntil(Sale s, int stateName) throws InterruptedException {
        FragmentSaleStatus st = fragment(s, FragmentSaleStatus.class);
        // Polls for up to 15 seconds with a 300 ms pause between presses. If the state never
        // arrives it still returns the last screen, and the caller's assertion fails.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            // On every pass the button must still offer "get status" before it is pressed.
            assertEquals(s.getString(R.string.label_get_status), text(st, R.id.btnStatus));
            click(st, R.id.btnStatus);
            // Re-read after each click so the state is taken from the screen now shown.
            st = fragment(s, FragmentSaleStatus.class);
            if (s.getString(stateName).equals(text(st, R.id.tvState))) break;
        }
        return st;
    }

    @Test
    public void getStatus() throws Exception {
        MenuActivity menu = login("1048213907", "cashier", "12345");
        Sale s = openSale(menu, 1301); // in process for 3 s after the commit
        prepare(s, "1234567890", "10");
        FragmentSaleStatus st = sell(s);
        assertEquals(s.getString(R.string.pos_IN_PROCESS), text(st, R.id.tvState));
        st = statusUntil(s, R.string.pos_CONFIRMED);
        assertEquals(s.getString(R.string.pos_CONFIRMED), text(st, R.id.tvState));
        assertEquals("26", row(1, "op_state"));

        // a voucher whose answer was lost: 1003 brings the card
        s = openSale(menu, 1117);
        click(fragment(s, FragmentSellCard.class), R.id.btnSell);
        // The stub drops its answer to 1002, so the voucher is left in the new state with no
        // secret. The status polling below then brings the card.
        PaymentServer.loseNextAnswer(1002);
        st = sell(s);
        assertEquals(s.getString(R.string.pos_NEW), text(st, R.id.tvState));
        assertNull(text(st, R.id.tvCardSecretValue));
        st = statusUntil(s, R.string.pos_CONFIRMED);
        assertEquals(s.getString(R.string.pos_CONFIRMED), text(st, R.id.tvState));
        assertTrue(text(st, R.id.tvCardSecretValue).matches("\\d{14}"));
        // This is the second operation of the run, hence row 2.
        assertEquals("26|" + text(st, R.id.tvCardSerialValue), row(2, "op_state, card_serial"));
    }

    @Test
    public void operationsList() {
        MenuActivity menu = login("1048213907", "cashier", "12345");
        Sale s = openSale(menu, 1117);
        click(fragment(s, FragmentSellCard.class), R.id.btnSell);
        sell(s);
        s = openSale(menu, 1101);
        prepare(s, "0501234567", "150");
        sell(s);

        menu.showOpList();
        // showOpList starts OpList, which is built here from that started intent.
        OpList o = Robolectric.buildActivity(OpList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        settle();
        ListView list = fragment(o, FragmentOperationsList.class).getListView();
        // Lays out the list's rows so that getChildAt returns row views.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getChildAt(0);
        // The newest operation, the online payment, comes first. Its amount is shown as
        // nominal+commission=total with comma decimals and the currency string.
        assertEquals("Звезда Мобайл|(050)123-45-67|150,00+2,25=152,25" + o.getString(R.string.uah),
                ((TextView) newest.findViewById(R.id.tvProductName)).getText() + "|"
                + ((TextView) newest.findViewById(R.id.tvValue)).getText() + "|"
                + ((TextView) newest.findViewById(R.id.tvAmount)).getText());
        // Only the time of day is shown, as hh:mm:ss.
        assertTrue(((TextView) newest.findViewById(R.id.tvDate)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(R.drawable.op_success, shadowOf(((ImageView) newest.findViewById(R.id.ivStateIcon)).getDrawable()).getCreatedFromResId());

        // Item 1 is the older voucher sale, and clicking it opens its status screen inside OpList.
        assertTrue(shadowOf(list).performItemClick(1));
        settle();
        FragmentSaleStatus st = fragment(o, FragmentSaleStatus.class);
        assertEquals("Карта Звезда 25 грн", text(st, R.id.tvProductName));
        assertNotNull(text(st, R.id.tvCardSecretValue));
        // Opened from the list, the status button reads "ok". Pressing it returns to the list
        // without finishing OpList.
        assertEquals(o.getString(R.string.ok), text(st, R.id.btnStatus));
        click(st, R.id.btnStatus);
        assertNull(fragment(o, FragmentSaleStatus.class));
        assertNotNull(fragment(o, FragmentOperationsList.class));
        assertFalse(o.isFinishing());

        // a device set to Ukrainian ("uk") lists the Ukrainian names
        RuntimeEnvironment.setQualifiers("uk");
        // setQualifiers applies only to activities built afterwards, so a new OpList is built
        // instead of reusing o.
        list = fragment(Robolectric.buildActivity(OpList.class).setup().get(), FragmentOperationsList.class).getListView();
        shadowOf(list).populateItems();
        assertEquals("Зірка Мобайл", ((TextView) list.getChildAt(0).findViewById(R.id.tvProductName)).getText().toString());
    }
}
