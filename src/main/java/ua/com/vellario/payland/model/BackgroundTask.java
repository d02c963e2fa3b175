/*
 * Runs one background job for a service: it pushes locally stored payment operations through the
 * server and writes each outcome back to the operations table. run picks the job. An id of -1
 * sweeps operations by state, handling either deferred ones or unconfirmed commits followed by
 * status checks, and any other id sells that single operation. sellOnline moves an operation from
 * WAIT_BACKGROUND through a check request to UNCONFIRMED, then commits it and stores whatever
 * state the server reports. Each path first waits for Terminal to report a connection, and run
 * always ends by decrementing BackgroundTaskCounter for its action type and stopping the owning
 * service by start id.
 */
package ua.com.vellario.payland.model;

import android.app.Service;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ua.com.vellario.payland.JSONTags;
import ua.com.vellario.payland.PaylandService;
import ua.com.vellario.payland.PaylineConnection;
import ua.com.vellario.payland.PaylineOperation;
import ua.com.vellario.payland.PaylineOperationState;
import ua.com.vellario.payland.R;
import ua.com.vellario.payland.Terminal;
import ua.com.vellario.payland.db.DbHelper;

public class BackgroundTask implements Runnable {

  protected final String TAG = "PLAND/BgTsk";
  /**
   * Database id of the operation to sell, or -1 to process every operation in the matching state.
   */
  protected int mOperationDbId;
  /**
   * Start id handed back to stopSelf, so the service stops only when this is its most recent start
   * request.
   */
  protected int mTaskStartId;
  protected int mActionType;

  protected Service mOwner;

  public BackgroundTask(Service owner, int operationDbId, int actionType, int startId) {
    mOwner = owner;
    mOperationDbId = operationDbId;
    mTaskStartId = startId;
    mActionType = actionType;
  }

  @Override
  public void run() {
    Log.d(TAG, "Start running task: " + mTaskStartId);
    Log.d(TAG, String.format("Task opDbId=%d actionType=%d",mOperationDbId,mActionType));

    // Any exception lands in the catch below, so the counter decrement and stopSelf after it still
    // run.
    try {
      if (-1 == mOperationDbId) { // ожидаем ВСЕ операции
        switch (mActionType) {
          case PaylandService.TAG_TC_MAKE_DEFERRED_OP: // отложенные операции
            processDeferredAll();
            break;

          default:
            // Any action type other than the deferred one commits first, so operations the commit
            // leaves IN_PROCESS are picked up by the status check that follows.
            commitAll();
            checkStatuses();
        }
      } else {
        // ожидаем ОДНУ запись
        // проверим есть ли сеть, если нет - ждем с шагом 30сек
        if(waitConnection(30)) {
          sellOnline(mOperationDbId);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "bg task error: " + e.getMessage());
    }
    BackgroundTaskCounter.getInstance().onStop(mActionType);
    Log.d(TAG, "Stop running task: " + mTaskStartId);
    mOwner.stopSelf(mTaskStartId);
  }

  /**
   * Returns the ids of at most 100 operations in the given state, lowest id first; only the first
   * column is read, and an empty result gives an empty list because the cursor is then already
   * after last.
   */
  private ArrayList<Integer> getOpList(int stateId) {
    SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
    Cursor c = db.query("operations",
            new String[]{"id as _id","op_state","nominal",
                    "commission","field_value"},
            "op_state=" + stateId,
            null, null, null, "id asc", "100"
    );

    try {
      ArrayList<Integer> forUpdate = new ArrayList<>();
      c.moveToFirst();
      while (!c.isAfterLast()) {
        int id = c.getInt(0);
        forUpdate.add(id);
        c.moveToNext();
      }

      return forUpdate;

    } finally {
      c.close();
    }
  }

  /**
   * Обработка отложенных операций
   */
  private void processDeferredAll() {
    ArrayList<Integer> forUpdate = getOpList(PaylineOperationState.WAIT_BACKGROUND.getId());
    if (true != forUpdate.isEmpty()) {
      // Proceeds only while the deferred counter is at most one; a failure on one operation is
      // swallowed so the rest are still tried.
      if (BackgroundTaskCounter.getInstance().getDeferred() <= 1) {
        if (waitConnection(5)) {
          for (int opDbID : forUpdate) {
            try {
              sellOnline(opDbID);
            } catch (Exception e) {
            }
          }
        }
      }
    }
  }

  /**
   * Коммит
   */
  private void commitAll() {
    ArrayList<Integer> forUpdate = getOpList(PaylineOperationState.UNCONFIRMED.getId());
    if (true != forUpdate.isEmpty()) {
      // Gives up on the whole batch if no connection appears within about five and a half minutes
      // (see waitConnection).
      if (waitConnection(5)) {
        for (int opDbID : forUpdate) {
          try {
            sellOnline(opDbID);
          } catch(Exception e) {
          }
        }
      }
    }
  }

  /**
   * Обновление статуса операций
   */
  private void checkStatuses() {
    ArrayList<Integer> forUpdate = getOpList(PaylineOperationState.IN_PROCESS.getId());
    if (true != forUpdate.isEmpty()) {
      Log.d(TAG, "Start waiting for connection to server");
      // Unlike the commit sweep, this waits with the setting 30, a little over half an hour.
      if(waitConnection(30)) {
        for (int opDbID : forUpdate) {
          Log.d(TAG, String.format("Op[%d]: started",opDbID));
          PaylineOperation operation = new PaylineOperation();
          // Operations that fail to load are skipped silently.
          if(operation.loadFromDb(opDbID)) {
            Terminal.getInstance().getOpStatus(operation);
          }
        }
      }
    }
  }

  /**
   * Returns false only when an exception escapes; a refusal from the server still returns true
   * after ERROR is saved on the operation. The check and commit steps run in one call because a
   * successful check leaves the operation UNCONFIRMED with its server transaction id.
   */
  protected boolean sellOnline(long opDbID) {
    boolean result;
    try {
      Terminal terminal = Terminal.getInstance();

      result = true;// by default except error
      Log.d(TAG, String.format("OpBg[%d]: started",(int) opDbID));

      PaylineOperation operation = new PaylineOperation();

      if(operation.loadFromDb(opDbID)) {

        Log.d(TAG, String.format("OpBg[%d]: loaded", (int) opDbID));
        Terminal.ServerAnswer answer;
        PaylineConnection conn = new PaylineConnection(terminal.getServerAddress());

        // create operation
        if (operation.getState().getId() == PaylineOperationState.WAIT_BACKGROUND.getId()) {
          Log.d(TAG, "BgSellOnline create operation");
          JSONObject objCreate = new JSONObject();
          objCreate.put("msg", JSONTags.MESSAGE_PAYMENT_CHECK);
          objCreate.put("version", terminal.getAppVersion());
          objCreate.put("pid", operation.getProductId());
          objCreate.put("nominal", operation.getNominal());
          objCreate.put("comm", operation.getCommission());
          objCreate.put("msisdn", operation.getSimpleFieldValue());
          objCreate.put("act", operation.getSimpleFieldType());
          objCreate.put("comment", operation.getComment());

          JSONObject jObj = null;
          try {
            jObj = conn.sendMsg(objCreate);
            // A reply without an error field defaults to code 923, and an exception while sending
            // maps to code 999 with the timeout string.
            answer = terminal.createAnswer(jObj.optInt("error", 923), jObj.optString("error-text", ""));

          } catch (Exception e) {
            Log.d(TAG, String.format("OpBg[%d]: create online err: %s", (int) opDbID, e.getMessage()));
            answer = terminal.createAnswer(999, mOwner.getString(R.string.err_payline_TO));
          }

          // On refusal the operation is stored as ERROR and the commit step is skipped.
          if (!answer.isSuccess()) {
            operation.setPaylineErrCode(answer.getErrCode());
            operation.setPaylineErrMsg(answer.getErrMessage());
            operation.setState(PaylineOperationState.ERROR);
            operation.updateToDb();
            return true;
          } else {
            // The server's tran-id becomes the RRN that gates the commit below; a missing tran-id
            // throws and ends in the outer catch with false.
            operation.setServerRRN(jObj.getLong("tran-id"));
            operation.setState(PaylineOperationState.UNCONFIRMED);
            operation.updateToDb();
          }
        }

        // commit operation
        if (operation.getState().getId() == PaylineOperationState.UNCONFIRMED.getId() && operation.getServerRRN() > 0) {
          Log.d(TAG, "BgSellOnline commit operation");
          JSONObject objCommit = new JSONObject();
          objCommit.put("msg", JSONTags.MESSAGE_PAYMENT_PROCESS);
          objCommit.put("tran-id", operation.getServerRRN());
          JSONObject jObj = conn.sendMsg(objCommit);

          // The error text falls back from error-text to tn-error and then to an empty string.
          answer = terminal.createAnswer(jObj.optInt("error", 923), jObj.optString("error-text", jObj.optString("tn-error", "")));
          // The server's state-id is stored as is; when it is absent the operation is left
          // IN_PROCESS for a later status check.
          int stateId = jObj.optInt("state-id", PaylineOperationState.IN_PROCESS.getId());
          if (stateId == PaylineOperationState.CONFIRMED.getId()) {
            answer.setErrCode(0);//если подтвержден, то в любом случае, ошибок нет
          }

          operation.setPaylineErrCode(answer.getErrCode());
          operation.setPaylineErrMsg(answer.getErrMessage());
          operation.setState(stateId);
          operation.updateToDb();
        }
      }

    } catch (Exception e) {
      Log.e(TAG, "sellOnline err: " + e.getMessage());
      result = false;
    }
    return result;
  }

  /**
   * Polls testConnection, sleeping 30 seconds between polls, and gives up once the number of
   * sleeps exceeds twice the argument. With 5 it sleeps at most 11 times, about 330 seconds, and
   * returns false after the eleventh sleep without polling again; with 30 the limit is 61 sleeps.
   * An interrupt also returns false.
   */
  protected boolean waitConnection(int retryOnTimeout30) {
    // проверим есть ли сеть, если нет - ждем с шагом 30сек
    Log.d(TAG, "Start waiting for connection to server");
    int counterAttempt = 0;
    while(!Terminal.getInstance().testConnection()) {
      try {
        TimeUnit.SECONDS.sleep(30);
        counterAttempt++;
        if(counterAttempt > (retryOnTimeout30*2)) {
          return false;
        }
      } catch (InterruptedException e) {
        return false;
      }
    }
    return true;
  }
}
