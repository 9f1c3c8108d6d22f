/*
 * Console implementation of the converter callback that asks the user for each entry's resource
 * and token type and stores the answers in the given DSPassDBCallbackInfo. A per-instance counter
 * numbers the entries in the prompts.
 */
package com.evvador.dstk.pwddb;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.log.DSMessages;

/**
 * This class implements an on line callback. 
 * 
 */
public class DSPassDBDefaultCallback implements IDSPassDBConverterCallBack{

    /**
     * Incremented once per getDbEntryInfo call; re-prompts for the same entry reuse its number.
     */
    private int numEntries = 0;

    public DSPassDBCallbackInfo getDbEntryInfo (DSPassDBCallbackInfo cbInfo) throws java.io.IOException {
        String toktype = "";
        String resource = "";
        // prompt for resource
        System.out.println(DSMessages.format("DSTK0247", new String[] {(++numEntries)+"", cbInfo.getUsername()},false));
        System.out.flush();
        resource = com.evvador.dstk.tools.ConsoleReader.getString();
        // Empty input repeats the prompt until something is entered.
        while(resource.length() <1) {
            System.out.println(DSMessages.format("DSTK0247", new String[] {numEntries + "", cbInfo.getUsername()},false));
            System.out.flush();
            resource = com.evvador.dstk.tools.ConsoleReader.getString();
        }
        if(resource.length()>0)
            cbInfo.setResource(resource);

        // prompt for token type
        System.out.println(DSMessages.format("DSTK0248", new String[]{DSConfig.getInstance().getProperty("MyToken", "Cryptosystem")},false));
        System.out.flush();
        toktype = com.evvador.dstk.tools.ConsoleReader.getString();
        // Input of one character or less falls back to the configured token type, or
        // "Cryptosystem" when none is configured.
        if(toktype.length() >1)
            cbInfo.setType(toktype);
        else
            cbInfo.setType(DSConfig.getInstance().getProperty("MyToken", "Cryptosystem"));
        return cbInfo;
    }
}
