package com.evvador.dstk.utils.concurrent;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/** A mutex that uses Java NIO FileLock, allowing inter-process synchronization.
 *  <p><b>Warning</b>: The default behaviour is to create an exclusive lock (writer lock).
 *  <p>In order to create writer or reader lock please refer to the specific constructor.
 *  <p>In order to set a timeout
 *  use the {@link #lock(long)} method; a timeout of 0 means to wait indefinitely.
*/

public class DSFileLock{
    private static DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG", DSFileLock.class);

    //the timeout is decreased from the total timeout at each cycle of instruction wait
    static long TIMEOUT_DECREMENT = 50l; //milliseconds
    /**
     * Sleep between tryLock attempts, and also the amount taken off the remaining timeout per
     * attempt.
     */
    private long decrTimeout = 0l;
    private boolean shared = false;
    /**
     * Static, so all DSFileLock instances in the JVM take turns; a FileLock does not exclude
     * threads of the same JVM, where an overlapping attempt throws OverlappingFileLockException
     * instead.
     */
    private static DSMutex mutex = new DSMutex();
    private File lockFile = null;
    private FileLock lock = null;
    private FileChannel fc = null;

    /** Constructor Create an exclusive lock (writer lock).
      * @param lockFile the file where the lock has to be acquired
    */
    public DSFileLock(File lockFile) {
    	this(lockFile, TIMEOUT_DECREMENT, false);
    }

    /** Constructor.
      * @param lockFile the file where the lock has to be acquired
      * @param shared if true the lock generated will be shared
    */
    public DSFileLock(File lockFile, boolean shared) {
    	this(lockFile, TIMEOUT_DECREMENT, shared);
    }

    /** Constructor.
      * @param lockFile the file where the lock has to be acquired
      * @param decrTimeout the interval in milliseconds between lock attempts when
      *      {@link #lock(long)} is called with a timeout.
      * @param shared if true the lock generated will be shared      
    */
    public DSFileLock(File lockFile, long decrTimeout, boolean shared) {
    	this.lockFile = lockFile;
    	this.decrTimeout = decrTimeout;
    	this.shared = shared;
    }

    /** Same as {@link #lock(long)} with no timeout.
     * @see #lock(long) */
    public void lock()  {
    	lock(0);
    }

    /** Block to acquire the lock (on a file). If the timeout expires before the lock can be acquired
     * a debug trace message is written.
     * <p>
     * For java NIO FileLock see also the static methods of {@link FileLock}.
     * @param timeout the maximum time to block before giving up, in milliseconds, or
     * 0 to wait until a lock has been acquired
     * @throws UncheckedIOException if the lock file can't be opened or locked; release() must
     * still be called
     * @see FileLock
    */
	public void lock(long timeout) {
		if (trc.isCallEnabled())
			trc.call("lock", new Object[]{"timeout", new Long(timeout)});
        try {
    		// The timeout only sets how often the mutex re-checks its state; this call waits
    		// without a deadline until the mutex is free or the thread is interrupted.
    		mutex.lock(timeout);
    		// Mode "rw" creates the lock file if it does not exist; its directory must already
    		// exist.
    		fc = new RandomAccessFile(lockFile, "rw").getChannel();
	        if (timeout == 0) { //no timeout -> FileLock::lock() (blocking)
	        	// Locks bytes 0 to 2147483647 regardless of file size; shared selects a reader or
	        	// writer lock.
	        	this.lock = fc.lock(0, 2147483647L, shared);
	        }
	        else { //timeout -> FileLock::tryLock() (non blocking)
		        // tryLock returns null while another process holds the lock. Each round sleeps
		        // min(decrTimeout, timeout): timeout 120 with decrTimeout 50 gives attempts at
		        // about 0, 50 and 100 ms and sleeps of 50, 50 and 20.
		        while (this.lock == null && timeout > 0) {
		            try {
		            	this.lock = fc.tryLock(0, 2147483647L, shared);
		    	        long sleep_time = Math.min(decrTimeout, timeout);
		    	        Thread.sleep(sleep_time);
		    	        timeout -= sleep_time;
		            }
		            catch (OverlappingFileLockException e) {//thrown if the lock is already held within this JVM
		            	// No sleep and no countdown on this path, so the attempt is repeated at
		            	// once.
		            	if (trc.isDebugEnabled())
		            		trc.debug(e);
		            }

		         }
	        }
        }
        catch (IOException e) {
			// E.g. the lock file's folder is missing: the caller must not go on unguarded.
			if (trc.isErrorEnabled())
				trc.error(e);
			throw new UncheckedIOException(e);
        }
        catch (Exception e) {
			// Other failures and timeout expiry are only traced; callers cannot tell from lock()
			// whether the file lock is held. Once mutex.lock has returned, the mutex stays held
			// even without a file lock, and release() must still be called.
			if (trc.isErrorEnabled())
				trc.error(e);
        } finally {
        	if (trc.isDebugEnabled()) {
		        if( lock != null /* acquired */ ) {
		        	trc.debug("Lock acquired on: " + lockFile);
		        } else {
		        	trc.debug("Lock NOT acquired on: " + lockFile);
		        }
        	}
			if (trc.isCallEnabled())
				trc.ret("lock");
        }
	}
	
	/**
    * Method to release a lock.
    */
    public void release()  {
		if (trc.isCallEnabled())
			trc.call("release");
    	try{
	        // Order: file lock released, then channel closed, then the mutex unlocked in finally,
	        // so another in-JVM waiter starts only after the file is free.
	        if( lock!= null ) {
	        	try{	
	        		if (trc.isDebugEnabled())
	        			trc.debug("Releasing file lock for: " + lockFile);
	        		lock.release();
        		}
	        	catch ( java.io.IOException e){
	    			if (trc.isErrorEnabled())
	    				trc.error(e);
	        	}
				lock = null;
	        } else if (trc.isDebugEnabled())
	        	trc.debug("File lock not acquired: " + lockFile);
	        if (fc != null) {
	        	try{
	        		if (trc.isDebugEnabled())
	        			trc.debug("Closing file channel: " + lockFile);
		        	fc.close();
	        	} catch (IOException e) {
	    			if (trc.isErrorEnabled())
	    				trc.error(e);
				}
				fc = null;
	        } else if (trc.isDebugEnabled())
	        	trc.debug("File channel not present: " + lockFile);
    	} finally {
       		// Runs even when the release steps fail; each release() must pair with one lock()
       		// because the mutex does not track its owner.
       		mutex.unlock();
			if (trc.isCallEnabled())
				trc.ret("release");
    	}
    }

	/**
	 * Must be called before lock(); subclasses use it after their super constructor.
	 */
	protected void setLockFile(File lockFile) {
		this.lockFile = lockFile;	
	}


}
