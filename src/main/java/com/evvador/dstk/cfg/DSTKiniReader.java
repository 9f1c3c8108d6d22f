package com.evvador.dstk.cfg;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.utils.DSReadEnv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * This class reads the configuration from an ini file (by default dstk.ini).
 * 
 * When only a file name is given, the file is looked up with the following
 * lookup sequence:
 * <ol>
 * <li>The fileName argument, resolved against the current directory
 * <li>The $(configEnvVar)/cfg directory
 * <li>The configuration folder read from SpDir.CfgPath in $(SPAZIO)/spazio.ini,
 * or $(SPAZIO)/cfg if not set
 * <li>The folder given by the 0x0005 variable (Windows) or the $(HOME)/.dstk/
 * folder (UNIX)
 * <li>The %0x0023%/Evvador/dstk/cfg folder (Windows) or the /etc folder (UNIX)
 * </ol>
 */
public class DSTKiniReader
{

	/**
	 * Default environment variable pointing to the configuration root folder.
	 */
	private static final String DSTK_VAR = "DSTK_VAR";

	// Environment variable to be read to locate the spazio.ini file
	// required if dstk.ini is not found anywhere else
	private static final String ENV_SPAZIO = "SPAZIO";

	// spazio.ini literal
	private static final String SPAZIO_INI = "spazio.ini";

	// section and attribute names inside the spazio.ini file
	private static final String SP_CFG_SECTION = "SpDir";

	private static final String SP_CFG_NAME = "CfgPath";

	/**
	 * RCS ID
	 */
	static final String _RCSID = "$Id $";

	/**
	 * private ini file name
	 */
	private static final String DEFAULT_INI_NAME = "dstk.ini";

	/**
	 * This constant represent the number of possible locations to be tried to
	 * find the default configuration file. <br>
	 * Currently:<br>
	 * - file name given as argument<br>
	 * - configuration environment variable (DSTK_VAR by default)<br>
	 * - Environment variable SPAZIO - spazio.ini file configuration<br>
	 * - 'My Document' folder (Windows) or %HOME%/.dstk/ folder (UNIX)<br>
	 * - %0x0023%/Evvador/dstk/cfg folder (Windows) or /etc folder (UNIX)<br>
	 */
	private static final int NUM_POSSIBLE_INI_LOCATION = 5;

	/**
	 * It keeps track of all the locations where the configuration file may be
	 * found (at the right position)<br>
	 * With this array the class is able to tell if the configuration file
	 * appears later in one of these locations. The array is populated while
	 * looking up the configuration file, one entry per location in the order
	 * described for NUM_POSSIBLE_INI_LOCATION.
	 */
	private File[] possibleINILocations = new File[NUM_POSSIBLE_INI_LOCATION];

	/**
	 * A reference to the last key-values the constructor read.
	 * */
	HashMap values = new LinkedHashMap();

	/**
	 * An iterator to let the user walk through the keys.
	 */
	Iterator keys = null;

	/**
	 * The ini file.
	 */
	File iniFile = null;

	/**
	 * The last modification time stamp for the ini file. It is used to check
	 * whether to reload or not the keys from the ini file.
	 */
	private long lastUpdate = -1;

	/**
	 * The time instant when the last check for changes has been performed.
	 */
	private long lastMillis = -1;

	/**
	 * An object for thread synchronization.
	 */
	private Object modifiedCheckLock = new Object();

	/**
	 * This flag allow to disable tracing.
	 */
	private boolean traceEnabled = true;

	/**
	 * Our trace and debug utility.
	 */
	private static DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG", DSTKiniReader.class);

	/**
	 * Create an ini reader to read the ini file specified as argument.
	 * 
	 * This method cannot throw any exception, it fails and log the error
	 * message, if it hasn't been possible to load the desired configuration
	 * file.
	 * 
	 * @param fileName If a complete path is specified then this is the
	 *            configuration file, otherwise the name is looked up into the
	 *            search locations; if null, dstk.ini is looked up.
	 */
	public DSTKiniReader(String fileName)
	{
		this(fileName, DSTK_VAR);
	}

	/**
	 * Create an ini reader to read the ini file specified as argument.
	 * 
	 * This method cannot throw any exception, it fails and log the error
	 * message, if it hasn't been possible to load the desired configuration
	 * file.
	 * 
	 * @param fileName If a complete path is specified then this is the
	 *            configuration file, otherwise the name is looked up into the
	 *            search locations; if null, dstk.ini is looked up.
	 * @param traceEnabled if false, tracing within this class is disabled.
	 */
	public DSTKiniReader(String fileName, boolean traceEnabled)
	{
		this(fileName, DSTK_VAR, traceEnabled);
	}

	/**
	 * Create an ini reader to read the ini file specified as argument.
	 * 
	 * This method cannot throw any exception, it fails and log the error
	 * message, if it hasn't been possible to load the desired configuration
	 * file.
	 * 
	 * @param fileName If a complete path is specified then this is the
	 *            configuration file, otherwise the name is looked up into the
	 *            search locations; if null, dstk.ini is looked up.
	 * @param configEnvVar The configuration environment variable to compose the
	 *            resource path.
	 */
	public DSTKiniReader(String fileName, String configEnvVar)
	{
		this(fileName, configEnvVar, true);
	}

	/**
	 * This constructor allows to rename the configuration resource following
	 * the product where it is used.
	 * 
	 * @param fileName If a complete path is specified then this is the
	 *            configuration file, otherwise the name is looked up into the
	 *            search locations; if null, dstk.ini is looked up.
	 * @param configEnvVar The configuration environment variable. if null use default.
	 * @param traceEnabled if false, tracing within this class is disabled.
	 */
	public DSTKiniReader(String fileName, String configEnvVar, boolean traceEnabled)
	{
		// Trace the call
		if (trc.isCallEnabled() && traceEnabled)
		{
			trc.call(new Object[]
			{ "fileName", fileName, "configEnvVar", configEnvVar });
		}
		// Must be set before the lookup and load below, because both read it.
		this.traceEnabled = traceEnabled;
		if (fileName != null)
		{
			if (null == configEnvVar)
			{
				configEnvVar = DSTK_VAR;
			}
			File tempF = new File(fileName);
			// True only when fileName has no directory part, e.g. "dstk.ini". Only then is the
			// name searched in the lookup locations. A name like "cfg/dstk.ini" or an absolute
			// path is used exactly as given, with no existence check, and possibleINILocations
			// stays all null.
			if (fileName.equals(tempF.getName()))
			{
				String path = getConfigurationFileName(fileName, configEnvVar);
				if (null != path)
				{
					// Only the first match in priority order is used, even if the same name exists
					// in lower-priority locations too.
					this.iniFile = new File(path);
				}
				else
				{
					if (trc.isWarnEnabled() && traceEnabled)
					{
						trc.warn(fileName + " file was not found, " + "using only defaults values.");
					}
				}
			}
			else
			{
				this.iniFile = new File(fileName);
			}
			// Called even when the lookup failed. In that case load() finds iniFile null, reads
			// nothing, and leaves lastUpdate at -1.
			load();
		}
		else
		{
			// Try to load the default ini file searching it into the
			// lookup locations.
			// Retrieves the absolute path and the filename of the dstk.ini
			// configuration file
			String path = getConfigurationFileName(DEFAULT_INI_NAME, configEnvVar);

			if (null != path)
			{
				this.iniFile = new File(path);
				load();
			}
			else
			{
				if (trc.isWarnEnabled())
				{
					trc.warn(DEFAULT_INI_NAME + " file was not found, using only defaults values.");
				}
			}
		}
		if (trc.isCallEnabled() && traceEnabled)
		{
			trc.ret(this);
		}
	}

	/**
	 * This method returns the name of the file read by this instance.
	 * 
	 * @return the name of the file read by this instance or null if no file has
	 *         been read.
	 */
	public String getIniFileName()
	{
		// This can return a path that was never successfully read, for example a direct path to a
		// file that does not exist.
		return (iniFile == null) ? null : iniFile.getAbsolutePath();
	}

	/**
	 * Private method to load and cache the attribute-values pairs.
	 * */
	private void load()
	{
		if (trc.isCallEnabled() && traceEnabled)
		{
			trc.call("load");
		}
		int beginIndex = -1;
		int endIndex = -1;

		String currentSection = null;
		String currentAttribute = null;
		String currentElement = null;
		String line;
		FileInputStream fis = null;
		BufferedReader br = null;

		try
		{
			if (null != iniFile)
			{
				fis = new FileInputStream(iniFile);
				values.clear();

				if (fis != null)
				{
					// The file is decoded with the platform default charset.
					br = new BufferedReader(new InputStreamReader(new BufferedInputStream(fis)));
					line = null;
					if (trc.isTraceEnabled() && traceEnabled)
					{
						trc.trace("Loading element from dstk.ini: ");
					}
					while ((line = br.readLine()) != null)
					{
						// Trimming first lets comment markers and headers be indented.
						line = line.trim();
						// Skip empty lines and comments starting with ';' or '#'
						if (line.length() != 0 && line.charAt(0) != ';' && line.charAt(0) != '#')
						{
							// Section header
							if ((beginIndex = line.indexOf('[')) == 0 && (endIndex = line.indexOf(']', beginIndex)) > 0)
							{
								// Only a line starting with '[' and holding a later ']' is taken
								// as a header. For example, "a=[b]" is stored as a value.
								currentSection = line.substring(beginIndex + 1, endIndex);
								continue;
							}
							// Only the first '=' splits the line, so a value may itself contain
							// '='. A line that starts with '=' or has no '=' is skipped.
							if ((endIndex = line.indexOf('=')) > 0)
							{
								currentAttribute = line.substring(0, endIndex);
								if (line.length() > endIndex + 1)
									currentElement = line.substring(endIndex + 1);
								else
									currentElement = "";
								// Keys are stored lowercased, so lookups are case-insensitive. For
								// example, "[Log]" followed by "File = a.log" gives key "log.file"
								// with value "a.log". An attribute that appears before any section
								// header gets the prefix "null.", because a null section
								// concatenates as "null".
								String key = (currentSection + "." + currentAttribute).toLowerCase();
								// values is cleared once the file is opened, so a reload drops keys
								// that have been removed from the file. A key seen twice keeps its first
								// position in the LinkedHashMap but takes the last value.
								values.put(key.trim(), currentElement.trim());
								if (trc.isTraceEnabled() && traceEnabled)
								{
									trc.trace(key + "=" + currentElement);
								}
							}
						}
					}
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException e)
						{
							if (trc.isErrorEnabled() && traceEnabled)
							{
								trc.error("Error closing file input stream", e);
							}
						}
					}

					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (IOException e)
						{
							if (trc.isErrorEnabled() && traceEnabled)
							{
								trc.error("Error closing buffered reader", e);
							}
						}
					}
					// Set only after the whole file has been read. After an IOException it keeps
					// its old value (-1 if nothing was ever loaded), so isModified keeps reporting
					// a change.
					lastUpdate = iniFile.lastModified();
				}
			}
		}
		catch (FileNotFoundException e)
		{
			if (trc.isErrorEnabled())
			{
				trc.error("Error loading dstk.ini configuration file", e);
			}
		}
		catch (IOException e)
		{
			if (trc.isErrorEnabled())
			{
				trc.error("Error loading dstk.ini configuration file", e);
			}
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					if (trc.isErrorEnabled() && traceEnabled)
					{
						trc.error("Error closing file input stream", e);
					}
				}
			}

			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
					if (trc.isErrorEnabled() && traceEnabled)
					{
						trc.error("Error closing buffered reader", e);
					}
				}
			}
			if (trc.isCallEnabled() && traceEnabled)
			{
				trc.ret("load");
			}
		}
	}// load

	/**
	 * This method returns the absolute path of the configuration file, looking
	 * it up in the following locations; if the file is not in the first one
	 * then the next one is tried and so on:
	 * <ul>
	 * <li>The fileName argument, resolved against the current directory.
	 * <li>The <code>&lt;env var&gt;/cfg</code> subfolder of the configuration
	 * environment variable.
	 * <li>If the environment variable SPAZIO is defined, the spazio.ini file
	 * right under the spazio folder is read to get the spazio configuration
	 * folder (or &lt;SPAZIO&gt;/cfg if not set) and the file is looked up there.
	 * <li>For UNIX the $HOME/.dstk folder, for Windows the folder given by the
	 * 0x0005 variable ('My Document').
	 * <li>For UNIX the /etc folder, for Windows the Evvador/dstk/cfg subfolder
	 * of the folder given by the 0x0023 variable.
	 * </ul>
	 * 
	 * Every tried location is stored into possibleINILocations.
	 * 
	 * @return the absolute path of the file found, or null if not found.
	 */
	private String getConfigurationFileName(String fileName, String configEnvVar)
	{

		if (trc.isCallEnabled() && traceEnabled)
		{
			trc.call("getConfigurationFileName");
		}
		String pathToDSTKIni = null;
		boolean found = false;
		File iniFile = null;
		// The loop stops at the first location that exists. Entries after it are never filled, so
		// getCachedIniFile can only ever return this location or a higher-priority one.
		for (int priority = 0; priority < NUM_POSSIBLE_INI_LOCATION && !found; priority++)
		{
			switch (priority)
			{
				// The file name argument
				case 0:
					// Add this location to the possible location
					possibleINILocations[priority] = null;
					iniFile = new File(fileName);
					if (null != iniFile)
					{
						// The location is recorded even when the file does not exist yet. This
						// lets isModified and reload pick the file up later, once it has been
						// created there.
						possibleINILocations[priority] = new File(iniFile.getAbsolutePath());
						if (iniFile.exists())
						{
							found = true;
							pathToDSTKIni = iniFile.getAbsolutePath();
						}
					}
					break;
				// The configuration environment variable
				case 1:
					try
					{
						// Add this location to the possible location
						possibleINILocations[priority] = null;
						// Checks whether the Default configuration file exists
						// into the $(env var)/cfg directory
						String dstkEnvVar = DSReadEnv.getEnv(configEnvVar);
						if (null != dstkEnvVar)
						{
							// normalize the folder path to be used regardless
							// the OS
							dstkEnvVar = normalizeFolderPath(dstkEnvVar);
							// normalizeFolderPath guarantees a trailing '/', so plain
							// concatenation works. For example, "C:\dstk" becomes "C:/dstk/" and
							// then "C:/dstk/cfg/dstk.ini".
							iniFile = new File(dstkEnvVar + "cfg/" + fileName);
							if (null != iniFile)
							{
								possibleINILocations[priority] = new File(iniFile.getAbsolutePath());
								if (iniFile.exists())
								{
									found = true;
									pathToDSTKIni = iniFile.getAbsolutePath();
								}
							}
						}
					}
					catch (IOException e)
					{
						if (trc.isErrorEnabled() && traceEnabled)
						{
							trc.error("Error trying to get DSTK_VAR environment variable, skip!", e);
						}
					}
					break;
				// The SPAZIO environment variable
				case 2:
					// Add this location to the possible location
					possibleINILocations[priority] = null;

					try
					{
						// Reads the spazio.ini file under $(SPAZIO) to get
						// the spazio configuration folder (or $(SPAZIO)/cfg
						// if not set) and looks for the file there.
						String spazioEnvVar = DSReadEnv.getEnv(ENV_SPAZIO);
						if (spazioEnvVar != null)
						{
							File spazioIniFile = new File(spazioEnvVar, SPAZIO_INI);
							// The path handed in here is absolute, so the nested reader takes the
							// direct-path branch and loads spazio.ini without running this lookup
							// again. If spazio.ini is missing, that reader only logs the error and
							// holds no values, and the code below falls back to $(SPAZIO)/cfg.
							DSTKiniReader spazioIni = new DSTKiniReader(spazioIniFile.getAbsolutePath());

							// getValue lowercases the whole key, so the mixed-case section name
							// still matches the stored key "spdir.cfgpath".
							String spCfgPath = spazioIni.getValue(SP_CFG_SECTION + "." + SP_CFG_NAME.toLowerCase());
							// An empty CfgPath value is treated the same as a missing one.
							if (null == spCfgPath || spCfgPath.length() == 0)
							{
								spCfgPath = new File(spazioEnvVar, "cfg").getAbsolutePath();
							}

							// normalize the folder path to be used regardless
							// the OS
							spCfgPath = normalizeFolderPath(spCfgPath);
							iniFile = new File(spCfgPath, fileName);

							if (null != iniFile)
							{
								possibleINILocations[priority] = new File(iniFile.getAbsolutePath());
								if (iniFile.exists())
								{
									found = true;
									pathToDSTKIni = iniFile.getAbsolutePath();
								}
							}
						}
					}
					catch (IOException e)
					{
						if (trc.isErrorEnabled() && traceEnabled)
						{
							trc.error("Error trying to get SPAZIOenvironment variable, skip!", e);
						}
					}
					break;
				// Home folder for UNIX, 'My Document' folder for Windows
				case 3:
					// Add this location to the possible location
					possibleINILocations[priority] = null;

					// UNIX specific
					if (System.getProperty("os.name").toLowerCase().indexOf("windows") < 0)
					{
						try
						{
							String dstkEnvVar = DSReadEnv.getEnv("HOME");
							if (dstkEnvVar != null)
							{
								// normalize the folder path to be used
								// regardless the OS
								dstkEnvVar = normalizeFolderPath(dstkEnvVar);
								iniFile = new File(dstkEnvVar + ".dstk/" + fileName);
								if (null != iniFile)
								{
									possibleINILocations[priority] = new File(iniFile.getAbsolutePath());
									if (iniFile.exists())
									{
										found = true;
										pathToDSTKIni = iniFile.getAbsolutePath();
									}
								}
							}
						}
						catch (IOException e)
						{
							if (trc.isErrorEnabled() && traceEnabled)
							{
								trc.error("Error trying to get HOME environment variable, skip!", e);
							}
						}
					}
					// Windows specific
					else
					{
						try
						{
							String dstkEnvVar = DSReadEnv.getEnv("0x0005");
							if (dstkEnvVar != null)
							{

								// normalize the folder path to be used
								// regardless the OS
								dstkEnvVar = normalizeFolderPath(dstkEnvVar);
								iniFile = new File(dstkEnvVar + fileName);
								if (null != iniFile)
								{
									possibleINILocations[priority] = new File(iniFile.getAbsolutePath());
									if (iniFile.exists())
									{
										found = true;
										pathToDSTKIni = iniFile.getAbsolutePath();
									}
								}
							}
							else
							{
								if (trc.isWarnEnabled() && traceEnabled)
								{
									trc.warn("Unable to get 'My Document' folder path, skip!");
								}
							}
						}
						catch (IOException e)
						{
							if (trc.isErrorEnabled() && traceEnabled)
							{
								trc.error("Error trying to get 'My Document' folder path, skip!", e);
							}
						}
					}
					break;
				// Application data folder for Windows, /etc folder for UNIX
				case 4:
				{
					// Add this location to the possible location
					possibleINILocations[priority] = null;
					String osName = System.getProperty("os.name").toLowerCase();
					if (osName != null)
					{
						if (osName.indexOf("windows") >= 0)
						{
							try
							{
								// get %ALLUSERSPROFILE%/Application Data
								String dstkEnvVar = DSReadEnv.getEnv("0x0023");
								// An empty value is rejected too, since it would otherwise resolve
								// against the current directory.
								if (dstkEnvVar != null && dstkEnvVar.length() > 0)
								{
									// normalize the folder path to be used
									// regardless the OS
									dstkEnvVar = normalizeFolderPath(dstkEnvVar);
									iniFile = new File(dstkEnvVar + "Evvador/dstk/cfg/" + fileName);
									if (null != iniFile)
									{
										possibleINILocations[priority] = new File(iniFile.getAbsolutePath());
										if (iniFile.exists())
										{
											found = true;
											pathToDSTKIni = iniFile.getAbsolutePath();
										}
									}
								}
								else
								{
									// Trace the missing folder
									if (trc.isErrorEnabled() && traceEnabled)
									{
										trc.error("%0x0023% returns null or "
												+ "empty value:Unable to get "
												+ "'%ALLUSERSPROFILE%\\Applic"
												+ "ation Data' directory! dstk.ini "
												+ "file cannot be searched "
												+ "in that position.");
									}
								}
							}
							catch (IOException e)
							{
								// Trace the error in case of exception
								if (trc.isErrorEnabled() && traceEnabled)
								{
									trc.error("Error trying to get ALLUSERSPROFILE " + "environment variable, skip!", e);
								}
							}
						}
						else
						{
							// On non-Windows systems this location needs no environment variable,
							// so it is always recorded.
							iniFile = new File("/etc/" + fileName);
							if (null != iniFile)
							{
								possibleINILocations[priority] = new File(iniFile.getAbsolutePath());
								if (iniFile.exists())
								{
									found = true;
									pathToDSTKIni = iniFile.getAbsolutePath();
								}
							}
						}
					}
					break;
				}
				default:
					// do nothing
					break;
			}
		}
		if (trc.isCallEnabled() && traceEnabled)
		{
			trc.ret("getConfigurationFileName", pathToDSTKIni);
		}
		return pathToDSTKIni;
	}// getConfigurationFileName

	/**
	 * Returns whether there is another key in the ini file or not.
	 * 
	 * @return true if there is another key in the ini file, false otherwise.
	 */
	public boolean hasMoreKeys()
	{
		// One iterator is created lazily and shared with getNextKey. Once it is exhausted, this
		// stays false until reload() resets it.
		if (keys == null)
			keys = values.keySet().iterator();

		return keys.hasNext();
	}

	/**
	 * Gets the next key name in the ini file.
	 * 
	 * @return The next key's name as a String.
	 */
	public String getNextKey()
	{
		if (keys == null)
			keys = values.keySet().iterator();

		// Past the last key, this throws NoSuchElementException, as the Iterator contract
		// requires.
		return (String)keys.next();
	}

	/**
	 * Gets the key's value from the ini file.
	 * 
	 * @param key The key, name must be given as Section.Keyname (ex: dstk.LogFile).
	 * 
	 * @return The key's value as a String, null if there is no such key.
	 */
	public String getValue(String key)
	{
		// The key is lowercased to match how load() stores it. A null key throws
		// NullPointerException.
		return (String)values.get(key.toLowerCase());
	}

	/**
	 * This method re-load the attribute-values pairs in the file. This method
	 * can be invoked to force a reload if the file has been externally
	 * modified.
	 * */
	public void reload()
	{
		// When no file was found at construction time, the locations recorded during the lookup
		// are probed again in priority order.
		if (iniFile == null)
			iniFile = getCachedIniFile();

		if (iniFile != null)
		{
			load();
			// Initialize the keys iterator.
			keys = values.keySet().iterator();
		}
	}

	/**
	 * This method checks whether the ini file has changed. The check is
	 * performed only if the current time is later than the last check, or if
	 * force is true.
	 * 
	 * Typically this method is invoked by code that must adjust its behaviour depending
	 * on the content of a configuration file. The code must check periodically the config
	 * file to see whether it has been modified, if yes it is re-loaded.
	 * 
	 * @param force if true the check is performed regardless of the time of the last check.
	 * 
	 * @return true if the modification time-stamp of the file is newer than the last load,
	 * or if no file was known and one has now been found in one of the possible locations.
	 */
	public boolean isModified(boolean force)
	{
		// The time check and the iniFile assignment happen under this lock, so concurrent callers
		// do not both perform the lookup for the same instant.
		synchronized (modifiedCheckLock)
		{
			if (this.iniFile != null)
			{
				long millis = System.currentTimeMillis();
				// A second call within the same millisecond skips the check unless force is set. A
				// true result does not update lastUpdate, so the caller must call reload() or
				// every later check will return true again.
				if (millis > lastMillis || force)
				{
					lastMillis = millis;
					long lastModied = this.iniFile.lastModified();
					if (lastModied > lastUpdate)
					{
						return true;
					}
				}
			}
			else
			{
				long millis = System.currentTimeMillis();
				if (millis > lastMillis || force)
				{
					// The newly found file is only recorded here, not loaded. Because lastUpdate
					// is still -1, later calls keep returning true until reload() is invoked.
					this.iniFile = getCachedIniFile();
					if (this.iniFile != null)
					{ // If not null means it has been found just now
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Private method used to get the ini file from the locations cached
	 * during the first lookup.
	 * 
	 * @return the first existing cached ini file or null, if none exists
	 */
	private File getCachedIniFile()
	{
		File iniFile = null;
		// The array is ordered by lookup priority, so the first existing entry wins.
		for (int i = 0; i < possibleINILocations.length; i++)
		{
			if (possibleINILocations[i] != null && possibleINILocations[i].exists())
			{
				iniFile = new File(possibleINILocations[i].getAbsolutePath());
				break;
			}
		}
		return iniFile;
	}

	/**
	 * Private helper method to get path from env variable respect to
	 * corresponding OS
	 * 
	 * @param path the path to be normalized
	 */
	private String normalizeFolderPath(String path)
	{
		// according to File.getAbsolutePath that on Windows returns
		// something like c:\folder\subfolder
		path = path.replace('\\', '/');
		// in order to be sure to remove empty chars
		path = path.trim();
		if (!path.endsWith("/"))
		{
			path += "/";
		}
		return path;
	}
}
