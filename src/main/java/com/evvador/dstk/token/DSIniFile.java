package com.evvador.dstk.token;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DSIniFile {

	private static DSTrc trc = DSLogFactory.getTrc("F_DSCONFIG", DSIniFile.class);

	static final String _RCSID = "$Id $";

	private static final int DEFAULT_STORE_WAIT = 200;

	/**
	 * Section names are always stored lower-case, and every lookup lower-cases its argument.
	 */
	public final static String GLOBAL_SECTION = "GLOBAL".toLowerCase();
	
	private File iniFile = null;

	/**
	 * Main HASHMAP
	 */
	private HashMap sections = new LinkedHashMap();

	/**
	 * IniFile.
	 * 
	 * @param fName
	 */
	public DSIniFile(String fName) {
		this(new File(fName));

	}

	/**
	 * IniFile.
	 * 
	 * @param file
	 */
	public DSIniFile(File file) {
		this.iniFile = file;
		if (trc.isDebugEnabled())
			trc.debug("inifile = " + file.getAbsolutePath());
	}

	/**
	 * getIniFile.
	 * 
	 * @return
	 */
	public File getIniFile() {
		return iniFile;
	}

	/**
	 * @throws IOException
	 */
	public synchronized void load() throws IOException {

		if (trc.isDebugEnabled())
			trc.debug("Load " + iniFile.getAbsolutePath());

		// The file is opened before sections is reset, so a missing file throws and keeps the
		// previously loaded content. A parse error later leaves a partially filled map.
		BufferedReader reader = new BufferedReader(new FileReader(iniFile));
		try {

		// inizializza il vettore principale
		sections = new LinkedHashMap();

		String line = null;

		// array delle proprietà correnti
		HashMap section = null;

		while ((line = reader.readLine()) != null) {
			// Inizio tokenizzazione
			line = line.trim();
			if (line.length() == 0)
				continue;

			if (line.startsWith(";") || line.startsWith("#"))
				continue;

			if (line.startsWith("[")) {
				// A header without ']' makes substring throw. Headers are case-insensitive, and
				// repeated ones merge into one section.
				String sectionName = line.substring(1, line
						.lastIndexOf(']'));

				section = (HashMap) sections.get(sectionName.toLowerCase());
				if (section == null) {
					section = new LinkedHashMap();
					sections.put(sectionName.toLowerCase(), section);
				}

			} else {

				// Properties before any header go to the global section; a later [GLOBAL] header
				// reuses that same map.
				if (section == null) {
					section = new HashMap();
					sections.put(GLOBAL_SECTION, section);
				}

				int eqIndex = line.indexOf('=');

				// Splits at the first '=', so "a = b=c" gives key "a" and value "b=c". A line
				// starting with '=' or without one aborts the load. Keys are stored lower-cased,
				// as setProperty stores them and every lookup reads them, so "Subject" and
				// "subject" are one key and a repeated key overwrites the earlier value.
				if (eqIndex > 0) {
					String key = line.substring(0, eqIndex).trim();
					String value = line.substring(eqIndex + 1).trim();

					section.put(key.toLowerCase(), value);
				} else {
					throw new IOException("Invalid property [" + line + "]");
				}
			}
		}

		} finally {
			reader.close();
		}
	}

	/**
	 * setProperty.
	 * 
	 * @param section
	 * @param key
	 * @param value
	 */
	public synchronized void setProperty(String section, String key, String value)
			throws DSIOException {

		if (trc.isDebugEnabled())
			trc.debug("Set key: " + key + " with value: " + value + " in section: " + section);

		HashMap properties = null;

		properties = (HashMap) sections.get(section.toLowerCase());
		
		if (properties == null) {
			properties = new LinkedHashMap();
			sections.put(section.toLowerCase(), properties);
		}

		// Keys are stored lower-cased. A null key or value still leaves the section created.
		if (key != null && value != null)				
			properties.put(key.toLowerCase(), value);		

	}

	/**
	 * getProperty.
	 * 
	 * @param section
	 * @param key
	 * @return
	 */
	public synchronized String getProperty(String section, String key)
			throws DSIOException {

		if (trc.isCallEnabled())
			trc.call("getProperty", new Object[] { "section", section, "key", key });

		HashMap properties = null;

		properties = (HashMap) sections.get(section.toLowerCase());

		// An unknown section or key gives null; a null section or key throws NullPointerException.
		String property = properties == null ? null : (String) properties.get(key.toLowerCase());

		if (trc.isCallEnabled())
			trc.ret("getProperty", property);

		return property;

	}

	/**
	 * @throws IOException
	 */
	public synchronized void save() throws IOException {

		if (trc.isDebugEnabled())
			trc.debug("save");

		BufferedWriter writer = new BufferedWriter(new FileWriter(iniFile,
				false));

		// Salvo la sezione GLOBAL come prima!
		
		HashMap glbProperties = (HashMap) sections.get(GLOBAL_SECTION.toLowerCase());
		// Global properties are written first with no header, so load puts them back into the
		// global section.
		if(glbProperties!=null) {
			saveSection(writer, null, glbProperties);
		}

		
		for (Iterator iterator = sections.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			
			if(!GLOBAL_SECTION.equalsIgnoreCase((String) entry.getKey())) {
				saveSection(writer, (String) entry.getKey(), (HashMap) entry.getValue());
			}
			// A blank line follows every entry, including the skipped global one.
			writer.newLine();
			
		}
		
		writer.close(); // Chiude il writer scaricando il buffer sul file

		// The sleep runs while holding this object's lock, so other synchronized calls wait an
		// extra 200 ms. Interruption is swallowed.
		try {
			// Attendo un po prima di abbandonare la procedura
			Thread.sleep(DEFAULT_STORE_WAIT);

		} catch (InterruptedException e) {
			;
		}

	}

	public synchronized void delProperty(String section, String key) throws DSIOException {
		HashMap currSection = null;
		currSection = (HashMap) sections.get(section.toLowerCase());
		if(currSection!=null) {
			currSection.remove(key.toLowerCase());
		}
	}
	
	/**
	 * Metodo di utilita
	 * 
	 * @param writer
	 * @param name
	 * @param properties
	 * @throws IOException
	 */
	private void saveSection(BufferedWriter writer, String name,
			HashMap properties) throws IOException {

		if (name != null && name.length() != 0) {
			writer.write("[" + name.toUpperCase() + "]");

		}

		writer.newLine();

		Iterator iterator = properties.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry property = (Map.Entry) iterator.next();
			writer.write(property.getKey() + "=" + property.getValue());
			writer.newLine();
		}
	}

	/**
	 * Returns the internal map itself, outside the lock; changes through it show up in later save
	 * calls.
	 */
	public HashMap getSections() throws DSIOException {
		return sections;
	}

	public HashMap getProperties(String section) throws DSIOException {
		return (HashMap) sections.get(section.toLowerCase());
	}

}
