/*
 * Runs an inactivity countdown on its own thread and calls the listener's onSelfDestruct once the
 * deadline passes without a reset. start() takes a partial wake lock, sets the deadline from the
 * configured countdown, reads the initial charging state through a battery receiver and then
 * launches the thread. The public calls and the thread share isRunning, isSuspended, isCharging
 * and the deadline under mutex, and each state change calls mutex.notify() so the waiting thread
 * wakes and re-evaluates. suspend(), resume() and reset() do nothing until start() has run;
 * cancel() unregisters the receiver and stops.
 */
package com.jalrevik.android.app.common.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * SelfDestructMechanism is a kill switch which notifies its listener once a fixed countdown has passed without being
 * reset, so that an application which is no longer in use does not keep running until the Android OS decides otherwise.
 * The countdown is paused while suspended or while the device is charging.
 *
 * Thread safety:
 * - the countdown runs on its own thread (SelfDestructThread)
 * - start(), stop(), isRunning() and cancel() are synchronized on 'this'
 * - suspend(), resume(), reset() and setCharging() synchronize on 'mutex', which the countdown thread waits on
 */

public final class SelfDestructMechanism
{
	/**
	 * When false, start() never reads the battery state, isCharging stays false and charging never
	 * pauses the countdown.
	 */
	private static final boolean INCLUDE_CHARGING_STATUS = true; // set this to true to stop the app exiting while it is being charged
	
	/**
	 * Lock and condition shared with the countdown thread: it guards the countdown state and
	 * carries the wait/notify between callers and the thread.
	 */
	private Object mutex;
	/**
	 * The thread exits its loop once this no longer refers to it, which is how stop() retires it
	 * and how a later start() keeps an older thread from firing.
	 */
	private Thread runner;
	private Context context;
	private boolean isRunning;
	private boolean isSuspended;
	/**
	 * Read once in the constructor; 0 disables the countdown by setting the deadline to
	 * Long.MAX_VALUE.
	 */
	private int defaultCountdownMillis;
	private boolean isCharging;
	/**
	 * Absolute wall-clock deadline in epoch millis, e.g. a start at 1,000,000 with a countdown of
	 * 1,800,000 gives 2,800,000.
	 */
	private long selfDestructTimeMillis;
	/**
	 * Non-null means acquired; held from start() until stop().
	 */
	private PowerManager.WakeLock powerLock;
	private SelfDestructListener listener;
	private PowerManager powerManager;
	private SimpleDateFormat formatter;
	private PowerConnectionReceiver powerConnectionReceiver;

	public SelfDestructMechanism(Context context)
	{
		this.mutex = new Object();
		this.context = context;
		this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS");
		this.defaultCountdownMillis = ConfigUtils.getSelfDestructCountdownMillis(context, 1800000); // 30 mins default
		this.powerConnectionReceiver = new PowerConnectionReceiver();
		
		Log.i("App-Common", "SelfDestructMechanism.constructor");
	}
	
	public synchronized void start(SelfDestructListener listener) 
	{
		if (this.isRunning)
			Log.d("App-Common", "SelfDestructMechanism.start - already running, do nothing");
		else
		{
			// Initialise the countdown state and start the runner thread
			
			this.listener = listener;
			// A lock is created and acquired only when none is held, so a start() after stop()
			// takes a fresh one and an existing lock is not acquired twice.
			if (this.powerLock == null)
			{
				this.powerLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppSelfDestruct");
				this.powerLock.setReferenceCounted(true);
				this.powerLock.acquire();
			}
			// Started last, after the deadline, charging state and isRunning are set, so the
			// thread's first pass sees them.
			this.runner = new Thread(new SelfDestructThread());
	        this.selfDestructTimeMillis = defaultCountdownMillis == 0? Long.MAX_VALUE : System.currentTimeMillis() + defaultCountdownMillis;
	        if (INCLUDE_CHARGING_STATUS)
	        {
		        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last broadcast
				// at once and gives the current state; later changes arrive through onReceive.
				Intent intent = this.context.registerReceiver(this.powerConnectionReceiver, filter);
		        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		        // Both CHARGING and FULL count as charging and pause the countdown.
		        this.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	        }
	        
	        if (this.isCharging)
	        	Log.i("App-Common", "SelfDestructMechanism.start - (is charging, isCharging: " + this.isCharging + ")");
	        else
	        	Log.i("App-Common", "SelfDestructMechanism.start - starting, initial self destruct time: " + (this.selfDestructTimeMillis == Long.MAX_VALUE? "DISABLED" : formatter.format(new Date(this.selfDestructTimeMillis))) + " (not charging, isCharging: " + this.isCharging + ")");
			this.isRunning = true;
	        this.runner.start();
		}
	}
	
	public synchronized void stop()
	{
		if (this.isRunning == false)
			Log.d("App-Common", "SelfDestructMechanism.stop - not running, do nothing");
		else
		{
			// If running, quit main loop and release values
			
			Log.i("App-Common", "SelfDestructMechanism.stop - stopping...");
			// The thread waits on mutex, so the change is made under it, and notify wakes the
			// thread to see that runner no longer matches and leave its loop.
			synchronized (this.mutex)
			{
				this.isRunning = false;
				this.runner = null;
				this.mutex.notify();
			}
		}
		// The wake lock is released whether or not the countdown was running.
		if (this.powerLock != null)
		{
			this.powerLock.release();
			this.powerLock = null;
		}
	}
	
	public synchronized boolean isRunning()
	{
	    Log.d("App-Common", "SelfDestructMechanism.isRunning");
		return this.isRunning;
	}
	
	/**
	 * The listener is cleared after stop(). unregisterReceiver throws if the receiver is not registered,
	 * for example after a repeated cancel(); that exception is ignored.
	 */
	public synchronized void cancel()
	{
		Log.i("App-Common", "SelfDestructMechanism.cancel");
		if (INCLUDE_CHARGING_STATUS)
			try
			{
				// Unregistered before stop() so no further battery broadcasts reach setCharging.
				this.context.unregisterReceiver(this.powerConnectionReceiver);
			} 
			catch (Exception ex) { /* ignore */ }
		stop();
		this.listener = null;
	}
	
	public void suspend()
	{
		synchronized (this.mutex)
		{
			if (this.isRunning == false)
				Log.d("App-Common", "SelfDestructMechanism.suspend - not running, do nothing");
			else if (this.isSuspended)
				Log.d("App-Common", "SelfDestructMechanism.suspend - already suspended, do nothing");
			else
			{
				Log.i("App-Common", "SelfDestructMechanism.suspend - suspending...");
				// The woken thread sees isSuspended and waits until resume() or stop() notifies
				// it.
				this.isSuspended = true;
				this.mutex.notify();
			}
		}
	}
	
	public void resume()
	{
		synchronized (this.mutex)
		{
			if (this.isRunning == false)
				Log.d("App-Common", "SelfDestructMechanism.resume - not running, do nothing");
			else if (this.isSuspended == false)
				Log.d("App-Common", "SelfDestructMechanism.resume - already resumed, do nothing");
			else
			{
				Log.i("App-Common", "SelfDestructMechanism.resume - resuming...");
				this.isSuspended = false;
				// Runs after isSuspended is cleared because reset() ignores a suspended mechanism;
				// resuming therefore grants a full new countdown. The nested lock on mutex is
				// reentrant.
				reset();
			}
		}
	}
	
	public void reset()
	{
		synchronized (this.mutex)
		{
			if (this.isRunning == false)
				Log.d("App-Common", "SelfDestructMechanism.reset - not running, do nothing");
			else if (this.isSuspended)
				Log.d("App-Common", "SelfDestructMechanism.reset - suspended, do nothing");
			else
			{
				// The deadline restarts from now even while charging, so the value matters once
				// charging ends.
				this.selfDestructTimeMillis = this.defaultCountdownMillis == 0? Long.MAX_VALUE : System.currentTimeMillis() + this.defaultCountdownMillis;
		        
		        if (this.isCharging)
		        	Log.i("App-Common", "SelfDestructMechanism.reset - (is charging, isCharging: " + this.isCharging + ")");
		        else
		        	Log.i("App-Common", "SelfDestructMechanism.reset - new self destruct time: " + (this.selfDestructTimeMillis == Long.MAX_VALUE? "DISABLED" : this.formatter.format(new Date(this.selfDestructTimeMillis))) + ", (not charging, isCharging: " + this.isCharging + ")");
				// Wakes the thread so it recomputes its wait from the new deadline.
				this.mutex.notify();
			}
		}		
	}
	
	private void setCharging(boolean isCharging)
	{
		synchronized (this.mutex)
		{
			if (this.isRunning == false)
				Log.d("App-Common", "SelfDestructMechanism.setCharging - not running, do nothing");
			else
	        {
	        	Log.d("App-Common", "SelfDestructMechanism.setCharging - isCharging: " + isCharging);
	        	if (this.isCharging != isCharging)
	        	{
	        		this.isCharging = isCharging;
	        		// A change either way restarts the deadline, e.g. unplugging at 10:00 with a
	        		// 30-minute countdown allows firing at 10:30 at the earliest; repeated
	        		// broadcasts with an unchanged state do nothing.
	        		reset();
	        	}
	        }
		}
	}
	
	/********************************************************************/
	
	public static interface SelfDestructListener
	{
		public void onSelfDestruct();
	}
	
	/********************************************************************/
	
	private class PowerConnectionReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        // -1 when the extra is absent, which counts as not charging.
	        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	        Log.d("App-Common", "SelfDestructMechanism.PowerConnectionReceiver.onReceive - isCharging: " + isCharging);
	        // setCharging takes mutex itself, so the receiver needs no locking of its own.
	        setCharging(isCharging);
	   }
	}
	
	/********************************************************************/
	// private classes
	
	private class SelfDestructThread implements Runnable 
	{
		@Override
		public void run() 
		{
			// Each pass waits under mutex until notified or until the deadline, then re-checks the
			// state in a second locked block before firing, because a notify can end the wait
			// early.
			while (isRunning)
			{
				long currentTimeMillis = System.currentTimeMillis();
				long waitTimeMillis;
				boolean waitRequired = false;
				synchronized (mutex)
				{
					// A thread replaced by stop() or a later start() leaves without firing.
					if (runner != Thread.currentThread())
						break;
					if (isSuspended)
					{
						// Suspended, so wait until something interesting happens - i.e. we need to resume
						waitTimeMillis = Long.MAX_VALUE;
						waitRequired = true;
					}
					else if (isCharging)
					{
						// Charging so no point in trying to destroy ourself - wait until something interesting happens - i.e. we stop charging
						waitTimeMillis = Long.MAX_VALUE;
						waitRequired = true;
					}
					else 
					{
						// Neither suspended nor charging, so wait until the self destruct time is reached
				        waitTimeMillis = selfDestructTimeMillis - currentTimeMillis;
				        // Already at or past the deadline means no wait and a straight move to the
				        // check below.
				        waitRequired = currentTimeMillis < selfDestructTimeMillis;
					}
					
					if (waitRequired)
					{
						if (waitTimeMillis == Long.MAX_VALUE || selfDestructTimeMillis == Long.MAX_VALUE)
							Log.i("App-Common", "SelfDestructMechanism.SelfDestructThread.run - before wait, suspended / charging / disabled...");
						else
							Log.d("App-Common", "SelfDestructMechanism.SelfDestructThread.run - before wait, waiting (secs): " + (waitTimeMillis / 1000f));
						// wait releases mutex, so suspend(), reset() and the other calls can
						// change the state meanwhile; Long.MAX_VALUE means waiting until notified.
						try { mutex.wait(waitTimeMillis); } catch (InterruptedException ex) { Log.d("App-Common", "SelfDestructMechanism.SelfDestructThread.run - interrupted..."); }
					}
				}
				Log.d("App-Common", "SelfDestructMechanism.SelfDestructThread.run - after wait, isSuspended: " + isSuspended + ", isCharging: " + isCharging + ", isRunning: " + isRunning);
				
				synchronized (mutex)
				{
					currentTimeMillis = System.currentTimeMillis();
					// A suspend, charging change, stop or replacement since the wait skips firing
					// and loops again.
					if (isSuspended || isCharging || isRunning == false || runner != Thread.currentThread())
						Log.d("App-Common", "SelfDestructMechanism.SelfDestructThread.run - after wait status test, currentTimeMillis: " + formatter.format(new Date(currentTimeMillis)) + ", selfDestructTimeMillis: " + formatter.format(new Date(selfDestructTimeMillis)));
					else if (currentTimeMillis >= selfDestructTimeMillis)
					{
						Log.i("App-Common", "SelfDestructMechanism.SelfDestructThread.run - exceeded self destruct time, currentTimeMillis: " + formatter.format(new Date(currentTimeMillis)) + ", selfDestructTimeMillis: " + formatter.format(new Date(selfDestructTimeMillis)));
						Log.w("App-Common", "SelfDestructMechanism.SelfDestructThread.run - exceeded self destruct time, stopping everything...");        
				        // Called while holding mutex on this thread; clearing isRunning then ends
				        // the loop, while the wake lock and receiver remain until stop() or
				        // cancel().
				        listener.onSelfDestruct();
				        isRunning = false;						
					}
					else
						Log.d("App-Common", "SelfDestructMechanism.SelfDestructThread.run - after wait time test, currentTimeMillis: " + formatter.format(new Date(currentTimeMillis)) + ", selfDestructTimeMillis: " + formatter.format(new Date(selfDestructTimeMillis)));
				}
			}
			
			Log.d("App-Common", "SelfDestructMechanism.SelfDestructThread.run - after main loop");
		}
	}
	
}
