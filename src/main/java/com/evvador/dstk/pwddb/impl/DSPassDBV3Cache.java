/*
 * Keeps each user's password-database entries in memory, one DSPassDBV3EntryHolder per username,
 * in a TreeMap sorted by username. getUserEntries validates the name, looks it up and, when asked,
 * creates and registers an empty holder; removeUserEntries drops it. iterator walks the holders in
 * username order, and getCacheSize adds a 12-byte header to the size each holder reports.
 */
package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public final class DSPassDBV3Cache
{
    static final String _RCSID = "$Id $";

	/**
	 * Maps username to holder; keys are Strings compared by the comparator below, so ordering is
	 * case-sensitive String order.
	 */
	private TreeMap map = null;
	private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD", DSPassDBV3Cache.class);

	protected DSPassDBV3Cache()
	{
		map = new TreeMap (
							// las llaves del holder son usernames
							new Comparator()
								{
									public int compare(Object o1, Object o2)
									{
										// A null key throws a NullPointerException with a
										// formatted message, so neither get nor put accepts a null
										// username.
										if((o1 == null) || (o2 == null))
										{
											throw new NullPointerException (DSMessages.format("DSTK0114", "'DSPassDBV3EntryHolder'")) ;
										}
										else
										{
											if(trc.isDebugEnabled())
											{
												trc.debug("o1 ["+o1+"] o2 ["+o2+"]");
											}
											// Every key is cast to String, so a key of any other
											// type throws ClassCastException.
											return (((String)o1).compareTo((String)o2));
										}
									}
								}
						  );

        if(trc.isCallEnabled()) trc.callRet (new Object[]{});
	}

	public DSPassDBV3EntryHolder getUserEntries(String userName, boolean createNew)
	{
		DSPassDBV3EntryHolder userEntries = null;

		if(trc.isCallEnabled()) trc.call ("getUserEntries", new Object[]{"userName", userName, "createNew", new Boolean(createNew)});

		try
		{
			// Null or empty names are rejected before any lookup; the finally block still traces
			// the return, with a null holder.
			if(userName == null || userName.length() == 0)
			{
				if(trc.isErrorEnabled()) trc.error ("Illegal argument: username cannot be null or empty");
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0114", "'userName'")), 0xE0430000, 0x660);
			}

			// The limit counts characters, so a 63-character name passes and a 64-character one
			// fails.
			if(userName.length() > DSPassDBV3Restriction.MAX_USERNAME_LENGTH)
			{
				if(trc.isErrorEnabled()) trc.error ("Illegal Argument: userName max length is " +  DSPassDBV3Restriction.MAX_USERNAME_LENGTH + ", but provided userName is " + userName.length() + " byte length.");

				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0107", new Object[] { "'userName'", new Integer(DSPassDBV3Restriction.MAX_USERNAME_LENGTH)})), 0xE0430000, 0x660);
			}

			userEntries = (DSPassDBV3EntryHolder)map.get(userName);

			// Returns null when the user is unknown and createNew is false; otherwise the new
			// empty holder is registered, so later calls return that same instance.
			if(userEntries == null && createNew)
			{
				userEntries = new DSPassDBV3EntryHolder(userName);
				map.put(userName, userEntries);
			}

			return userEntries;
		}
		finally
		{
			if(trc.isCallEnabled()) trc.ret ("getUserEntries", userEntries);
		}
	}

	public DSPassDBV3EntryHolder removeUserEntries(String userName)
	{
		if(trc.isCallEnabled()) trc.call ("removeUserEntries", new Object[]{"userName", userName});

		try
		{
			if(userName == null || userName.length() == 0)
			{
				if(trc.isErrorEnabled()) trc.error ("Illegal argument: username cannot be null or empty");
				throw new DSIllegalArgumentException(new IllegalArgumentException(DSMessages.format("DSTK0114", "'userName'")), 0xE0430000, 0x660);
			}

			// Only emptiness is checked here; a name that was never stored, of any length, simply
			// returns null.
			return (DSPassDBV3EntryHolder)map.remove(userName);
		}
		finally
		{
			if(trc.isCallEnabled()) trc.ret ("removeUserEntries");
		}
	}

	public int getNumUsers()
	{
		return map.size();
	}

	/**
	 * Example: one holder for user 'bob' with no entries reports 15, so the total is 12 + 15 = 27.
	 */
	public int getCacheSize()
	{
		Iterator iterator = iterator();
		int size = 0;

		// three fixed 4-byte fields
		size += 4;

		size += 4;

		size += 4;

		while(iterator.hasNext())
		{
			size += ((DSPassDBV3EntryHolder)iterator.next()).getCacheSize();
		}

		return size;
	}

	public void clear()
	{
		map.clear();
	}

	public Iterator iterator()
	{
		return new UsersIterator();
	}

	/**
	 * Yields holders in username order by delegating to the map's value iterator.
	 */
	private class UsersIterator implements Iterator
	{
		private Iterator iterator = null;

		private UsersIterator()
		{
			iterator = map.values().iterator();
		}

		public boolean hasNext()
		{
			return iterator.hasNext();
		}
		public Object next()
		{
			return iterator.next();
		}
		public void remove()
		{}
	}
}
