package com.evvador.dstk.token;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class DSIniFileSync extends DSIniFile {

	///////////////////////////////////
	// Static attributes
	
	// File identity string
	final static String _RCSID = "$Id $";

	// Trace
	private static DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG",
			DSIniFileSync.class);

	///////////////////////////////////
	// Lock timeout (milliseconds)
	private static final int WAIT_INTERVALL = 100;
	private static final int READ_TIMEOUT = 5000;
	private static final int WRITE_TIMEOUT = 5000;
	private static final long MIN_TIME_DIFF = 100;

	///////////////////////////////////
	// Private attributes

	// Timestamp for last in-memory reload
	private long lastReload = -1;

	private File iniLockFileW = null;
	private File iniLockFileR = null;

	///////////////////////////////////
	// Public methods

	// Constructors
	public DSIniFileSync(String file) {
		this(new File(file));
	}

	public DSIniFileSync(File file) {
		super(file);
		iniLockFileR = new File(file.getPath() + "r.lock");
		iniLockFileW = new File(file.getPath() + "w.lock");
	}

	// Check and get write permission for configuration file
	private void writePermission() throws DSIOException {
		// Trace
		if (trc.isCallEnabled())
			trc.call("writePermission");
		try {
			int time = 0;
			boolean wCreated = false;
			int timeTryOperation = 50;
			try {
				if (trc.isDebugEnabled()) {
					trc.debug("Try to get write permission, using "
							+ iniLockFileW.getAbsolutePath() + " file...");
				}
				while (time < timeTryOperation && !iniLockFileW.createNewFile()) {
					//file exists, try again
					try {
						time++;
						this.wait(WAIT_INTERVALL);
					} catch (InterruptedException ie) {
						// Do nothing, the loop just re-do the request
					}
				}

				if (time >= timeTryOperation && trc.isErrorEnabled()) {
					trc.error("Unable to get write permission: timeout is over (5 seconds)!");
				}

				if (time < timeTryOperation && iniLockFileW.exists()) {
					//get write permission, in order to be able to write			
					time = 0;
					wCreated = true;

					if (trc.isDebugEnabled()) {
						trc.debug("Write permission: ok!");
						trc.debug("Try to get read permission, using "
								+ iniLockFileR.getAbsolutePath() + " file...");
					}
					
					// check if ReadLockFile is present; if its so, wait
					// to avoid conflicts
					while (time < timeTryOperation && iniLockFileR.exists()) {

						try {
							time++;
							this.wait(WAIT_INTERVALL);
						} catch (InterruptedException ie) {
							// Do nothing, the loop just re-do the request
						}
					}
					
					if (time >= timeTryOperation && trc.isErrorEnabled()) {
						trc.error("Unable to get read permission: timeout is over (5 seconds)!");
					}
				} else {
					if (trc.isDebugEnabled()) {
						trc.debug("File " + this.getIniFile().getName() + "is locked by more 10 seconds");
					}
				}
			} catch (IOException ioe) {
				if (trc.isErrorEnabled()) {
					trc.error("I/O error creating write lock file: " + ioe.getMessage());
				}
				// Return I/O error
				throw new DSIOException(ioe, -532676608, 1680,
 					DSMessages.format("DSTK0165", this.getIniFile().getName()));
				
			}

			// Check timeout on operation
			if (time >= timeTryOperation) {
				if (wCreated) iniLockFileW.delete();
				throw new DSIOException(new IOException(DSMessages.format(
						"DSTK0165", this.getIniFile().getAbsolutePath())),
						-532676608, 1680);
			}
		} // end of try
		finally {
			// Trace
			if (trc.isCallEnabled())
				trc.ret("writePermission");
		} // end finally
	}

	// Check and get read permission for configuration file
	@SuppressWarnings("unused")
	private void _readPermission() throws DSIOException {
		// Trace
		if (trc.isCallEnabled())
			trc.call("readPermission");
		try {
			int time = 0;
			boolean rCreated = false;
			int timeTryOperation = 50;

			// check if WriteLockFile is present; if its so, wait
			// to avoid conflicts
			while (time < timeTryOperation && iniLockFileW.exists()) {
				// check read timeout (5 seconds)
				try {
					time++;
					this.wait(WAIT_INTERVALL);
				} catch (InterruptedException ie) {
					// Do nothing, the loop just re-do the request
				}
			}

			if (time < timeTryOperation && !iniLockFileW.exists()) {
				//get read permission, in order to be able to read
				if (trc.isDebugEnabled()) {
					trc.debug("File does not have write lock.");
					trc.debug("Try to get read permission, using "
							+ iniLockFileR.getAbsolutePath() + " file...");
				}
				try {
					if (iniLockFileR.createNewFile()) {
						rCreated = true;
					}
				} catch (IOException ioe) {
					if (trc.isErrorEnabled()) {
						trc.error("I/O error creating read lock file: "
								+ ioe.getMessage());
					}
					// Return I/O error
					throw new DSIOException(ioe, -532676608, 1680);
				}
			} else {
				if (trc.isErrorEnabled()) {
					// Trace
					trc.error("Unable to get read permission: file has write lock, timeout is over (5 seconds)!");
				}
			}

			// Check timeout on operation
			if (time >= timeTryOperation) {
				if (rCreated) iniLockFileR.delete();
				throw new DSIOException(new IOException(DSMessages.format(
						"DSTK0166", this.getIniFile().getAbsolutePath())),
						-532676608, 1680);
			}
		} // end of try
		finally {
			// Trace
			if (trc.isCallEnabled())
				trc.ret("readPermission");
		} // end finally
	}

    /**
     * Loads configuration store into memory
     * @throws IOException 
     */
	public synchronized void load() throws IOException
	{
		if (checkReload() )
		{
			super.load();
			lastReload = getIniFile().lastModified();
		}
	}

	private boolean checkReload()
	{
		return lastReload < getIniFile().lastModified() + MIN_TIME_DIFF;
	}
	/**
     * Saves configuration store
     * @throws IOException 
     */
	public synchronized void save() throws IOException
	{
		super.save();
		lastReload = getIniFile().lastModified();
	}

	/**
	 * Sets an attribute
	 * @param section  Key section in configuration file
	 * @param key  Key name
	 * @param value  Key value
	 * @throws DSIOException 
	 */
	public synchronized void setProperty(String section, String key, String value) throws DSIOException {
		// Trace
		if (trc.isCallEnabled())
			trc.call("addAttribute", new Object[] { "section", section, "key", key });

		// Check parameters
		if (section == null || key == null || value == null)
		{
			// Return I/O error
			throw new DSIOException(new IOException(DSMessages.getString("DSTK0173")), -532676608, 1680);			
		}

		boolean writeLockFileCreate = false; 
		try {
			// Check write permission
			writePermission();
			writeLockFileCreate = true;
			if (getIniFile().exists())
				load();
			super.setProperty(section.toUpperCase(), key, value);
			save();
		}
		catch (DSIOException dsioe)
		{
			throw new DSIOException(dsioe, -532676608, 1680);			
		}
		catch (IOException ioe)
		{
			throw new DSIOException(ioe, -531628032, 1680);
		}
		finally {
			// Trace
			if (trc.isCallEnabled())
				trc.ret("addAttribute");
			// Delete write lock file
			if (writeLockFileCreate && iniLockFileW != null && iniLockFileW.exists()) {
				iniLockFileW.delete();
			}
		}
	}

	/**
	 * Gets an attribute
	 * @param section  Key section in configuration file
	 * @param key  Key name
	 * @throws DSIOException 
	 */
	public synchronized String getProperty(String section, String key) throws DSIOException {
		// Trace
		if (trc.isCallEnabled())
			trc.call("getAttribute", new Object[] { "section", section, "key", key });
		// Check parameters
		if (section == null || key == null) {
			// Return I/O error
			throw new DSIOException(new IOException(DSMessages.getString("DSTK0173")), -532676608, 1680);
		}

		String result  = null;
		boolean readLockFileCreate = false;
		
		try {
			// Check write permission
			writePermission();
			readLockFileCreate = true;

			// get attribute value from the ini file
			load();
			result = super.getProperty(section, key);
			return (result);
		} catch (DSIOException dsioe) {
			throw new DSIOException(dsioe, -532676608, 1680);
		} catch (IOException ioe) {
			throw new DSIOException(ioe, -532676608, 1680);
		}
		
		finally {
			// Trace
			if (trc.isCallEnabled())
				trc.ret("getAttribute");
			// Delete write lock file
			if (readLockFileCreate && iniLockFileW != null && iniLockFileW.exists()) {
				iniLockFileW.delete();
			}
		}		
	}

	/**
	 * Removes an attribute
	 * @param section  Key section in configuration file
	 * @param key  Key name
	 * @throws DSIOException 
	 */
	public synchronized void delProperty(String section, String key) throws DSIOException {
		// Trace
		if (trc.isCallEnabled())
			trc.call("removeAttribute", new Object[] { "section", section, "key", key });

		// Check parameters
		if (section == null || key == null) {
			// Return I/O error
			throw new DSIOException(new IOException(DSMessages.getString("DSTK0173")), -532676608, 1680);
		}

		boolean writeLockFileCreate = false; 
		try {
			// Check write permission
			writePermission();

			writeLockFileCreate = true;

			load();
			super.delProperty(section, key);
			save();
		}
		catch (DSIOException dsioe)
		{
			throw new DSIOException(dsioe, -532676608, 1680);			
		}
		catch (IOException ioe)
		{
			throw new DSIOException(ioe, -531628032, 1680);
		}
		finally {
			// Trace
			if (trc.isCallEnabled())
				trc.ret("removeAttribute");
			// Delete write lock file
			if (writeLockFileCreate && iniLockFileW != null && iniLockFileW.exists()) {
				iniLockFileW.delete();
			}
		}
	}

	/**
	 * Gets list of sections from DST configuration file
	 * @throws DSIOException 
	 */
	public synchronized HashMap getSections() throws DSIOException {
		// Trace
		if (trc.isCallEnabled())
			trc.call("list");
		boolean readLockFileCreate = false; 
		try {
			// Check write permission
			writePermission();

			readLockFileCreate = true;
			load();
			return super.getSections();
		} catch (DSIOException dsioe) {
			throw new DSIOException(dsioe, -532676608, 1680);
		} catch (IOException ioe) {
			throw new DSIOException(ioe, -532676608, 1680);
		}
		finally {
			// Trace
			if (trc.isCallEnabled())
				trc.ret("list");
			// Delete write lock file
			if (readLockFileCreate && iniLockFileW != null && iniLockFileW.exists()) {
				iniLockFileW.delete();
			}
		}
	}

	/**
	 * Gets map of attributes
	 * @param section  Key section in configuration file
	 * @throws DSIOException 
	 */
	public synchronized HashMap getProperties(String section) throws DSIOException {
		// Trace
		if (trc.isCallEnabled())
			trc.call("getProperties", new Object[] { "section", section });

		// Check parameters
		if (section == null)
		{
			// Return I/O error
			throw new DSIOException(new IOException(DSMessages.getString("DSTK0173")), -532676608, 1680);						
		}

		HashMap result = null;
		boolean readLockFileCreate = false;
		
		try {
			// Check write permission
			writePermission();
			readLockFileCreate = true;
			load();
			result = super.getProperties(section);
			return (result);
		} catch (DSIOException dsioe) {
			throw new DSIOException(dsioe, -532676608, 1680);
		} catch (IOException ioe) {
			throw new DSIOException(ioe, -532676608, 1680);
		}
		
		finally {
			// Trace
			if (trc.isCallEnabled())
				trc.ret("getAttribute");
			// Delete write lock file
			if (readLockFileCreate && iniLockFileW != null && iniLockFileW.exists()) {
				iniLockFileW.delete();
			}
		}		
	}	
	
} // DSIniFileSync
