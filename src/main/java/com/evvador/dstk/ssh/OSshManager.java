package com.evvador.dstk.ssh;

import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.tools.certedit.CerteditCommand;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The <code>OSshManager</code> class manages a <code>knownhosts</code> and a
 * <code>authorized_keys</code> files formatted according to OpenSSH software.
 * See the man pages of SSH to learn more about the format and details.
 * Note that the added functionality here is:
 * - Supporting ebics-rsa algorithm
 *  
 */
public class OSshManager {

	/**
	 * Entries keyed by "[hosts]:port algorithm".
	 */
	private LinkedHashMap map = new LinkedHashMap();

	private File osshFile = null;
	private static DSTrc trc = DSLogFactory.getTrc("F_CDB", OSshManager.class);

	public OSshManager(String fileName) throws DSIOException {
		osshFile = new File(fileName);
		load();
	}

	/**
	 * Store the file in memory. The difference between authorized
	 * and known files is that in the former case the first field is not the
	 * host(s) but the algorithm (among ssh-rsa, ssh-dss, ebics-rsa).
	 * 
	 * @throws DSIOException 
	 */
	private void load() throws DSIOException {
		if (trc.isCallEnabled())
			trc.call("load");
		try {
			if (osshFile.exists()) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(osshFile));
					// Read all entries and put them in the map.
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Only considers non blank lines
						if (line.length() == 0)
							continue;
						// Discarding all lines that are comments
						if (line.startsWith(";"))
							continue;
						if (line.startsWith("#"))
							continue;

						// trimming the line
						line = line.trim();

						// Authorized keys lines start with the algorithm, known hosts lines with the hosts.
						int index = line.indexOf(" ");
						// Lines whose first word is a supported algorithm are parsed as authorized
						// keys and all others as known hosts, so a known-hosts line whose host is
						// literally "ssh-rsa" would be misread. Comment markers are tested before
						// trimming, so they only count in the first column.
						if (index > 0) {
							String firstWord = line.substring(0, index).trim();
							if (isAlgorithmSupported(firstWord))
								addAuthorizedKeysEntry(line);
							else
								addKnownHostsEntry(line);
						} else {
							if (trc.isDebugEnabled())
								trc.debug("Ignoring malformed line: " + line);
						}
					}
				} finally {
					if (reader != null)
						reader.close();
				}
			}
		} catch (IOException e) {
			// Any read failure aborts the whole load; entries parsed before the failure stay in
			// the map.
			throw new DSIOException(e, -535298048, 1680);
		} finally {
			if (trc.isCallEnabled())
				trc.ret("load");
		}
	}

	/**
	 * Add an entry related to known_hosts format (see ssh manpage).
	 * 
	 * @param line
	 */
	private void addKnownHostsEntry(String line) throws DSIOException {
		String host = null;
		// Port 22, the SSH port, is the value meaning "no port given"; save() writes such entries
		// without brackets.
		int port = 22;
		String algorithm = null;
		String key = null;
		try {
			// Get the first field: "hosts".
			int index = line.indexOf(" ");
			if (index > 0) {
				host = line.substring(0, index).trim();

				// Check whether the port information is specified
				int portIndex = host.startsWith("[") ? host.indexOf("]:") + 1 : 0;
				// Example: "[srv]:2222" has portIndex 5, giving port 2222 and host "srv". A
				// non-numeric port throws NumberFormatException, which the catch below turns into
				// a skipped line.
				if (portIndex > 0) {
					String portStr = host.substring(portIndex + 1);
					port = Integer.valueOf(portStr).intValue();
					// adjust the host value
					host = host.substring(1, portIndex - 1);
				}

				line = line.substring(index + 1).trim();
			} else {
				if (trc.isDebugEnabled())
					trc.debug("Ignoring malformed line: " + line);
				return;
			}

			index = line.indexOf(" ");
			if (index > 0) {
				algorithm = line.substring(0, index).trim();
				if (!this.isAlgorithmSupported(algorithm)) {
					if (trc.isDebugEnabled())
						trc.debug("Skipping line bacause of unsupported algorithm : "
								+ algorithm);
					return;
				}

				line = line.substring(index + 1).trim();
			} else {
				if (trc.isDebugEnabled())
					trc.debug("Ignoring malformed line: " + line);
				return;
			}

			// Everything after the algorithm, including any trailing comment text, becomes the key
			// string.
			if (line.length() > 0)
				key = line;
			else {
				if (trc.isDebugEnabled())
					trc.debug("Ignoring malformed line: " + line);
				return;
			}
			if (trc.isDebugEnabled())
				trc.debug("Loaded line: " + line);
			// When two lines share hosts, port and algorithm, the first one loaded wins.
			this.addKey(host, port, algorithm, key, true);
		} catch (NumberFormatException e) {
			if (trc.isDebugEnabled())
				trc.debug("Ignoring malformed line: " + line);
		}
	}

	/**
	 * Add an entry related to authorized_keys format (see ssh manpage).
	 * 
	 * @param line
	 */
	private void addAuthorizedKeysEntry(String line) throws DSIOException {
		String algorithm = null;
		String remoteHost = null;
		String key = null;
		try {
			// Get the first field: algorithm.
			int index = line.indexOf(" ");
			if (index > 0) {
				algorithm = line.substring(0, index).trim();
				if (!this.isAlgorithmSupported(algorithm)) {
					if (trc.isDebugEnabled())
						trc.debug("Skipping line bacause of unsupported algorithm : "
								+ algorithm);
					return;
				}

				line = line.substring(index + 1).trim();
			} else {
				if (trc.isDebugEnabled())
					trc.debug("Ignoring malformed line: " + line);
				return;
			}

			// Analyse the line up
			index = line.indexOf(" ");
			if (index > 0) {
				key = line.substring(0, index).trim();
				line = line.substring(index + 1).trim();
			} else {
				if (trc.isDebugEnabled())
					trc.debug("Ignoring malformed line: " + line);
				return;
			}

			// The third field is required; a line with only an algorithm and a key is dropped.
			if (line.length() > 0)
				remoteHost = line;
			else {
				if (trc.isDebugEnabled())
					trc.debug("Ignoring malformed line: " + line);
				return;
			}

			if (trc.isDebugEnabled())
				trc.debug("Loaded line: " + line);
			// Authorized keys use port 0, so their lookup key is "[comment]:0 algorithm" and never
			// collides with a known-host entry.
			this.addKey(remoteHost, 0, algorithm, key, false);
		} catch (NumberFormatException e) {
			if (trc.isDebugEnabled())
				trc.debug("Ignoring malformed line: " + line);
		}
	}

	private boolean isAlgorithmSupported(String algorithm) {
		return "ssh-rsa".equals(algorithm) || "ssh-dss".equals(algorithm)
				|| "ebics-rsa".equals(algorithm);
	}

	/**
	 * Save the file on disk.
	 * 
	 * @throws DSIOException
	 */
	public void save() throws DSIOException {
		if (trc.isCallEnabled())
			trc.call("save");
		try {
			// The missing file and its directories are created first so the writer below can open
			// it.
			if (osshFile.exists() == false) {
				try {
					CerteditCommand.createDirs();
				} catch (DSCertStoreNotSupportedException e) {
					throw new DSIOException(e, e.getFacilityCode(), e.getReasonCode());
				}
				osshFile.createNewFile();
			}
			// The file is rewritten from the map in insertion order, so comment and malformed
			// lines from the loaded file are not written back.
			BufferedWriter writer = new BufferedWriter(new FileWriter(
					osshFile, false));
			try {
			// Loop on all elements putting them in the file.
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				OsshEntry lineEntry = (OsshEntry) entry.getValue();

				String line = null;
				if (lineEntry.isPKHost()) {
					// Default port is considered
					if (lineEntry.getPort() == 22) {
						// Both layouts are ones load() can parse again.
						line = lineEntry.getHostsAsString() + " "
								+ lineEntry.getAlgorithm() + " "
								+ lineEntry.getKey();
					} else {
						line = "[" + lineEntry.getHostsAsString() + "]:"
								+ lineEntry.getPort() + " "
								+ lineEntry.getAlgorithm() + " "
								+ lineEntry.getKey();
					}
				} else {
					line = lineEntry.getAlgorithm() + " " + lineEntry.getKey()
							+ " " + lineEntry.getHostsAsString();
				}

				if (trc.isDebugEnabled())
					trc.debug("Storing line: " + line);

				writer.write(line);
				writer.newLine();
			}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new DSIOException(e, -535298048, 1680);
		} finally {
			if (trc.isCallEnabled())
				trc.ret("save");
		}
	}

	/**
	 * Returns the key for the hosts identified by a combination of the hosts
	 * field and the algorithm.
	 */
	public String getKey(String host, int port, String algorithm) {
		return getKey(new String[] { host }, port, algorithm);
	}

	/**
	 * Returns the key for the hosts identified by a combination of the hosts
	 * field and the algorithm.
	 */
	public String getKey(String[] hosts, int port, String algorithm) {
		// The exact (hosts, port, algorithm) combination must be present, because the lookup
		// result is used without a null check.
		return ((OsshEntry) map.get(getEntryKey(hosts, algorithm, port)))
				.getKey();
	}

	public Set getEntries() {
		// This is the live entry set, so removing through it changes this manager.
		return map.entrySet();
	}

	public OsshEntry getEntryAtPos(int pos) {
		Iterator iter = map.entrySet().iterator();
		for (int i = 0; i <= pos; i++) {
			if (!iter.hasNext())
				break;
			Map.Entry entry = (Map.Entry) iter.next();
			if (i == pos - 1)
				return (OsshEntry) entry.getValue();
		}

		return null;
	}

	/**
	 * Add a new key to the system, unless an entry already exists for the
	 * same <code>(hosts, port, algorithm)</code> combination.
	 * 
	 * @param host
	 * @param algorithm
	 * @param key
	 */
	public boolean addKey(String host, String algorithm, String key,
			boolean isPKHost) throws DSIOException {
		return addKey(host, 22, algorithm, key, isPKHost);
	}

	/**
	 * Add a new key to the system, unless an entry already exists for the
	 * same <code>(hosts, port, algorithm)</code> combination.
	 * 
	 * @param host
	 * @param algorithm
	 * @param key
	 */
	public boolean addKey(String host, int port, String algorithm, String key,
			boolean isPKHost) throws DSIOException {
		return addKey(new String[] { host }, port, algorithm, key, isPKHost);
	}

	/**
	 * Add a new key to the system, unless an entry already exists for the
	 * same <code>(hosts, port, algorithm)</code> combination.
	 * 
	 * @param hosts
	 * @param algorithm
	 * @param key
	 */
	public boolean addKey(String[] hosts, int port, String algorithm,
			String key, boolean isPKHost) throws DSIOException {
		// Host order matters, so {"a","b"} and {"b","a"} are stored as two distinct entries.
		String entryKey = this.getEntryKey(hosts, algorithm, port);
		// If an entry already exists, do nothing
		if (map.get(entryKey) == null) {
			map.put(entryKey, new OsshEntry(hosts, algorithm, key, port,
					isPKHost));
			return true;
		}

		return false;
	}

	/**
	 * Remove a key to the system.
	 * 
	 * @param host
	 * @param algorithm
	 */
	public void remove(String host, String algorithm) {
		remove(host, 22, algorithm);
	}

	/**
	 * Remove a key to the system.
	 * 
	 * @param host
	 * @param algorithm
	 */
	public void remove(String host, int port, String algorithm) {
		remove(new String[] { host }, port, algorithm);
	}

	/**
	 * Remove a key to the system.
	 * 
	 * @param hosts
	 * @param algorithm
	 */
	public void remove(String[] hosts, int port, String algorithm) {
		map.remove(getEntryKey(hosts, algorithm, port));
	}

	/**
	 * Compute a hashmap key for the combination (<code>hosts</code>, <code>port</code>, <code>algorithm</code>).
	 * 
	 * @param hosts
	 * @param algorithm
	 * @return
	 */
	private String getEntryKey(String[] hosts, String algorithm, int port) {
		// Example: hosts {"a","b"}, algorithm "ssh-rsa" and port 22 give "[a,b]:22 ssh-rsa". The
		// format matches OsshEntry.getHostsAsString().
		String host = null;
		for (int i = 0; i < hosts.length; i++) {
			host = (host == null) ? hosts[i] : host + hosts[i];
			if (hosts.length > (i + 1))
				host += ",";
		}
		return "[" + host + "]:" + port + " " + algorithm;
	}

	/**
	 * Append all entries from inputFile to the system.
	 * 
	 * @param inputFile
	 * @param isPKHost
	 *            if true, the entries imported are known hosts else authorized
	 *            keys
	 * @return one array of all skipped elements
	 * @throws DSIOException
	 */
	public ArrayList bulkImport(OSshManager inputFile, boolean isPKHost)
			throws DSIOException {
		if (trc.isCallEnabled())
			trc.call("bulkImport");
		// The list holds only entries of the requested kind that were rejected because the same
		// combination already exists. Entries of the other kind are neither imported nor reported.
		ArrayList list = new ArrayList();

		try {
			// Loop on all entries of the input file.
			Iterator iterator = inputFile.getEntries().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				OsshEntry lineEntry = (OsshEntry) entry.getValue();

				// Import only entries of the requested kind; existing ones are skipped
				if (lineEntry.isPKHost() == isPKHost) {
					if (trc.isDebugEnabled()) {
						String line = "[" + lineEntry.getHostsAsString()
								+ "]:" + lineEntry.getPort()
								+ " " + lineEntry.getAlgorithm()
								+ " " + lineEntry.getKey();
						trc.debug("Importing line: " + line);
					}

					// Imports change only the in-memory map; save() is needed to persist them.
					if (!addKey(lineEntry.getHosts(), lineEntry.getPort(),
							lineEntry.getAlgorithm(), lineEntry.getKey(),
							lineEntry.isPKHost())) {
						list.add(lineEntry);
					}
				}
			}

			return list;
		} finally {
			if (trc.isCallEnabled())
				trc.ret("bulkImport", list);
		}
	}

	public int getSize(boolean isPKHost) {
		Iterator iterator = map.entrySet().iterator();
		int size = 0;
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			OsshEntry lineEntry = (OsshEntry) entry.getValue();
			if (lineEntry.isPKHost())
				size++;
		}
		// Every entry is of one kind or the other, so the other count is the remainder.
		return isPKHost ? size : map.size() - size;
	}

	/**
	 * Check whether an entry is present in the system that has the same OpenSSH
	 * key. Used by the client to verify whether a key is valid (PKHost = true)
	 * and by the server to verify that the key is trusted.
	 * 
	 * @param key
	 *            the client key to be tested
	 * @param isPKHost
	 *            true if we want to test against known hosts false if agains
	 *            authorized keys
	 * @return
	 * @throws DSIOException
	 */
	public boolean containsKey(DSSshPublicKey key, boolean isPKHost)
			throws DSIOException {
		if (trc.isCallEnabled())
			trc.call("containsKey", new Object[] { "key", key, "isPKHost",
					new Boolean(isPKHost) });
		boolean ret = false;
		try {
			if (key != null) {
				String osshKey = key.getOpenSSHKey();

				// diagnostic
				if (trc.isDebugEnabled())
					trc.debug("Searching for:\n- Server key = " + osshKey);

				// A null key, or one without an OpenSSH form, counts as not found.
				if (osshKey != null) {
					Iterator elements = map.entrySet().iterator();
					OsshEntry entry = null;
					while (elements.hasNext()) {
						entry = (OsshEntry) ((Map.Entry) elements.next())
								.getValue();

						// diagnostic
						if (trc.isTraceEnabled())
							trc.trace("Comparing with entry: "
									+ entry.toString());

						// only entries of the requested kind are considered
						if (entry.isPKHost() != isPKHost)
							continue;

						// compare the public Key values. If we find
						// a match, we can immediately stop checking and
						// accept the key.
						if (osshKey.equals(entry.getKey())) {
							ret = true;

							// diagnostic
							if (trc.isDebugEnabled())
								trc.debug("Entry FOUND!");

							break;
						}
					}
				}
			}

			// diagnostic
			if (ret == false && trc.isDebugEnabled())
				trc.debug("Entry NOT FOUND!");

			return ret;
		} catch (IOException e) {
			// An IOException raised while producing the OpenSSH form of the key is wrapped here.
			throw new DSIOException(e, -535298048, 1680);
		} finally {
			if (trc.isCallEnabled())
				trc.ret("containsKey", new Boolean(ret));
		}
	}

	public boolean containsEntry(OsshEntry entry) {
		if (trc.isCallEnabled())
			trc.call("containsEntry", new Object[] { "entry", entry });
		boolean result = false;
		try {
			if (entry != null) {
				String key = getEntryKey(entry.getHosts(),
						entry.getAlgorithm(), entry.getPort());
				// The lookup ignores the entry's isPKHost flag; a match also requires an equal key
				// string.
				OsshEntry dbentry = (OsshEntry) map.get(key);
				if (dbentry != null)
					result = dbentry.getKey().equals(entry.getKey());
			}
			return result;
		} finally {
			if (trc.isCallEnabled())
				trc.ret("containsEntry", new Boolean(result));
		}
	}
}
