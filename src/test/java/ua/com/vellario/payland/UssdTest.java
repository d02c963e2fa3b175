/*
 * Covers voucher activation by a USSD call and filling phone fields from a picked contact.
 * Contacts is registered as the provider under the contacts authority and answers every query with
 * the numbers held in its static field. pick sets those numbers, presses the contact button,
 * checks the picker intent and hands a result back. The activation tests sell a voucher, open its
 * status screen, press the USSD button and read the ACTION_CALL intent the activation screen
 * starts; the dialled number depends on the product. masked finds the phone field wherever it sits
 * in a screen's view tree.
 */
package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ua.com.vellario.payland.Activities.ActivateCardViaUSSD;
import ua.com.vellario.payland.Activities.OpList;
import ua.com.vellario.payland.Activities.Sale;
import ua.com.vellario.payland.db.MenuBaseAdapter.MainMenuItem;
import ua.com.vellario.payland.ui.FragmentArticleListPage;
import ua.com.vellario.payland.ui.FragmentMakeUSSD;
import ua.com.vellario.payland.ui.FragmentSalePrepare;
import ua.com.vellario.payland.ui.FragmentSaleStatus;
import ua.com.vellario.payland.ui.FragmentSellCard;
import ua.com.vellario.payland.ui.MenuActivity;
import ua.com.vellario.payland.ui.maskedEditText.MaskedEditText;

/** Jobs 20 (voucher activation by USSD) and 21 (phone from contacts). */
public class UssdTest extends AppTest {

    /** The contacts provider: the phone rows of the picked contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance. Set before each
         * pick: a null array would make query throw.
         */
        static String[] numbers;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one Phone.NUMBER column with one row per number, whatever uri,
            // selection or order it asks for. The screen under test chooses among these rows.
            MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER});
            for (String n : numbers) c.addRow(new Object[] {n});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static MaskedEditText masked(View v) {
        if (v instanceof MaskedEditText) return (MaskedEditText) v;
        // Depth-first search through ViewGroups. The first MaskedEditText found wins, and null
        // comes back when there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MaskedEditText m = masked(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    /** Taps the contact button and hands back the picker's answer: a contact with these numbers. */
    private static String pick(Fragment f, String... numbers) {
        Contacts.numbers = numbers;
        click(f, R.id.ibSelectFromContact);
        Intent picker = shadowOf(f.getActivity()).getNextStartedActivity();
        // The button must ask for one phone item through ACTION_GET_CONTENT with the phone item
        // type.
        assertEquals(Intent.ACTION_GET_CONTENT + " " + Phone.CONTENT_ITEM_TYPE, picker.getAction() + " " + picker.getType());
        // The row id in the returned uri does not matter, since Contacts ignores the uri.
        shadowOf(f.getActivity()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        settle();
        return masked(f.getView()).getText().toString();
    }

    @Test
    public void soldVoucherIsActivatedByUssdCall() throws Exception {
        // Registered before login so the provider is in place when the picker's result is read.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        login("7777120458", "kassir", "7777");
        Terminal t = Terminal.getInstance();
        PaylineOperation op = new PaylineOperation();
        op.setProduct(t.findProductById(5));
        // 500 is 5.00. This sale goes straight through Terminal, so its status screen is opened
        // from OpList by the operation's row id.
        op.calcAndSetAmounts(500);
        t.sellCard(op, null);
        settle();
        OpList l = Robolectric.buildActivity(OpList.class).setup().get();
        l.onOperationClick(op.getDbRowId());
        settle();
        FragmentSaleStatus s = fragment(l, FragmentSaleStatus.class);
        assertEquals(View.VISIBLE, s.getView().findViewById(R.id.btnMakeUSSD).getVisibility());

        click(s, R.id.btnMakeUSSD);
        ActivateCardViaUSSD u = next(l, ActivateCardViaUSSD.class);
        FragmentMakeUSSD f = fragment(u, FragmentMakeUSSD.class);
        MaskedEditText phone = masked(f.getView());
        // This phone mask has eleven digit slots: "993" plus eight more.
        assertEquals("(993)__-__-__-__", phone.getText().toString());
        // a TM contact's number fills the eleven slots: "993" and its last eight digits
        assertEquals("(993)65-12-34-56", pick(f, "+993 65 12 34 56"));

        // Nine digits leave the mask unfilled, so pressing the USSD button starts no call.
        phone.setText("993651234");
        click(f, R.id.btnUSSD);
        assertNull(shadowOf(u).getNextStartedActivity());
        phone.setText("99365123456");
        click(f, R.id.btnUSSD);
        Intent call = shadowOf(u).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is *112#, the card secret, #, the eleven phone digits and a closing #, with
        // each # percent-encoded as %23 in the tel uri.
        assertEquals("tel:*112%23" + op.getCardSecret() + "%2399365123456%23", call.getData().toString());
    }

    @Test
    public void system10VouchersSoldThroughSaleAreActivatedByUssdCall() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        MenuActivity menu = login("1048213907", "cashier", "12345");
        // Both vouchers are sold through Sale. The USSD prefix differs per product (*111*1* for
        // 1117, *126* for 1107), and the phone goes out with its 380 country code.
        for (long pid : new long[] {1117, 1107}) {
            Sale s = SaleTest.openSale(menu, pid);
            click(fragment(s, FragmentSellCard.class), R.id.btnSell);
            FragmentSaleStatus st = SaleTest.sell(s);
            assertEquals(View.VISIBLE, st.getView().findViewById(R.id.btnMakeUSSD).getVisibility());
            click(st, R.id.btnMakeUSSD);
            ActivateCardViaUSSD u = next(s, ActivateCardViaUSSD.class);
            FragmentMakeUSSD f = fragment(u, FragmentMakeUSSD.class);
            // A +380 contact number fills the (0xx) mask with the 0 restored.
            assertEquals("(050)765-43-21", pick(f, "+380 50 765 43 21"));
            click(f, R.id.btnUSSD);
            Intent call = shadowOf(u).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:" + (pid == 1117 ? "*111*1*" : "*126*") + SaleTest.text(st, R.id.tvCardSecretValue)
                    + "*380507654321%23", call.getData().toString());
        }
    }

    @Test
    public void system15VoucherHasNoUssdActivation() {
        Sale s = SaleTest.openSale(login("1531748205", "cashier", "15151"), 301);
        click(fragment(s, FragmentSellCard.class), R.id.btnSell);
        FragmentSaleStatus st = SaleTest.sell(s);
        assertEquals(s.getString(R.string.pos_CONFIRMED), SaleTest.text(st, R.id.tvState));
        // The voucher is confirmed, but its status screen hides the USSD button.
        assertEquals(View.GONE, st.getView().findViewById(R.id.btnMakeUSSD).getVisibility());
    }

    @Test
    public void contactNumberFillsThePaymentField() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        MenuActivity a = login("1048213907", "cashier", "12345");
        // Clicks the pager page whose first item is the expected operator, which starts Sale for
        // that product.
        for (Fragment p : pages(a)) {
            ListView list = p instanceof FragmentArticleListPage && p.getView() != null
                    ? (ListView) p.getView().findViewById(R.id.listView) : null;
            if (list != null && list.getCount() > 0 && "Звезда Мобайл".equals(((MainMenuItem) list.getAdapter().getItem(0)).getName())) {
                shadowOf(list).performItemClick(0);
            }
        }
        FragmentSalePrepare f = fragment(next(a, Sale.class), FragmentSalePrepare.class);
        // The empty row is skipped and the first number that fits wins, so the +380 number fills
        // the mask ahead of the 067 one.
        assertEquals("(050)123-45-67", pick(f, "", "+380501234567", "0671112233"));
        // Dashes and other separators are dropped.
        assertEquals("(067)111-22-33", pick(f, "067-111-22-33"));
        // Nine digits without the leading 0 still fill the mask as 050.
        assertEquals("(050)765-43-21", pick(f, "50 765 43 21"));
        // Seven digits cannot fill the mask, so the field keeps the number from the previous pick.
        assertEquals("(050)765-43-21", pick(f, "1234567"));
    }
}
