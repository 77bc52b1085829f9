package com.startapp.common;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Monitor of Phone state (Idle/Active) 
 */
public final class PhoneStateMonitor {
	
	private static volatile PhoneStateMonitor instance = null;
	
	private volatile PhoneStateListener listener = null;
	
	// Set by stop; the Looper is the monitoring thread's, which stop quits
	private volatile boolean stopped = false;
	private volatile Looper looper = null;
    
    /** Status of Phone listener, "e106" - Idle, "e107" - Active */
	volatile String status = "e106"; 

    /**
     * Stops monitoring callee's phone state
     * @param 	context - application's context
     */
    public final void stop(Context context) {
    	
    	// LISTEN_NONE unregisters the same listener object that start2 registered.
    	this.stopped = true;
    	this.listen(context, PhoneStateListener.LISTEN_NONE);
    }
    
    /**
     * Registers the listener for the given events; once stopped, unregisters it and quits the Looper
     */
    private synchronized void listen(Context context, int flag) {
    	if (this.stopped) {
    		flag = PhoneStateListener.LISTEN_NONE;
    		if (this.looper != null) this.looper.quit();
    	}
    	// stop may come before the thread has created the listener; the thread's own call then unregisters
    	if (this.listener == null) return;
		TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	
		telephonyMgr.listen(this.listener, flag);
    }

    /**
     * Starts a thread for monitoring callee's phone state. 
     * Sets this.status to "e107" if call is started or listening fails
     * Sets this.status to "e106" if call is stopped
     * @param context
     */
    public static synchronized void start2(final Context context) {
    	
    	// Synchronized check, so only the first call creates the instance and its thread; later
    	// calls return at once.
    	if (instance == null) {
    		
    		instance = new PhoneStateMonitor();
    	} else {
    		return;
    	}
    	
        Thread phoneStateThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
		    	// The listener is created on this thread, so this thread needs a Looper for its
		    	// call-state callbacks to be delivered.
		    	Looper.prepare();
		    	PhoneStateMonitor.getInstance().looper = Looper.myLooper();
				                               
				try {	    	
			    	PhoneStateMonitor psm = PhoneStateMonitor.getInstance();
			    	//starting listen to phone state to know when call received and terminated
			    	psm.listener = new PhoneStateListener(){

		    		@Override
		    		public void onCallStateChanged(int state, String incomingNumber)
		    		{
		    	    	// Only off-hook and idle change status; any other state, such as ringing,
		    	    	// leaves it as it was.
		    	    	PhoneStateMonitor psm = PhoneStateMonitor.getInstance();
			    		//if user answered the call e107 will be sent
		    			if (state == TelephonyManager.CALL_STATE_OFFHOOK){
		    				psm.status = "e107";
		    			}
		    			else if (state == TelephonyManager.CALL_STATE_IDLE){
		    				psm.status = "e106";
		    			}
		    			super.onCallStateChanged(state, incomingNumber);
		    		}

			    	};

			    	psm.listen(context, PhoneStateListener.LISTEN_CALL_STATE);
		    	
			    } catch (Throwable th) {
			    	// Any failure while building or registering the listener sets status to
			    	// "e107".
				    PhoneStateMonitor.getInstance().status = "e107";
			    }
			    
			    // Blocks while dispatching listener callbacks, until stop quits this Looper.
			    Looper.loop();
			}
		});
        
        phoneStateThread.start();
	}
    
    /**
     * Get instance of PhoneStateMonitor
     * @return instance of PhoneStateMonitor
     */
    public static PhoneStateMonitor getInstance() {
    	
    	// Null until start2 is first called.
    	return instance;
    }
    
    
    /**
     * Get status of Phone listener, "e106" - Idle, "e107" - Active
     * @return status of Phone listener, "e106" - Idle, "e107" - Active
     */
    public final String getStatus() {
    	
    	return this.status;
    }

}
