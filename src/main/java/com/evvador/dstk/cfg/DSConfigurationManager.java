package com.evvador.dstk.cfg;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.utils.DSReadEnv;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configuration manager.
 * Configuration is loaded from the dstk.ini file, or from the filebox
 * configuration when it is present.
 */
public class DSConfigurationManager {
	/**
	 * All keys are stored lower-case, so lookups ignore case. Values may reference environment
	 * variables as %NAME% and other properties as &Section.Name&, and these are expanded on read.
	 * cache, usedKeys, recursionLevel and useCache are per-instance state guarded by writeLock.
	 */
	static final String _RCSID = "$Id $";

	private static final String PATH_TO_DSTK_VAR_UNIX = "/var/evvador/dstk";
	private static final String PATH_TO_DSTK_VAR_WIN32 = "%0x0023%\\Primeur\\dstk";
	private static final String DSTK_ENV_VAR = "DSTK_VAR";
	/**
	 * Exceeding this number of resolve calls in one top-level lookup raises a syntax exception.
	 */
	private static final int MAX_RECURSTION_LEVEL = 16;
	
	/**
	 * Lower-cased key to ConfigurationProperty. Insertion order is kept, so getProperties returns
	 * matches in load order.
	 */
	private HashMap cache = new LinkedHashMap();
	/**
	 * Key to plain String default, used when the configuration gives no value for a key.
	 */
	private HashMap defaults = new LinkedHashMap();
	private DSTKiniReader iniReader = null;
	private boolean useCache = false;
	private Object writeLock = new Object();
	/**
	 * Keys already taken up for resolution during the current top-level lookup. Meeting one again
	 * means a reference cycle. Cleared, together with recursionLevel, after each getProperty.
	 */
	private HashMap usedKeys = new HashMap();
	private int recursionLevel = 0;
	
	private boolean traceEnabled = true;
	
	// Filebox variables. To get a filebox configuration  
	protected static boolean fBoxPresent = false;
	//using secfilebox config
	protected static final String FBOX_CFG_NAME = "DSTK";
	protected static final String FBOX_CFG_CLASS = "com.evvador.spmfts.filebox.impl.FbConfigParameters";
	protected static final String FBOX_CFG_INSTANCE_MTH = "getInstance";
	protected static final String FBOX_CFG_HMAP_MTH = "getConfigAsLinkedHashMap";
	protected static final String FBOX_CFG_REG_MTH = "subscribeConfigSynk";
	/**
	 * Inner class definition. Representation of a propertie inside this manager.
	 */
	private class ConfigurationProperty {

		private String value = null;
		private String key = null;
		
		/**
		 * True once the % and & references in value have been substituted. A resolved property is
		 * returned as-is, without expansion or a cycle check.
		 */
		private boolean resolved = false;
		
		public ConfigurationProperty(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		public boolean isResolved() {
			return resolved;
		}
		
		public void setResolved(boolean resolved) {
			this.resolved = resolved;
		}
		
		public String getKey() {
			return key;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		

	}
	
	/**
	 * This method registers a method with the FBoxCfg component for the changes in Cfg.
	 */
	protected static void registerForUpdate(Class clsName) {

		// A missing filebox class is ignored and file-based loading stays in use. fBoxPresent is
		// set before the methods are looked up, so it stays true even if registration fails.
		// clsName must declare a public no-argument resetInstance.
		try {

			Class fbCfgParams = Class.forName(FBOX_CFG_CLASS);

			try {
				fBoxPresent = true;

				Method registerMth =
					fbCfgParams.getMethod(FBOX_CFG_REG_MTH, new Class[] { String.class, Object.class, java.lang.reflect.Method.class });

				//If reset method not found in Class method listening will not work
				Method updateMth = clsName.getMethod("resetInstance", new Class[] {});
				
				registerMth.invoke(updateMth, new Object[] { FBOX_CFG_NAME, null, updateMth });
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		} catch (ClassNotFoundException e) {

		}
	}

	private static DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG", DSConfigurationManager.class);

	/**
	 * Create a new instance of the configuration manager.
	 */
	public DSConfigurationManager() {
		this(null);
	}
	
	/**
	 * Create a new instance of the configuration manager.
	 * 
	 * @param iniFile the name of the dstk.ini file that must be load.
	 */
	public DSConfigurationManager(String iniFile) {
		if (trc.isCallEnabled() && traceEnabled) {
			trc.call(new Object[] {"iniFile", iniFile});
		}
		
		// Built-in defaults are lower-cased here so they match the lower-cased lookup keys.
		DSDefaultValues defaultsReader = new DSDefaultValues();			

		while (defaultsReader.hasMoreKeys()) {
			String key = defaultsReader.getNextKey();
			this.defaults.put(key.toLowerCase(), defaultsReader.getValue(key));
		}
		
		loadIniFile(iniFile);
	
		try {
			// Runs after loading, with useCache still false, so this lookup goes to the ini
			// reader. A missing value, or anything other than "true", leaves caching off.
			this.useCache = Boolean.valueOf(getProperty("Config.Cache")).booleanValue();
		} catch (DSConfigurationSyntaxException e) {
			if (trc.isErrorEnabled()) {
				trc.error(e.getBriefDescription());
			}
		}
	
		if (trc.isCallEnabled() && traceEnabled) {
			trc.ret(this);
		}
	
	}
    
	/**
	 * Create a new instance of the configuration manager.
	 * 
	 * @param iniFile the directory name of the dstk.ini file that must be used.
	 * @param defaults a map of default values
	 * @param enableCache if true enable the configuration cache 
	 * @param traceEnabled if true enable paertial trace
     * @param configEnvVar the name of the environment variable that specify
     *  the config directory
	 */
	public DSConfigurationManager(String iniFile, HashMap defaults, boolean enableCache, boolean traceEnabled, String configEnvVar) {
		this.traceEnabled = traceEnabled;
		if (trc.isCallEnabled() && traceEnabled) {
			trc.call(new Object[] {"iniFile", iniFile, "defaults", defaults, "enableCache", Boolean.valueOf(enableCache)});
		}
		// A null map means no defaults at all, unlike the no-argument path, which loads
		// DSDefaultValues.
		if (defaults== null) {
			this.defaults = new HashMap();
		} else {
			// The caller's map is used by reference and its keys are not lower-cased. They must
			// already be lower-case to match lookups.
			this.defaults = defaults;
		}
		

		loadIniFile(iniFile, configEnvVar);
	
		this.useCache = enableCache;
	
		if (trc.isCallEnabled() && traceEnabled) {
			trc.ret(this);
		}
	}

	/**
	 * Create a new instance of the configuration manager.
	 * 
	 * @param iniFile the directory name of the dstk.ini file that must be used.
	 * @param defaults a map of default values
	 */
	public DSConfigurationManager(String iniFile, HashMap defaults) {
		this(iniFile, defaults, true, true, null);

		try {
			// Config.Cache from the loaded configuration overrides the enableCache=true passed
			// above.
			this.useCache = Boolean.valueOf(getProperty("Config.Cache")).booleanValue();
		} catch (DSConfigurationSyntaxException e) {
			if (trc.isErrorEnabled()) {
				trc.error(e.getBriefDescription());
			}
		}

		if (trc.isCallEnabled() && traceEnabled) {
			trc.ret(this);
		}
	
	}
	/**
	 * Create a new instance of the configuration manager.
	 * 
	 * @param iniFile the directory name of the dstk.ini file that must be used.
	 * @param defaults a map of default values
	 * @param enableCache if true enable the configuration cache 
	 */
	public DSConfigurationManager(String iniFile, HashMap defaults, boolean enableCache) {
		this(iniFile, defaults, enableCache, true);
	}

	/**
	 * Create a new instance of the configuration manager.
	 * 
	 * @param iniFile the directory name of the dstk.ini file that must be used.
	 * @param defaults a map of default values
	 * @param enableCache if true enable the configuration cache 
	 * @param traceEnabled if true enable paertial trace
	 */
	public DSConfigurationManager(String iniFile, HashMap defaults, boolean enableCache, boolean traceEnabled) {
		this(iniFile, defaults, enableCache, traceEnabled, null);
	}

	/**
	 * Create a new instance of the configuration manager.
	 * 
	 * @param iniFile the directory name of the dstk.ini file that must be used.
	 * @param defaults a map of default values
	 * @param enableCache if true enable the configuration cache 
     * @param configEnvVar the name of the environment variable that specify
     *  the config directory
	 */
	public DSConfigurationManager(String iniFile, HashMap defaults, boolean enableCache, String configEnvVar) {
        this(iniFile, defaults, enableCache, true, configEnvVar);
	}
	
	/**
	 * Get a configuration property value.
	 * 
	 * @param key the name of the configuration property with
	 *   the following pattern "Section.Name"
	 * @return the value associated to the specified key.
	 */
	public String getProperty(String key) throws DSConfigurationSyntaxException {
		// The finally resets per-lookup state even when resolution throws, so a cycle error does
		// not carry over into the next lookup.
		synchronized (writeLock) {
			String property = null;
			try {
				property = getPropertyInternal(key);
			} finally {
				this.recursionLevel = 0;
				this.usedKeys.clear();
			}
			return property;
		}
	}
	
	/**
	 * Get a group of configuration properties. Support "*" character for
	 * Section and Name.
	 * 
	 * @param section the section of the properties to be returned
	 * @param name the name of the properties to be returned
	 * @return a map of configuration parameters.
	 */
	public HashMap getProperties(String section, String name) throws DSConfigurationSyntaxException {

		HashMap map = new LinkedHashMap();
		// A null section or name returns an empty map rather than throwing.
		if (section == null || name == null) {
			if (trc.isWarnEnabled() && traceEnabled) {
				trc.warn("Unable to get properties because one of, given parameters is null: \n"+ 
								"Section="+section+", Name="+name);
				
			}			
			return map;
		}
		
		synchronized (writeLock) {
			// Defaults are scanned first, then the loaded configuration. Each match is read
			// through getProperty, so values come back resolved, and a key present in both appears
			// once.
			populateMap(defaults, section, name, map);
			populateMap(cache, section, name, map);				 	 
		}	
		return map;
	}
	
	/**
	 * Resolve the value of  a parameterized key.
	 *
	 * @param unresolvedKey the key to reolve. For instance, to resolve ("%DSTK_VAR%\\dstk")
	 * 	the call is resolveProperty("%DSTK_VAR%\\dstk").
	 * 	
	 * @return the resolved key
	 */
	public String resolveProperty(String unresolvedKey) throws DSConfigurationSyntaxException {
		if (trc.isCallEnabled() && traceEnabled) {
			trc.call("resolveProperty", new Object[] {"unresolvedKey", unresolvedKey});
		}
		synchronized (writeLock) {
			// Caching is off while resolving. %NAME% is then read from the environment, and this
			// ad hoc property, keyed by its own text, is not stored in the cache.
			boolean tempCacheValue = this.useCache;
			this.useCache = false;
			ConfigurationProperty configProperty = this.new ConfigurationProperty(unresolvedKey, unresolvedKey);
			try {
				configProperty = resolve(configProperty);
			} finally {
				this.useCache = tempCacheValue;
				this.recursionLevel = 0;
				this.usedKeys.clear();
			}
			if (trc.isCallEnabled() && traceEnabled) {
				trc.ret("resolveProperty", configProperty.getValue());
			}
			return configProperty.getValue();
		}
	}
	
	/**
	 * Method getIniFileName.
	 * @return the name of the dstk.ini file loaded.
	 */
	public String getIniFileName() {
		return iniReader.getIniFileName();
	}
	
	/**
	 * Flush the configuration cache.
	 */
	public void flushCache() {
		
		synchronized (writeLock) {
			if (trc.isCallEnabled() && traceEnabled) {
				trc.call("flushCache");
			}
			// Rebuilds the cache from a fresh read of dstk.ini, or of the filebox configuration.
			// Entries cached from environment variables are dropped, and every property becomes
			// unresolved again.
			cache = new LinkedHashMap();
			if (iniReader == null) {
				loadFromFBoxCfg();
			} else {
				iniReader.reload();
			}
			while (iniReader != null && iniReader.hasMoreKeys()) {
				String key = iniReader.getNextKey();
				cache.put(key.toLowerCase(), this.new ConfigurationProperty(key.toLowerCase(), iniReader.getValue(key)));
			}
			
			if (trc.isCallEnabled() && traceEnabled) {
				trc.ret("flushCache");
			}
		}
	}
	/**
	* Method getDefaults.
	* @return default dstk.ini that ship with DSTK.
	*/
	public HashMap getDefaults() {
		return defaults;
	}
	
	//****************************************************************************
	//********************	Private method  *****************************************
	//****************************************************************************
	
	
	
	/**
	 * Load a dstk.ini file and populate the cache in memory.
	 * @param iniFile
	 */
	private void loadIniFile(String iniFile) {
		loadIniFile(iniFile, null);
	}
	
	/**
	 * Load a dstk.ini file and populate the cache in memory.
	 * @param iniFile
	 */
	private void loadIniFile(String iniFile, String configEnvVar) {
		
		// The source is chosen once, at construction, from the static flag set by any earlier
		// registerForUpdate.
		if (fBoxPresent){
			loadFromFBoxCfg();
		}else{
			loadFromFile(iniFile, configEnvVar);
		}		
	}

	
	/**
	 * Attempt to load configuration parameres regestered for file box cfg.  
	 */
	private void loadFromFBoxCfg() {

		if (trc.isCallEnabled() && traceEnabled) {
			trc.call("loadFromFBoxCfg");
		}

		// Any reflection or filebox failure is traced and swallowed. The cache is left empty or
		// partly filled, and lookups then fall back to defaults.
		try {
			if (trc.isDebugEnabled() && traceEnabled) trc.debug("Retriving '" + FBOX_CFG_CLASS + "' class");
			Class fbCfgParams = Class.forName(FBOX_CFG_CLASS);
			if (trc.isDebugEnabled() && traceEnabled) trc.debug("Retriving '" + FBOX_CFG_INSTANCE_MTH + "' method");
			Method builder = fbCfgParams.getMethod(FBOX_CFG_INSTANCE_MTH, new Class[] {});

			if (trc.isDebugEnabled() && traceEnabled) trc.debug("Retriving '" + FBOX_CFG_HMAP_MTH + "' method");
			Method getValues = fbCfgParams.getMethod(FBOX_CFG_HMAP_MTH, new Class[] { String.class });
			
			if (trc.isDebugEnabled() && traceEnabled) trc.debug("Invoking '" + builder.getName() + "' method");
			// getInstance is static, hence the null target.
			Object cfg = builder.invoke(null, new Object[] {});
			
			if (trc.isDebugEnabled() && traceEnabled) trc.debug("Invoking '" + getValues.getName() + "' method");			
			Map values = (Map) getValues.invoke(cfg, new Object[] { FBOX_CFG_NAME });
			Set entries = values.entrySet();

			if (trc.isDebugEnabled() && traceEnabled) trc.debug("Building configuration");
			for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
				Map.Entry elem = (Map.Entry) iterator.next();
				// Lower-cased like dstk.ini keys, so lookups match.
				String key = ((String) elem.getKey()).toLowerCase();
				String value = (String) elem.getValue();
				cache.put(key, this.new ConfigurationProperty(key, value));
				if (trc.isInfoEnabled() && traceEnabled){					
					trc.info(key + "=" + value);
				}				 
			}

		} catch (Exception e) {
			if (trc.isErrorEnabled() && traceEnabled){
				trc.error("Error retrieving values form filebox cfg", e);
			}
		} finally {
			if (trc.isCallEnabled() && traceEnabled) {
				trc.ret("loadFromFBoxCfg");
			}
		}
	}
	
	/**
	 * This method attempt to get configuration from a conf file
	 */
	private void loadFromFile(String iniFile, String configEnvVar){
		if (trc.isCallEnabled() && traceEnabled) {
			trc.call("loadFromFile", new Object[] {"iniFile", iniFile, "configEnvVar", configEnvVar});
		}

		try {
			if (configEnvVar != null) {
				iniReader = new DSTKiniReader(iniFile, configEnvVar, traceEnabled);
			} else {
				iniReader = new DSTKiniReader(iniFile, traceEnabled);
			}

			if (trc.isInfoEnabled() && traceEnabled){
				if (iniReader.hasMoreKeys()) {
					trc.info("DSTK.INI configurations: ");
				}
			}
			while (iniReader.hasMoreKeys()) {
				String key = iniReader.getNextKey();
				// Map key and property key are both lower-cased. The value is stored unresolved.
				cache.put(key.toLowerCase(), this.new ConfigurationProperty(key.toLowerCase(), iniReader.getValue(key)));
				if (trc.isInfoEnabled() && traceEnabled){					
					trc.info(key + "=" + iniReader.getValue(key));
				}				 
			}
		} finally {
			if (trc.isCallEnabled() && traceEnabled) {
				trc.ret("loadFromFile");
			}
		}
		
	}
	/**
	 * getDefaultEnv
	 */
	private String getDefaultEnv(String env) throws IOException{
		String result = null;
		
		result = DSReadEnv.getEnv(env);
		// Only DSTK_VAR gets a fallback, PATH_TO_DSTK_VAR_UNIX. Any other unset variable stays
		// null.
		if (env.compareTo(DSTK_ENV_VAR) == 0) {
			if (result == null) {
				result = PATH_TO_DSTK_VAR_UNIX;
			}

		}


		return result;
	}
	/**
	 * Get a configuration property value.
	 * 
	 * @param key the name of the configuration property with
	 *   the following pattern "Section.Name"
	 * @return the value associated to the specified key.
	 */
	private String getPropertyInternal(String key) throws DSConfigurationSyntaxException {
		
		if (trc.isCallEnabled() && traceEnabled) {
			trc.call("getProperty",new Object[] {"key", key});
		}		
		// Lower-cased so that Section.Name and section.name reach the same entry.
		key = key.toLowerCase();
		ConfigurationProperty configProperty =  null;
		String property = null;
		// With the cache, or with the filebox configuration, an absent key becomes an unresolved
		// property with a null value. Otherwise dstk.ini is reloaded on every lookup, so file
		// edits are seen at once.
		if (this.useCache || iniReader == null) {
			configProperty = (ConfigurationProperty) cache.get(key);
			if (configProperty == null) {
				configProperty = this.new ConfigurationProperty(key, null);
			}
 		} else {
 			synchronized (writeLock) {
				iniReader.reload();
				String value = iniReader.getValue(key);
				configProperty = this.new ConfigurationProperty(key, value);
			}
 			
 		}
		if (configProperty.getValue() == null) {
			if (trc.isTraceEnabled() && traceEnabled) {
				trc.trace("requested value is not specified in dstk.ini file, takes the default value");
			}
			// The default may itself be null. A null value is returned as null, and resolve leaves
			// it untouched.
			configProperty.setValue((String) defaults.get(key));
		}
		if (!configProperty.isResolved()) {
			// Meeting a key twice in one lookup is a cycle, for example a.x=&b.y& with b.y=&a.x&.
			// It is reported as a syntax error.
			if (this.usedKeys.get(configProperty.getKey()) != null) {
				throw new DSConfigurationSyntaxException(configProperty.getKey(),
							configProperty.getValue(), 0, DSMessages.getString("DSTK0120"));
			}
			this.usedKeys.put(configProperty.getKey(), configProperty.getValue());
			configProperty = resolve(configProperty);
		}	
		
		property = configProperty.getValue();		
			
		if (trc.isCallEnabled() && traceEnabled) {
			trc.ret("getProperty", property);
		}

		return property;

	}
	
	/**
	 * Resolve the value of properties that contains patterns as '%' or '&'
	 * 
	 * @param configProperty the property to be resolved.
	 */
	private ConfigurationProperty resolve(ConfigurationProperty configProperty) throws DSConfigurationSyntaxException {
		// Order matters. %NAME% references are expanded first, then &Section.Name& references,
		// then runs of backslashes are collapsed. A % that arrives inside an environment value is
		// expanded again by the first loop.
		String property = configProperty.getValue();
		if (trc.isCallEnabled() && traceEnabled) {
			trc.call("resolve", new Object[] {"configProperty", configProperty});
		}
		if (property != null) {
		
			// Counts every resolve of a non-null value within one top-level lookup, not nesting
			// depth. A value needing 16 further uncached properties gives 1 + 16 = 17 > 16 and
			// fails.
			this.recursionLevel++;
			
			if (this.recursionLevel > MAX_RECURSTION_LEVEL) {
				throw new DSConfigurationSyntaxException(configProperty.getKey(),
					property, 0, DSMessages.getString("DSTK0121"));
			}
			int fromIndex = 0;
			int toIndex = 0;
			
			// Each pass replaces every occurrence of the first %NAME% found. With HOME=/h,
			// '%HOME%/a:%HOME%/b' becomes '/h/a:/h/b' in one pass. An unmatched % throws with its
			// position.
			while ((fromIndex = property.indexOf('%')) >= 0) {
				
				if ((toIndex = property.indexOf('%', fromIndex+1))< 0) {
					throw new DSConfigurationSyntaxException(
							configProperty.getKey(), property, fromIndex);
				}
				String envValue = null;
				String envKey = null;
				ConfigurationProperty envConf = null;
				try {
					
					// The name is not lower-cased, so it matches a key loaded from the
					// configuration only when written in lower case.
					envKey = property.substring(fromIndex + 1, toIndex);
					
					if (this.useCache) {
						envConf = (ConfigurationProperty) cache.get(envKey);	
					} 

					if (envConf != null) {
						envValue = envConf.getValue();
					} else {

						if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
							envValue = getWindowsEnv(envKey);	
						} else {
							envValue = getDefaultEnv(envKey);					
						}
					}
					
				} catch (IOException e) {
					if (trc.isErrorEnabled())
						trc.error("Unable to get environment variables", e);
				}
				
				// An unset variable or a read failure expands to empty text, so '%UNSET%/x' gives
				// '/x' rather than an error.
				if (envValue == null) {
					envValue = "";// none value is replace by empty string
				}
				// Cached under the name as written and marked resolved. Later references to it
				// skip the environment until flushCache.
				if (this.useCache) {
					envConf = this.new ConfigurationProperty(envKey, envValue);
					envConf.setResolved(true);
					cache.put(envKey, envConf);
				}
				property = replaceAll(property, property.substring(
					fromIndex, toIndex + 1), envValue);
			}

			String subPropValue;
			
			while ((fromIndex = property.indexOf('&')) >= 0) {
				
				if ((toIndex = property.indexOf('&', fromIndex+1))< 0) {
					throw new DSConfigurationSyntaxException(
							configProperty.getKey(), property, fromIndex);
				}
				subPropValue = null;
				String internalKey = property.substring(fromIndex + 1, toIndex);
				// A reference must be Section.Name. For example, &dir& is rejected before any
				// lookup.
				if (internalKey.indexOf('.') < 0) {
					throw new DSConfigurationSyntaxException(internalKey, property, fromIndex, "Missing '.' in text " + internalKey);
				}

				// The nested lookup shares usedKeys and recursionLevel with the caller, so cycles
				// and the limit are checked across the whole chain. A missing referenced property
				// is an error, unlike an unset variable.
				subPropValue = getPropertyInternal(internalKey);
				if (subPropValue == null) {
					throw new DSConfigurationSyntaxException(internalKey,
						property, fromIndex);
				}
				property = replaceAll(property, property.substring(
					fromIndex, toIndex + 1), subPropValue);
			}
			
			// Repeats until no pair remains, so any run of backslashes ends as one: four become
			// two, then one.
			while (property.indexOf("\\\\") >= 0) {
				property = replaceAll(property,"\\\\","\\");
			}		

			configProperty.setValue(property);
			configProperty.setResolved(true);
			
			// With caching on, the resolved property is stored so later lookups reuse it without
			// expanding it again.
			if (this.useCache) {
				cache.put(configProperty.getKey(), configProperty);
				configProperty = (ConfigurationProperty) cache.get(configProperty.getKey());
			}

		}
		if (trc.isCallEnabled() && traceEnabled) {
			trc.ret("resolve", configProperty);
		}

		return configProperty;

	}
	/**
	* getWindowsEnv.
	*/
	private String getWindowsEnv(String key) throws IOException {
		String result = null;
		if (trc.isCallEnabled() && traceEnabled) {
			trc.call("getWindowsEnv", new Object[] {"envKey", key});
		}
		result = DSReadEnv.getEnv(key);
		if (result == null) {
			// Only DSTK_VAR gets a Windows fallback. Other unset variables stay null.
			if (key.compareTo(DSTK_ENV_VAR) == 0) {
				result = PATH_TO_DSTK_VAR_WIN32;
			}
		}
		if (trc.isCallEnabled() && traceEnabled) {
			trc.ret("getWindowsEnv", result);
		}
		return result;
	}
	
	/**
	 * Populate a result map with keys from the given cache that matches the 
	 * given section and name.
	 * @param cache the cache to read for keys
	 * @param section the section of the keys that must be returned. Could be "*" for all sections.  
	 * @param name the section of the keys that must be returned. Could be "*" for all names.
	 * @param map the resulting map
	 */
	private void populateMap(HashMap cache, String section, String name, HashMap map) throws DSConfigurationSyntaxException {

		Set keys = new LinkedHashSet(cache.keySet());
		Iterator keysIterator = keys.iterator();

		while (keysIterator.hasNext()) {
			String key = (String) keysIterator.next();
			// Only '*' becomes '.*', and other regex characters keep their regex meaning. The
			// match is against the whole key: section 'net' and name '*' give net\..*, which
			// matches net.port but not network.port.
			String regexp = replaceAll(section.toLowerCase(),"*",".*") + "\\." + replaceAll(name.toLowerCase(),"*",".*");
			if (key.matches(regexp)) {
				// A syntax error in any matched value aborts the whole call.
				map.put(key.toLowerCase(), getProperty(key));
			}
		}
	}
	
	/**
	 * Replace all occurence of a substring with another one.
	 * @param original the String which contains the one that must be replaced 
	 * @param tokenToReplace the token to replace
	 * @param replacement the replacement of the token
	 * @return the original string with the token replaced by the replacement.
	 */
	private String replaceAll(String original, String tokenToReplace, String replacement) {
		
		// Literal replacement, unlike String.replaceAll. tokenToReplace must be non-empty, because
		// an empty token would be found at the same cursor forever.
		int fromIndex = 0;
		int cursor = 0;
		int tokenLength = tokenToReplace.length();
		boolean completed = false;
		StringBuffer buffer = new StringBuffer();
		while (!completed) {
			fromIndex = original.indexOf(tokenToReplace, cursor);
			if (fromIndex >= 0) {
				buffer.append(original.substring(cursor, fromIndex));
				buffer.append(replacement);
				// Scanning resumes after the matched token, so a replacement that contains the
				// token is not replaced again in this call.
				cursor = fromIndex + tokenLength;
			} else {
				completed = true;
				buffer.append(original.substring(cursor));
			}
			
		}
		return buffer.toString();
	}
	
	/**
	 * Get a configuration property value.
	 * 
	 * @param section the section of the configuration property
	 * @param name the name of the configuration property 
	 * @return the value associated to the specified key.
	 */
	public String getProperty(String section, String name) {
		
		String propVal = null;
		try {
			// Syntax errors are traced and become null, the same result as an absent key.
			propVal = getProperty(section + "." + name);
		} catch (DSConfigurationSyntaxException e) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to get property value", e);
			}	
		}
		return propVal;
		
	}
	
	/**
	 * Get a configuration int property value.
	 * 
	 * @param section the section of the configuration property
	 * @param name the name of the configuration property 
	 * @return the value associated to the specified key.
	 */
	public int getIntProperty(String section, String name) {
		int inVal=0;
		String propVal = getProperty(section,name);
		if (propVal != null) {
			// An absent key gives 0. A non-numeric value throws NumberFormatException.
			inVal = Integer.parseInt(propVal);
		}
		return inVal;
	}
	
	/**
	 * Get a configuration boolean property value.
	 * 
	 * @param section the section of the configuration property
	 * @param name the name of the configuration property 
	 * @return the value associated to the specified key.
	 */
	public boolean getBooleanProperty(String section, String name) {
		boolean boolVal=false;
		String propVal = getProperty(section,name);
		if (propVal != null) {
			// An absent key gives false, and so does any value other than "true" in any letter
			// case.
			boolVal = Boolean.valueOf(propVal).booleanValue();
		}
		return boolVal;
	}
	
	/**
	 * Get a boolean field from a value made of separated fields.
	 * 
	 * @param value the value containing the fields
	 * @param fieldSeparator the character separating the fields
	 * @param fieldNumber the index of the field to read
	 * @return the boolean value of the selected field.
	 */
	protected boolean getBooleanProperty(String value, char fieldSeparator, int fieldNumber) {
        int sepPos = value.indexOf(fieldSeparator);
        int i = 0;
        String fieldValue = value;
        while ((sepPos >= 0) && (i <= fieldNumber)) {
            fieldValue = value.substring(0, sepPos);
            value = value.substring(sepPos + 1);
            i++;
            sepPos = value.indexOf(fieldSeparator);
        }
        if (sepPos < 0 && i == fieldNumber) {
            fieldValue = value;
        }
        if (i >= fieldNumber) {
            return (new Boolean(fieldValue)).booleanValue();
        }
        return false;
	}
}
