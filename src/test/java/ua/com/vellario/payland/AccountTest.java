package ua.com.vellario.payland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.com.vellario.payland.Activities.News;
import ua.com.vellario.payland.ui.DialogChangeLoginAndPassword;
import ua.com.vellario.payland.ui.DialogLogin;
import ua.com.vellario.payland.ui.DialogNotify;
import ua.com.vellario.payland.ui.FragmentNews;
import ua.com.vellario.payland.ui.MenuActivity;

/** Jobs 16 and 17: news, and changing the login and password. */
public class AccountTest extends AppTest {
    @Test
    public void newsFromDrawer() {
        MenuActivity a = login("1090462318", "cashier", "12345");
        ReportsTest.drawer(a, R.string.news);
        // The success toast is shown before the News activity is built, while the menu activity is
        // still current.
        assertEquals(a.getString(R.string.flash_load_news_ok), ShadowToast.getTextOfLatestToast());
        News n = next(a, News.class);
        WebView w = (WebView) fragment(n, FragmentNews.class).getView().findViewById(R.id.webView1);
        // The HTML given to loadDataWithBaseURL is read through the WebView's shadow. It is passed
        // as the assert message, so a failure prints the page.
        String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Нові картки поповнення") && html.contains("Комісія НетСіті"));
    }

    @Test
    public void systemWithoutNewsShowsNoNewsToast() {
        MenuActivity a = login("1531748205", "cashier", "15151");
        ReportsTest.drawer(a, R.string.news);
        assertEquals(a.getString(R.string.flash_news_empty), ShadowToast.getTextOfLatestToast());
        // When there is no news, only the toast appears and no activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static String message(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /**
     * The expected text is read before the click, because a click that closes the dialog detaches
     * the fragment, and getString would then fail.
     */
    private static void ok(DialogChangeLoginAndPassword d, int toast) {
        String text = d.getString(toast);
        click(d, R.id.btn_ok);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static void loginDialog(MenuActivity a, String login, String pwd) {
        DialogLogin d = fragment(a, DialogLogin.class);
        type(d, R.id.edt_unauth_login, login);
        type(d, R.id.edt_unrauth_pass, pwd);
        click(d, R.id.btn_ok);
    }

    @Test
    public void changeLoginAndPassword() {
        MenuActivity a = login("1062094715", "cashier", "12345");
        ReportsTest.drawer(a, R.string.changelogin_dialog);
        DialogChangeLoginAndPassword d = fragment(a, DialogChangeLoginAndPassword.class);
        // The new-login field starts with the current login.
        assertEquals("cashier", ((TextView) d.getView().findViewById(R.id.etNewLogin)).getText().toString());
        // The checks fire in this order, and each step fills one more field. Every failure shows a
        // toast and sends nothing to the server.
        ok(d, R.string.err_cur_password_empty);
        type(d, R.id.etOldPassword, "54321");
        ok(d, R.string.err_password_empty);
        type(d, R.id.etNewPass, "2468");
        ok(d, R.string.err_confirm_password_empty);
        type(d, R.id.etConfirmNewPass, "2469");
        ok(d, R.string.err_password_mismatch);
        type(d, R.id.etConfirmNewPass, "2468");
        type(d, R.id.etNewLogin, "");
        ok(d, R.string.err_login_empty);
        type(d, R.id.etNewLogin, "boss");

        // a wrong current password: the server's error in a dialog, the form stays
        click(d, R.id.btn_ok);
        DialogNotify err = fragment(a, DialogNotify.class);
        assertEquals("Неверный логин или пароль", message(err, R.id.msg));
        click(err, R.id.btnYes);
        // The form is still shown after the error is dismissed, so the user can correct the
        // password and try again.
        assertTrue(d.isAdded());

        type(d, R.id.etOldPassword, "12345");
        ok(d, R.string.changelogin_dialog_success);
        assertFalse(d.isAdded());

        // the app started again on this device: the old login and password are refused, the new ones let in
        a = start();
        loginDialog(a, "cashier", "12345");
        err = fragment(a, DialogNotify.class);
        // For a refused login, the client's own resource text appears in msg2, unlike the server
        // text in msg above.
        assertEquals(a.getString(R.string.err_payline_login_password_invalid), message(err, R.id.msg2));
        click(err, R.id.btnYes);
        assertFalse(Terminal.getInstance().isLoggedIn());
        loginDialog(a, "boss", "2468");
        assertTrue(Terminal.getInstance().isLoggedIn());
    }

    @Test
    public void changeCancelledWhileItRuns() {
        MenuActivity a = login("1062094715", "cashier", "12345");
        ReportsTest.drawer(a, R.string.changelogin_dialog);
        DialogChangeLoginAndPassword d = fragment(a, DialogChangeLoginAndPassword.class);
        type(d, R.id.etOldPassword, "12345");
        type(d, R.id.etNewPass, "2468");
        type(d, R.id.etConfirmNewPass, "2468");
        // performClick is called without settle, so the request is still running when cancel is
        // clicked.
        assertTrue(d.getView().findViewById(R.id.btn_ok).performClick());
        click(d, R.id.btn_cancel); // the answer comes to a closed dialog
        assertFalse(d.isAdded());
        a = start();
        // The change went through on the server even though the dialog was closed first.
        loginDialog(a, "cashier", "2468");
        assertTrue(Terminal.getInstance().isLoggedIn());
    }
}
