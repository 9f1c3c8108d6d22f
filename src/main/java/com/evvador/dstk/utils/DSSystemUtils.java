package com.evvador.dstk.utils;

import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.log.DSMessages;

public class DSSystemUtils {

    private static boolean loadedLibrary = false;

    /**
    * Test if the actual user belongs to the specified OS group.
     * <p>
     * <br><b>Return Type</b>
     * <br><b>Name</b>
     * <br><i>userBelongsTo</i>: true if the actual user belongs to the specified user group, false otherwise.
     * <br><b>Tts Codes</b>
     * <br>-532480000
     * <br>1632
     * @param groupName the group name to test
    */
    private static native boolean internalSysUserBelongsTo(String groupName);

    /**
     * Null or empty names are rejected before the native library is loaded.
     */
    public static boolean sysUserBelongsTo(String groupName){
        if ((groupName == null) || (groupName.length()==0))
    	    throw new DSIllegalArgumentException(
                new IllegalArgumentException(DSMessages.format("DSTK0114", "'groupName'")),
                -532480000, 1632);


        // The flag is set only after loadLibrary returns, so a failed load is attempted again on
        // the next call. The native method cannot be called before the library is loaded.
        if (!loadedLibrary) {
            System.loadLibrary("dspam");
            loadedLibrary = true;
        }

        return internalSysUserBelongsTo(groupName);
    }

}
