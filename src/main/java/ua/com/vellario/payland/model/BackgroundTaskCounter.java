/*
 * Keeps process-wide counts of running background tasks by action type and shares them through one
 * eagerly created instance. onStart and onStop adjust the counts, and every read and write
 * synchronizes on the instance so concurrent tasks see consistent values.
 */
package ua.com.vellario.payland.model;

import android.util.Log;

import ua.com.vellario.payland.PaylandService;

public class BackgroundTaskCounter {
  private static BackgroundTaskCounter instance = new BackgroundTaskCounter();

  public static BackgroundTaskCounter getInstance() {
    return instance;
  }

  protected final String TAG = "PLAND/BgCount";

  protected int mCountDeferred;
  protected int mCountCommit;
  protected int mCountStatus;

  private BackgroundTaskCounter() {
    mCountDeferred = 0;
    mCountCommit = 0;
    mCountStatus = 0;
  }

  public void onStart(int opType) {
    change(opType, 1);
  }

  public void onStop(int opType) {
    change(opType, -1);
  }

  /**
   * Action types other than deferred and commit are counted as status tasks; counts are not
   * clamped, so an onStop without a matching onStart takes a count below zero.
   */
  protected void change(int opType, int modifier) {
    synchronized (this) {
      switch (opType) {
        case PaylandService.TAG_TC_MAKE_DEFERRED_OP: // отложенные
          mCountDeferred += modifier;
          Log.d(TAG, "New DEFFERED count: "+mCountDeferred);
          break;

        case PaylandService.TAG_TC_MAKE_COMMIT: // коммит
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
      return mCountCommit+mCountDeferred+mCountStatus;
    }
  }
  public int getDeferred() {
    synchronized (this) {
      return mCountDeferred;
    }
  }
}
