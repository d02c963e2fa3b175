/*
 * Base activity that gives screens shared helpers for hiding the soft keyboard, turning
 * PaylineException codes into error dialogs, and showing DialogNotify messages built from bundle
 * arguments. The error helpers funnel into showDlg or showDlg3, which first dismiss any progress
 * dialog the subclass stored. Tapping the action bar home item finishes the activity.
 */
package ua.com.vellario.payland.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import ua.com.vellario.payland.PaylineException;
import ua.com.vellario.payland.R;

public abstract class AbstractActivity extends ActionBarActivity {
  /**
   * Progress dialog a subclass may set; the dialog helpers dismiss it before showing a message.
   */
  protected ProgressDialog progress;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Hides the keyboard only while it is accepting text; with no focused view, getCurrentFocus
   * returns null and the resulting NullPointerException is ignored.
   */
  protected void hideKb(){
    try {
      InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if(mgr.isAcceptingText()) {
        mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }

    } catch(NullPointerException e) {
      // can be ignored
    }
  }

  /**
   * Positive codes come from the server: code 1 shows the invalid login or password text, and any
   * other positive code shows code and message lines. Zero or negative codes are client errors and
   * show only the exception message. Because showDlgError always uses the generic error caption,
   * errTitle appears as the first message line.
   */
  public void showException(int errTitle, PaylineException e, String tag) {
    if (e.getCode() > 0) {
      // error from server
      if(e.getCode()==1) {
        showDlgError(
                getString(errTitle),
                getString(R.string.err_payline_login_password_invalid), null, tag);
      } else {
        showDlgError(
                getString(errTitle),
                getString(R.string.err_payline_code) + ": " + e.getCode(),
                getString(R.string.err_payline_msg) + ": " + e.getMessage(), tag);
      }
    } else {
      // error from client
      String errMsg = e.getMessage();
      showDlgError(errMsg);
    }
  }

  public void showException(int errTitle, PaylineException e) {
    showException(errTitle, e, "err");
  }

  /**
   * Code -102 opens DialogRegisterDevice; every other code shows a notify dialog with a fixed
   * unknown-error message.
   */
  public void showErrDialog(int code) {
    if (this != null) {
      switch (code) {
        case -102: // устройство не зарегистрировано
          DialogRegisterDevice dialog = new DialogRegisterDevice();
          dialog.show(getSupportFragmentManager(), "dialog");
          break;
        default:
          DialogNotify dialog2 = new DialogNotify();
          Bundle args2 = new Bundle();
          args2.putString("message", "UNKNOWN ERR");
          dialog2.setArguments(args2);
          dialog2.show(getSupportFragmentManager(), "dialog");
      }
    }
  }

  /**
   * message3 is set only when text3 is non-null; commitAllowingStateLoss lets the dialog be added
   * even after the activity has saved its state.
   */
  public void showDlg3(String caption, String text, String text2, String text3, String tag) {
    if(this!=null) {
      if(progress!=null) {
        progress.dismiss();
      }

      DialogNotify dialog = new DialogNotify();
      Bundle args = new Bundle();
      args.putString("title", caption);
      args.putString("message", text);
      args.putString("message2", text2);
      if(text3!=null) {
        args.putString("message3", text3);
      }
      dialog.setArguments(args);

      getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }
  }

  /**
   * Стандартное оповещение
   * @param caption заголовок
   * @param text текст сообщения
   */
  public void showDlg(String text, String caption, String tag) {
    // Takes the text first and the caption second, the reverse of showDlg3's order.
    if(this!=null) {
      if(progress!=null) {
        progress.dismiss();
      }

      DialogNotify dialog = new DialogNotify();
      Bundle args = new Bundle();
      args.putString("title", caption);
      args.putString("message", text);
      dialog.setArguments(args);

      getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
    }
  }

  public void showDlgError(String text) {
    showDlg(text, getString(R.string.err_error),"err");
  }

  /**
   * Стандартное оповещение об ошибке
   * @param text текст ошибки
   */
  public void showDlgError(String text, String addInfo, String addToSupport, String tag) {
    showDlg3(getString(R.string.err_error), text, addInfo, addToSupport, tag);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handle home click
    if(item.getItemId()==android.R.id.home) {
      // Home finishes the activity, and the call still falls through to the superclass handler.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }


}
