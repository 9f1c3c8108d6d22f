package com.evvador.dstk.ssh;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * An <code>OsshEntry</code> is a utility-class to store one known hosts or
 * authorized keys line.
 */
public class OsshEntry {

	// Multiple hosts can be stored in the same entry
	private String[] hosts = null;
	// Port (if != 22 -> store [host]:port)
	private int port = 22;
	// algorithm
	private String algorithm = null;
	// public key in OpenSSH format
	private String key = null;
	// true for a known host entry, false for an authorized key
	private boolean isPKHost = true;

	public OsshEntry(String host, String algorithm, String key, boolean isPKHost) {
		this(host, algorithm, key, 22, isPKHost);
	}

	public OsshEntry(String host, String algorithm, String key, int port,
			boolean isPKHost) {
		this(new String[] { host }, algorithm, key, port, isPKHost);
	}

	/**
	 * The hosts array is stored by reference, so later changes to it show through this entry. If
	 * the setters change hosts, port or algorithm while the entry is in an OSshManager, it stays
	 * filed under the old lookup key.
	 */
	public OsshEntry(String[] hosts, String algorithm, String key, int port,
			boolean isPKHost) {
		this.hosts = hosts;
		this.algorithm = algorithm;
		this.key = key;
		this.port = port;
		this.isPKHost = isPKHost;
	}

	public String[] getHosts() {
		return hosts;
	}

	/**
	 * Hosts are joined with commas, as in OSshManager's lookup key. An empty array returns null.
	 */
	public String getHostsAsString() {
		String host = null;
		for (int i = 0; i < hosts.length; i++) {
			host = (host == null) ? hosts[i] : host + hosts[i];
			if (hosts.length > (i + 1))
				host += ",";
		}
		return host;
	}

	public void setHosts(String[] hosts) {
		this.hosts = hosts;
	}

	/**
	 * @return Returns the port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            The port to set.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return Returns the algorithm.
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * @param algorithm
	 *            The algorithm to set.
	 */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * @return Returns the key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            The key to set.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return Returns the isPKHost.
	 */
	public boolean isPKHost() {
		return isPKHost;
	}

	/**
	 * @param isPKHost
	 *            The isPKHost to set.
	 */
	public void setPKHost(boolean isPKHost) {
		this.isPKHost = isPKHost;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The layout matches the lines written by OSshManager.save().
		StringBuffer s = new StringBuffer();
		if (this.isPKHost) {
			// The default port is not written
			if (this.port != 22) {
				s.append("[");
				s.append(this.getHostsAsString());
				s.append("]:");
				s.append(this.port);
			} else {
				s.append(this.getHostsAsString());
			}

			s.append(" ");
			s.append(this.algorithm);
			s.append(" ");
			s.append(this.key);
		} else {
			s.append(this.algorithm);
			s.append(" ");
			s.append(this.key);
			s.append(" ");
			s.append(this.getHostsAsString());
		}
		return s.toString();
	}

	public String getFingerprint(String hashing) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException {
		// The stored key string is parsed each time this is called; the hashing name is passed
		// through unchanged.
		DSSshPublicKey pubKey = new DSSshPublicKey(key);
		return pubKey.getOpenSSHFingerprint(hashing);
	}
}
