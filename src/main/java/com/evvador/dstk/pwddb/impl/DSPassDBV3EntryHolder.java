/*
 * Keeps one owner's password DB entries in a TreeMap keyed by entry key and ordered by resource
 * type, then resource path. putEntry refuses a key that is already present, and get and remove
 * look entries up by key. getCacheSize adds fixed header bytes, the owner name's bytes and each
 * entry's own size, walking the entries with the inner iterator.
 */
package com.evvador.dstk.pwddb.impl;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.pwddb.DSDuplicatePasswordDBEntryException;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public final class DSPassDBV3EntryHolder
{
    static final String _RCSID = "$Id $";

	private String userName;
	private  TreeMap map = null;
	private static DSTrc trc = DSLogFactory.getTrc("F_DSPWD", DSPassDBV3EntryHolder.class);

	protected DSPassDBV3EntryHolder(String userName)
	{
		// Lookup, insert and remove all go through this comparator, so two keys with equal type
		// and path count as the same entry; a null key throws NullPointerException.
		map = new TreeMap ( new Comparator()
								{
									public int compare(Object o1, Object o2)
									{
										if((o1 == null) || (o2 == null))
										{
											throw new NullPointerException (DSMessages.format("DSTK0114", "'DSEntry'")) ;
										}
										else
										{
											DSPassDBV3Entry.DSEntryKey so1 = (DSPassDBV3Entry.DSEntryKey)o1;
											DSPassDBV3Entry.DSEntryKey so2 = (DSPassDBV3Entry.DSEntryKey)o2;
											if (trc.isDebugEnabled())
											{
												trc.debug ("ResourceType obj1 ["+so1.getResourceType()+"] ");
												trc.debug ("ResourceType obj2 ["+so2.getResourceType()+"] ");
												trc.debug ("getResourceType: "+ so1.getResourceType().compareTo(so2.getResourceType()));
												trc.debug ("ResourcePath obj1 ["+so1.getResourcePath()+"] ");
												trc.debug ("ResourcePath obj2 ["+so2.getResourcePath()+"] ");
												trc.debug ("getResourcePath: "+ so1.getResourcePath().compareTo(so2.getResourcePath()));
											}

										// orden: resourceType, luego resourcePath
											int res = so1.getResourceType().compareTo(so2.getResourceType());
											// The path only breaks ties: keys (A, z) and (B, a)
											// sort A first because the types already differ.
											if (res != 0)
												return (res);
											else
												return (so1.getResourcePath().compareTo(so2.getResourcePath()));
										}
									}
								}
						  );

		if(trc.isCallEnabled()) trc.callRet (new Object[]{"userName", userName});

        	this.userName = userName;
    	}

	public DSPassDBV3Entry getEntry(DSPassDBV3Entry.DSEntryKey key)
	{
		return (DSPassDBV3Entry)map.get(key);
	}

	public DSPassDBV3Entry removeEntry(DSPassDBV3Entry.DSEntryKey key)
	{
		return (DSPassDBV3Entry)map.remove(key);
	}

	public void putEntry(DSPassDBV3Entry entry) throws DSDuplicatePasswordDBEntryException
	{
		// The check runs before put, so a duplicate raises the exception and leaves the stored
		// entry unchanged.
		if(getEntry(entry.getKey()) != null)
		{
			if(trc.isErrorEnabled()) trc.error ("Entry has already been found on DB for [" + entry.getResourceType() + "]" + entry.getResourcePath() + " for user=" + (userName == null ? "<current>" : userName));

        		throw new DSDuplicatePasswordDBEntryException(userName, entry.getResourceType(), entry.getResourcePath());
		}

		map.put(entry.getKey(), entry);
	}

	public String getOwner()
	{
		return userName;
	}

	public int getCacheSize()
	{
		Iterator iterator = iterator();
		int size = 0;

		// Twelve fixed bytes in total, plus the name bytes in the platform default charset; owner
		// "bob" with no entries gives 4+3+4+4 = 15.
		size += 4;

		// UserName length
		size += userName.getBytes().length;

		size += 4;

		size += 4;

		while(iterator.hasNext())
		{
			// Each entry reports its own size, so the total grows with the entry count.
			size += ((DSPassDBV3Entry)iterator.next()).getCacheSize();
		}

		return size;
	}

	public int getNumEntries()
	{
		return map.size();
	}
	public Iterator iterator()
	{
		return new EntriesIterator();
	}

	private class EntriesIterator implements Iterator
	{
		private Iterator iterator = null;

		private EntriesIterator()
		{
			// The iterator runs over the map's values view in comparator order.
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
		{
		}
	}
}
