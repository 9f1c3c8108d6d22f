/*
 * Keeps version 1 password entries in memory, keyed by user name in a TreeMap. putEntry only adds
 * a name not yet present and updateEntry only replaces one already present. Both report the other
 * case by logging and throwing, leaving the map unchanged.
 */
package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSDuplicatePasswordDBEntryException;
import com.evvador.dstk.pwddb.DSPasswordDBEntryNotFound;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * In-memory copy of a version 1 password database: one entry per user name.
 */
public final class DSPassDBV1Cache
{
    static final String _RCSID = "$Id $";

	// the keys are user names
	private TreeMap map = new TreeMap();
	private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD", DSPassDBV1Cache.class);

	/**
	 * The class is final, so only code in this package can create a cache.
	 */
	protected DSPassDBV1Cache()
	{
		if(trc.isCallEnabled()) trc.callRet (new Object[]{});
	}

	public void putEntry(DSPassDBV1Entry entry) throws DSDuplicatePasswordDBEntryException
	{
		if(getEntry(entry.getUserName()) != null)
		{
			if(trc.isErrorEnabled()) trc.error ("Entry has already been found on DB for user=" + entry.getUserName());

			throw new DSDuplicatePasswordDBEntryException(entry.getUserName(), null, null);
		}

		// The name was checked absent just above, so this put never replaces an entry.
		map.put(entry.getUserName(), entry);
	}

	public DSPassDBV1Entry getEntry(String userName)
	{
		// Returns null when no entry has this user name.
		return (DSPassDBV1Entry)map.get(userName);
	}

	public void updateEntry(DSPassDBV1Entry entry) throws DSPasswordDBEntryNotFound
	{
		if(getEntry(entry.getUserName()) == null)
		{
			if(trc.isErrorEnabled()) trc.error ("Entry has not been found on DB for user=" + entry.getUserName());

			throw new DSPasswordDBEntryNotFound(entry.getUserName(), null, null);
		}

		map.put(entry.getUserName(), entry);
	}

	public void clear()
	{
		// Drops every entry; later putEntry calls can add the same names again.
		map.clear();
	}

	/**
	 * Iterates over the DSPassDBV1Entry objects in user name order.
	 */
	public Iterator iterator()
	{
		return map.values().iterator();
	}
}
