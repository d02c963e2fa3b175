package ua.com.vellario.payland.model;

import android.util.Log;

/**
 * Process-wide counts of running background tasks per action type. All reads and writes lock the
 * single instance.
 */
public class BackgroundTaskCounter {
  private static BackgroundTaskCounter instance = new BackgroundTaskCounter();

  public static BackgroundTaskCounter getInstance() {
    return instance;
  }

  protected final String TAG = "PLAND/BgCount";

  protected int mCountDeffered;
  protected int mCountCommit;
  protected int mCountStatus;

  private BackgroundTaskCounter() {
    mCountDeffered = 0;
    mCountCommit = 0;
    mCountStatus = 0;
  }

  public void onStart(int opType) {
    change(opType, 1);
  }

  public void onStop(int opType) {
    change(opType, -1);
  }

  protected void change(int opType, int modifier) {
    synchronized (this) {
      // Type 1 is deferred and 2 is commit. Any other value, including the batch default type, is
      // counted as status. Counts are not clamped, so an onStop without a matching onStart makes
      // them negative.
      switch (opType) {
        case 1: // отложенные
          mCountDeffered += modifier;
          Log.d(TAG, "New DEFFERED count: "+mCountDeffered);
          break;

        case 2: // коммит
          mCountCommit += modifier;
          Log.d(TAG, "New COMMIT count: "+mCountCommit);
          break;

        default:
          mCountStatus += modifier;
          Log.d(TAG, "New STATUS count: "+mCountStatus);
      }
    }
  }

  public int getTotal() {
    synchronized (this) {
      return mCountCommit+mCountDeffered+mCountStatus;
    }
  }
  public int getDeffered() {
    synchronized (this) {
      return mCountDeffered;
    }
  }
}
