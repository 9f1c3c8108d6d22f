/*
 * Converts a version 1 password database into a version 3 one. convert opens both files and walks
 * the version 1 cache. For each user it asks a default callback for the resource and resource
 * type, then adds a version 3 profile holding the user name, those two values and the decrypted
 * password.
 */
package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSDuplicatePasswordDBEntryException;
import com.evvador.dstk.pwddb.DSPassDBCallbackInfo;
import com.evvador.dstk.pwddb.DSPassDBDefaultCallback;
import com.evvador.dstk.pwddb.DSPasswordDBException;
import com.evvador.dstk.pwddb.DSPasswordDBFormatException;
import com.evvador.dstk.pwddb.DSPasswordDBSecurityException;
import com.evvador.dstk.pwddb.DSPasswordDatabaseFile;

import java.io.IOException;
import java.util.Iterator;

/**
 * Copies every entry of a version 1 password database file into a version 3 file. Version 1
 * entries have a user name only, so the resource and resource type of each new entry are asked
 * for through DSPassDBDefaultCallback.
 */
public class DSPassDBConverter
{
    static final String _RCSID = "$Id $";

	private String v1File;
	private String v3File;

	private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD", DSPassDBConverter.class);

	public DSPassDBConverter(String v1File, String v3File)
	{
		this.v1File = v1File;
		this.v3File = v3File;
	}

	public void convert() throws IOException, DSIllegalArgumentException, DSDuplicatePasswordDBEntryException, DSPasswordDBException, DSPasswordDBFormatException, DSPasswordDBSecurityException
	{
		if(trc.isCallEnabled()) trc.call ("convert", new Object[] { "v1File", v1File, "v3File", v3File });

		try
		{
			DSPassDBV1Impl v1db = new DSPassDBV1Impl(new DSPasswordDatabaseFile(v1File));
			DSPassDBV3Impl v3db = new DSPassDBV3Impl(new DSPasswordDatabaseFile(v3File));
			DSPassDBDefaultCallback callback = new DSPassDBDefaultCallback();

			// Entries come in user name order, because the cache keeps them in a TreeMap keyed by
			// name.
			Iterator iterator = v1db.getCache().iterator();
			while(iterator.hasNext())
			{
				DSPassDBV1Entry entry = (DSPassDBV1Entry)iterator.next();
				DSPassDBCallbackInfo info = callback.getDbEntryInfo(new DSPassDBCallbackInfo(entry.getUserName()));

				// getPassword decrypts the stored password, so the new profile gets the plaintext;
				// an exception here, such as a duplicate entry, ends the loop and skips the
				// remaining users.
				v3db.addProfile(entry.getUserName(), info.getType(), info.getResource(), entry.getPassword());
			}
		}
		finally
		{
			// Runs in finally so the return is traced even when the conversion throws.
			if(trc.isCallEnabled()) trc.ret ("convert");
		}
	}
}
