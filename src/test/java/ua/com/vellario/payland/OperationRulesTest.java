/*
 * Checks, without a server or login, the rules a sale depends on. These are how an entered amount
 * splits into nominal and commission under a product's commission bands, which input checks fail
 * for given field text and amounts, and which icon and parse result each operation state has.
 * Every case builds its own Product and PaylineOperation, so no state is shared between tests.
 */
package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the sale jobs rest on: commission bands, the checks before a sale, states and icons. */
@RunWith(RobolectricTestRunner.class)
public class OperationRulesTest {
    /**
     * This serves as the open upper bound of the last commission band.
     */
    private static final long MAX = 999999999999L;

    /**
     * Every test product allows nominals from 100 to 500000 and has one phone field, id 1, with a
     * 10-character mask. With no bands passed, the commissions are set to null rather than to an
     * empty array.
     */
    private static Product online(ProductCommission... comms) {
        Product p = new Product(1101, 1, "Тест", "Тест");
        p.setType(Product.TYPE_ONLINE);
        p.setNominalMin(100);
        p.setNominalMax(500000);
        p.setFields(new ProductField[] {new ProductField(1, "Телефон", "Телефон", "", "", "(___)___-__-__", 10, 10)});
        p.setCommissions(comms.length == 0 ? null : comms);
        return p;
    }

    /**
     * The result is given as "nominal+commission" in minor units, so a single string comparison
     * checks both values.
     */
    private static String amounts(Product p, long entered) throws PaylineException {
        PaylineOperation op = new PaylineOperation();
        op.setProduct(p);
        op.calcAndSetAmounts(entered);
        return op.getNominal() + "+" + op.getCommission();
    }

    @Test
    public void commissionBands() throws Exception {
        // on top: 1.00 below 100.00, then 1.5% rounded half up
        Product ext = online(new ProductCommission(0, 10000, 100, 0), new ProductCommission(10000, MAX, 0, 150));
        assertEquals("9999+100", amounts(ext, 9999));
        assertEquals("10000+150", amounts(ext, 10000));
        assertEquals("10100+152", amounts(ext, 10100));
        assertEquals("12345+185", amounts(ext, 12345));
        // taken from the amount: 2%, or a fixed 5.00
        Product pct = online(new ProductCommission(0, MAX, 0, -200));
        assertFalse(pct.isCommissionExternal());
        assertEquals("9800+200", amounts(pct, 10000));
        assertEquals("12098+247", amounts(pct, 12345));
        // A negative fixed value of 500 is taken whole from 10000, leaving a nominal of 9500.
        assertEquals("9500+500", amounts(online(new ProductCommission(0, MAX, -500, 0)), 10000));
        assertEquals("777+0", amounts(online(), 777));

        Product voucher = online(new ProductCommission(0, MAX, -100, 0));
        voucher.setType(Product.TYPE_VOUCHER);
        // A voucher whose fixed commission is taken from the amount must make calcAndSetAmounts
        // throw PaylineException.
        try {
            amounts(voucher, 2500);
            fail("a voucher can't have its commission taken from the amount");
        } catch (PaylineException expected) {
        }
    }

    @Test
    public void checksBeforeSale() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        String notFilled = a.getString(R.string.err_online_field_not_filled);
        String badAmount = a.getString(R.string.err_online_invalid_amount);
        Product p = online();
        // Each case gives the field text and the entered amount, followed by the expected errors
        // in order. Empty text with amount 0 fails both checks, with the field error first. The
        // amounts 99 and 500001 fall just outside the 100 to 500000 range, while 100 and 500000
        // themselves pass.
        Object[][] cases = {
            {"", 0L, notFilled, badAmount},
            {"(050)123-__-__", 15000L, notFilled},
            {"(050)123-45-67", 99L, badAmount},
            {"(050)123-45-67", 100L},
            {"(050)123-45-67", 500000L},
            {"(050)123-45-67", 500001L, badAmount},
        };
        for (Object[] c : cases) {
            PaylineOperation op = new PaylineOperation();
            op.setProduct(p);
            op.setSimpleFieldValue((String) c[0]);
            op.calcAndSetAmounts((Long) c[1]);
            // The expected error list is the case row after its first two cells. The message names
            // the case's text and amount.
            assertEquals(c[0] + " " + c[1], Arrays.asList(c).subList(2, c.length), op.initialCheckOperation(a));
        }
        // only a phone field (id 1) is unfinished with '_' left in it
        Product account = online();
        // An 8-underscore mask on field id 2 with the value "12345" must pass. This shows that the
        // unfilled check depends on the field and not on the mask alone.
        account.setFields(new ProductField[] {new ProductField(2, "Счёт", "Счёт", "", "", "________", 5, 8)});
        PaylineOperation op = new PaylineOperation();
        op.setProduct(account);
        op.setSimpleFieldValue("12345");
        op.calcAndSetAmounts(1000);
        assertEquals(Collections.emptyList(), op.initialCheckOperation(a));
    }

    @Test
    public void statesAndIcons() {
        PaylineOperationState[] ok = {PaylineOperationState.CONFIRMED};
        PaylineOperationState[] error = {PaylineOperationState.REVOKED, PaylineOperationState.CANCELED, PaylineOperationState.ERROR};
        PaylineOperationState[] waiting = {PaylineOperationState.WAIT_BACKGROUND};
        // Every state must round-trip through parse(getId()). Its icon must match the group it
        // falls in, and any state outside the three listed groups counts as in progress.
        for (PaylineOperationState s : PaylineOperationState.VALUES) {
            assertSame(s, PaylineOperationState.parse(s.getId()));
            int icon = PaylineOperationState.inList(s, ok) ? R.drawable.op_success
                    : PaylineOperationState.inList(s, error) ? R.drawable.op_error
                    : PaylineOperationState.inList(s, waiting) ? R.drawable.op_wait : R.drawable.op_in_progress;
            assertEquals(s.getName(), icon, s.getStateIcon());
        }
        assertSame(PaylineOperationState.IN_PROCESS, PaylineOperationState.parse(923));
    }
}
