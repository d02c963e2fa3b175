/*
 * Drives a sale onto the background path and then runs PaylandService by hand under Robolectric,
 * checking the stored row's state and fields afterwards. The helpers share three pieces of state:
 * the shadow application's queue of started services, the static BackgroundTaskCounter and the
 * database rows read through SaleTest.row. Order matters. Each login queues two service starts, TC
 * 1 and TC 3, and these must be taken off the queue before a sale's own start can be read. Each
 * recorded intent can then be replayed through runService as often as a test needs.
 */
package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.vellario.payland.SaleTest.openSale;
import static ua.com.vellario.payland.SaleTest.prepare;
import static ua.com.vellario.payland.SaleTest.row;
import static ua.com.vellario.payland.SaleTest.sell;
import static ua.com.vellario.payland.SaleTest.text;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.PaymentServer;
import ua.com.vellario.payland.Activities.Sale;
import ua.com.vellario.payland.model.BackgroundTaskCounter;
import ua.com.vellario.payland.ui.FragmentSaleStatus;
import ua.com.vellario.payland.ui.MenuActivity;

/** Job 8: payment in the background, and PaylandService's runs at login and after a failed commit. */
public class BackgroundTest extends AppTest {

    /**
     * Each call consumes the next queued startService intent, so the calls must match the app's
     * starts in number and order. If nothing is queued, the test fails at once.
     */
    private static Intent startedService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("PaylandService started", i);
        assertEquals(PaylandService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The confirm screen's "in background" button; the service's start (ID: the row stored). */
    private static Intent toBackground(MenuActivity menu, long pid, String account, String amount) {
        // Sale is opened for the product and the form is filled. The "in background" button must
        // then finish the screen and queue exactly one start carrying TC 1. It must also leave the
        // row in op_state "-2" before any service work runs.
        Sale s = openSale(menu, pid);
        FragmentSaleStatus c = prepare(s, account, amount);
        click(c, R.id.btnDoInBg);
        assertTrue(s.isFinishing());
        Intent i = startedService();
        assertEquals(1, i.getIntExtra("TC", 0));
        assertEquals("-2", row(i.getIntExtra("ID", -1), "op_state"));
        return i;
    }

    /** Runs the service with a recorded intent, waits for its task on the service's executor; the row's state. */
    private static String runService(Intent i, long id) throws InterruptedException {
        // The service is built fresh on every call, with start flags 0 and start id 1. A single
        // recorded intent can therefore be replayed any number of times.
        Robolectric.buildService(PaylandService.class, i).create().startCommand(0, 1);
        // The service's task runs on another thread, so the loop polls the shared counter every 20
        // ms for up to 15 s. The row is read only after the counter drains. If the time runs out,
        // the assert below fails instead of the test reading a half-done row.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && BackgroundTaskCounter.getInstance().getTotal() != 0; ) {
            Thread.sleep(20);
        }
        assertEquals(0, BackgroundTaskCounter.getInstance().getTotal());
        return row(id, "op_state");
    }

    @Test
    public void backgroundPayment() throws Exception {
        MenuActivity menu = login("1531748205", "cashier", "15151");
        // These two calls take login's two queued starts off the queue. Without them, toBackground
        // would read the wrong intent.
        startedService(); // login's TC 1 and TC 3
        startedService();
        Intent i = toBackground(menu, 201, "0501234567", "10");
        long id = i.getIntExtra("ID", -1);
        // The entered "10" is stored as nominal 1000, with a commission of 200 and the phone in
        // its mask format.
        assertEquals("26", runService(i, id));
        assertEquals("1000|200|(050)123-45-67", row(id, "nominal, commission, field_value"));
    }

    @Test
    public void serviceAtLoginAndAfterFailedCommit() throws Exception {
        MenuActivity menu = login("2056019374", "kassa", "2020");
        Intent deferred = startedService(), unfinished = startedService();
        // The sale's own start intent is dropped, so this row is only ever sold by the login-time
        // TC 1 intent held in deferred.
        long waiting = toBackground(menu, 501, "0671234567", "20").getIntExtra("ID", -1); // its own start is lost

        Sale s = openSale(menu, 502); // in process for 2 s after the commit
        prepare(s, "1234567", "30");
        assertEquals(s.getString(R.string.pos_IN_PROCESS), text(sell(s), R.id.tvState));

        s = openSale(menu, 501);
        prepare(s, "0671234567", "40");
        // The server's answer to the commit is dropped, so the sale shows UNCONFIRMED. The app
        // then queues a start with TC 2 to finish it.
        PaymentServer.loseNextAnswer(11);
        assertEquals(s.getString(R.string.pos_UNCONFIRMED), text(sell(s), R.id.tvState));
        Intent commit = startedService();
        assertEquals(2, commit.getIntExtra("TC", 0));
        // Row ids follow insertion order on this fresh database: the 502 sale is row 2 and this
        // retried sale is row 3.
        assertEquals("26", runService(commit, 3));

        // TC 1 sells the deferred row; its commit answer is lost, so it stays unconfirmed
        PaymentServer.loseNextAnswer(11);
        // The replayed login intent sells the waiting row now. Because its commit answer is lost,
        // the row stops at state 25 rather than 26.
        assertEquals("25", runService(deferred, waiting));
        // TC 3 commits unconfirmed rows and asks the status of those in process
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && !row(2, "op_state").equals("26"); Thread.sleep(300)) {
            runService(unfinished, 2);
        }
        // Both rows must end confirmed. The deferred row reaches this through TC 3's commit, and
        // the 502 sale through its status request.
        assertEquals("26|26", row(waiting, "op_state") + "|" + row(2, "op_state"));
    }

    @Test
    public void backgroundErrors() throws Exception {
        // The available funds are 100.00 plus 50.00 credit, which is 150.00. A 200 sale is
        // therefore refused, and the refusal text quotes that sum.
        MenuActivity menu = login("1527604158", "cashier", "15151"); // balance 100.00, credit 50.00
        startedService();
        startedService();
        // the server refuses the commit: the row ends in error with its text
        Intent i = toBackground(menu, 201, "0501234567", "200");
        long poor = i.getIntExtra("ID", -1);
        assertEquals("29", runService(i, poor));
        assertEquals("14|Недостаточно средств: доступно 150.00", row(poor, "op_error, op_error_text"));
        // the create's answer is lost: error with the time-out text
        i = toBackground(menu, 201, "0501234567", "1");
        long lost = i.getIntExtra("ID", -1);
        // The loss is armed after toBackground but before the service runs, so it hits the
        // service's create request rather than anything on the screen.
        PaymentServer.loseNextAnswer(10);
        assertEquals("29", runService(i, lost));
        // A lost create answer gives error code 999, with the app's own time-out string as the
        // text instead of a server message.
        assertEquals("999|" + menu.getString(R.string.err_payline_TO), row(lost, "op_error, op_error_text"));
    }
}
