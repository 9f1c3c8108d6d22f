package com.evvador.dstk.utils.concurrent;

/** Non-reentrant mutex.
 *  <p> Use {@link #lock(long)} to acquire the Mutex and {@link #unlock()} to release it.
 *  A thread that already owns the Mutex blocks if it calls {@link #lock(long)} again.
*/
public class DSMutex { 
    
    /**
     * Per-Mutex lock status
     */
    private boolean locked_ = false; 
    
    public DSMutex(){}
    
    /** Lock (Acquire) the Mutex. Call will block until the lock can be acquired or is 'interrupted'.
    *  @param timeout the interval in milliseconds between checks of the lock status, 0 to wait for a notification
    *  @return true once the lock has been acquired
    *  @exception InterruptedException if the thread was interrupted by another thread using this class
    */
    public synchronized boolean lock(long timeout)
        throws InterruptedException {
        // Thread.interrupted clears the flag, so a pending interrupt is reported once, before any
        // waiting.
        if (Thread.interrupted())
            throw new InterruptedException();
                
        // On interrupt, notify passes the wakeup on to another waiter so it is not lost.
        try {                   
            // Re-checked after every wake; a nonzero timeout only bounds each wait, with no
            // overall deadline.
            while (locked_) {
            	wait(timeout);
            }
            locked_ = true;            
        } catch (InterruptedException ex) { notify();  throw ex; }
        // Always true on normal return.
        return locked_;
    }
    
    /** Unlock a Mutex. 
     * @return true if the mutex was locked previously,false otherwise
     */
    public synchronized boolean unlock() { 
    	// Any thread may unlock, since ownership is not checked; unlocking an unlocked mutex
    	// returns false.
    	boolean previousState =  locked_;
        locked_ = false;                
        notify();
        return previousState;
    }
    
    /**
     * @return the lock status: locked or unlocked
     */
    @Override
    public String toString(){ 
        return locked_ ? "locked" : "unlocked";
    }
}
