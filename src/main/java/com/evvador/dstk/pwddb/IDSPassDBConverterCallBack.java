/*
 * Supplies details for a database entry, filling and returning the given info.
 */
package com.evvador.dstk.pwddb;

import java.io.IOException;

public interface IDSPassDBConverterCallBack {
    public DSPassDBCallbackInfo getDbEntryInfo (DSPassDBCallbackInfo cbInfo) throws IOException;
}
