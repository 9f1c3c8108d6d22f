package com.evvador.dstk.utils.concurrent;

import com.evvador.dstk.DSConfig;

import java.io.File;

/** A mutex that uses Java NIO FileLock, allowing inter-process synchronization.
 *  <p><b>Warning</b>: The default behaviour is to create an exclusive lock (writer lock).
 *  <p>In order to create writer or reader lock please refer to the specific constructor.
 *  <p>In order to set a timeout
 *  use the {@link #lock(long)} method; a timeout of 0 means to wait indefinitely.
 * <p> The lock file is "cfg/crllock" inside the directory given by the "CDBName" property
 * of the "CDB" configuration section.
 */

public class DSCDBFileLock extends DSFileLock {

    /**
     * Same as {@link #DSCDBFileLock(long, boolean)} with the default decrement of DSFileLock and an
     * exclusive lock.
    */
    public DSCDBFileLock() {
        this(TIMEOUT_DECREMENT, false);
    }
    
    /**
     * Same as {@link #DSCDBFileLock(long, boolean)} with the default decrement of DSFileLock.
     * @param shared if true the lock generated will be shared
    */
    public DSCDBFileLock(boolean shared) {
        this(TIMEOUT_DECREMENT, shared);
    }

    /** Constructor.
      * @param decrTimeout the interval in milliseconds between lock attempts when
      *      {@link #lock(long)} is called with a timeout.
     * @param shared if true the lock generated will be shared
    */
    public DSCDBFileLock(long decrTimeout, boolean shared) {
    	// super must come first, so it gets a null file and the real path is set right after.
    	super(null, decrTimeout, shared);
        // If the property is null, File(null, "cfg") gives a path relative to the working
        // directory.
        String cfgPath = DSConfig.getInstance().getProperty("CDB", "CDBName");
        File cfgDir = new File(cfgPath, "cfg");
        setLockFile(new File(cfgDir, "crllock"));
    }

}
