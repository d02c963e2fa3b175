/*
 * Background Android service that turns each start command into a BackgroundTask and runs those
 * tasks one at a time on a single worker thread. The intent supplies a task id and a type code.
 * The type code also feeds a shared task counter and, for anything but a status task, a
 * notification hook. Binding is not supported.
 */
package ua.com.vellario.payland;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.com.vellario.payland.model.BackgroundTask;
import ua.com.vellario.payland.model.BackgroundTaskCounter;

public class PaylandService extends Service
{
    protected final String TAG = "PLAND/Bg";
    
    public static final String TAG_EXTRA_ID = "ID";
    public static final String TAG_EXTRA_TYPE_CODE = "TC";
    
    public static final int TAG_TC_MAKE_DEFERRED_OP = 1;
    public static final int TAG_TC_MAKE_COMMIT = 2;
    public static final int TAG_TC_MAKE_STATUS = 3;
    public static final int TAG_TC_UNKNOWN = -1;
    
    protected ExecutorService mES;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// One thread means tasks run strictly in submission order, never in parallel.
		mES = Executors.newFixedThreadPool( 1 );
		Log.d( TAG, "Service onCreate" );
	}
	
	@Override
	public void onDestroy()
	{
		Log.d( TAG, "Service onDestroy" );
		// shutdown lets already queued tasks finish but rejects new ones.
		mES.shutdown();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		Log.d( TAG, "Service onStartCommand(?," + flags + ", " + startId + ")" );
		
		// store task id and start task
		int taskCode = TAG_TC_MAKE_STATUS;
		int taskId = -1;
		if ( null != intent )
		{
			taskId = intent.getIntExtra( TAG_EXTRA_ID, -1 );
			if ( taskId == -1 )
			{
				try
				{
					// An id stored as a long is not returned by getIntExtra, so it is read again
					// as a long and narrowed to int, which drops its high bits.
					taskId = (int)intent.getLongExtra( TAG_EXTRA_ID, -1 );
				}
				catch ( ClassCastException ex )
				{
				}
			}
			
			taskCode = intent.getIntExtra( TAG_EXTRA_TYPE_CODE, TAG_TC_MAKE_STATUS );
		}
		
		BackgroundTask task = new BackgroundTask( this, taskId, taskCode, startId );
		mES.execute( task );
		
		// inc task counter
		BackgroundTaskCounter.getInstance().onStart( taskCode );
		if (taskCode != TAG_TC_MAKE_STATUS)
		{
			showNotification();
		}
		
		return Service.START_STICKY;
	}
	
	protected void showNotification()
	{
	}
}
