package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.PaymentServer;
import ua.com.vellario.payland.db.DbHelper;
import ua.com.vellario.payland.model.BackgroundTaskCounter;
import ua.com.vellario.payland.ui.DialogLogin;
import ua.com.vellario.payland.ui.DialogRegisterDevice;
import ua.com.vellario.payland.ui.FragmentArticleListViewPager;
import ua.com.vellario.payland.ui.MenuActivity;
import ua.com.vellario.payland.ui.SettingsListAdapter;

/** Base of the app's tests: a fresh device, the server stand-in, and waiting for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The number of AsyncTask bodies that have been submitted and have not finished; settle waits
     * until it is zero.
     */
    private static final AtomicInteger running = new AtomicInteger();
    /**
     * Real background threads run the tasks alongside the main looper. The pool is shared across
     * all tests.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    @BeforeClass
    public static void startServer() {
        PaymentServer.start();
    }

    @Before
    public void freshDevice() throws Exception {
        PaymentServer.reset();
        // The app's singletons live as long as the process; each test is a new device.
        setStatic(Terminal.class, "instance", newInstance(Terminal.class));
        setStatic(DbHelper.class, "mDbHelperInstance", null);
        setStatic(BackgroundTaskCounter.class, "instance", newInstance(BackgroundTaskCounter.class));
        // The count is raised before the task is submitted, so settle never sees zero in the gap
        // between submit and start.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    r.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /**
     * This needs a no-argument constructor; setAccessible lets a private one be called.
     */
    private static Object newInstance(Class<?> c) throws Exception {
        Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the app's tasks have ended and nothing is left to run (60 s at most). */
    protected static void settle() {
        // 6000 steps of 10 ms is about 60 s. When the steps run out, the loop simply ends without
        // failing, and the test's own checks decide the result.
        int steps = 6000;
        do {
            // idle runs the work posted to the main thread, such as the results the background
            // tasks have posted.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while ((running.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
                && --steps > 0);
        // One last pass runs whatever was posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MenuActivity start() {
        // setup takes the activity through create, start, resume and visible, as a launch would.
        MenuActivity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        settle();
        return a;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
        // The support library can return null when there are no fragments. Then, as when no added
        // fragment matches, the result is null, and the caller's first use fails.
        if (a.getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // Fragments that are still in the list but no longer added are skipped, so a
                // closed dialog is not found.
                if (c.isInstance(f) && f.isAdded()) {
                    return (T) f;
                }
            }
        }
        return null;
    }

    /** The page fragments of the product pager. */
    protected static List<Fragment> pages(MenuActivity a) {
        return fragment(a, FragmentArticleListViewPager.class).getChildFragmentManager().getFragments();
    }

    /** Types into a field of a shown fragment's view. */
    protected static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    protected static void click(Fragment f, int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // click on the wrong view. settle then waits for any request the click started.
        assertTrue(f.getView().findViewById(id).performClick());
        settle();
    }

    /** Starts a fresh device and registers it with the given 10-character code. */
    protected static MenuActivity register(String code) {
        MenuActivity a = start();
        DialogRegisterDevice d = fragment(a, DialogRegisterDevice.class);
        type(d, R.id.edt_unregister_code, code);
        click(d, R.id.btn_ok);
        return a;
    }

    /** Registers, then logs in through the login dialog that follows. */
    protected static MenuActivity login(String code, String login, String pwd) {
        MenuActivity a = register(code);
        DialogLogin d = fragment(a, DialogLogin.class);
        type(d, R.id.edt_unauth_login, login);
        type(d, R.id.edt_unrauth_pass, pwd);
        click(d, R.id.btn_ok);
        return a;
    }

    /** Clicks the drawer row with this name (activities started before are forgotten). */
    protected static void drawer(MenuActivity a, int name) {
        // Activities started earlier are cleared, so that next sees only what this click started.
        shadowOf(a).clearNextStartedActivities();
        ListView lw = (ListView) a.findViewById(R.id.lw_settings);
        for (int i = 0; i < lw.getCount(); i++) {
            // Rows are matched by the shown name, through the adapter's items, so the test does
            // not depend on the drawer's order.
            if (a.getString(name).equals(((SettingsListAdapter.SettingListItem) lw.getItemAtPosition(i)).getName())) {
                // The listener gets a null view; only the position and id are passed.
                lw.performItemClick(null, i, lw.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        fail("no drawer row " + a.getString(name));
    }

    /** Builds the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity a, Class<T> c) {
        // The intent is peeked and then cleared, so a later next call does not see it again.
        Intent i = shadowOf(a).peekNextStartedActivity();
        assertNotNull(i);
        shadowOf(a).clearNextStartedActivities();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // The activity is built with the same intent, so its extras reach the new activity.
        T t = Robolectric.buildActivity(c, i).setup().get();
        settle();
        return t;
    }
}
