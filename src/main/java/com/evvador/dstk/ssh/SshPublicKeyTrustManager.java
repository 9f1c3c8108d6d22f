/*
 * Answers trust checks using two OSshManager instances loaded at construction from the configured
 * known-hosts and authorized-keys files. Clients are matched by key value alone against authorized
 * keys, and servers by exact hosts, port, algorithm and key against known hosts. A file that is
 * absent at construction leaves its manager null, so every check against it returns false.
 */
package com.evvador.dstk.ssh;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSIOException;

import java.io.File;
import java.io.IOException;

public class SshPublicKeyTrustManager {
	private OSshManager authorizedKeys = null;
	private OSshManager knownHosts = null;

	public SshPublicKeyTrustManager() throws DSIOException {
		File f = DSConfig.getInstance().getSSHKnownHostsFile();
		if (f.exists())
			knownHosts = new OSshManager(f.getAbsolutePath());

		f = DSConfig.getInstance().getSSHAuthorizedKeysFile();
		if (f.exists())
			authorizedKeys = new OSshManager(f.getAbsolutePath());
	}

	public boolean checkClientTrusted(OsshEntry entry) throws IOException {
		// Only the key string is used, so any authorized-keys line with the same OpenSSH key
		// matches whatever hosts the entry names.
		DSSshPublicKey pubKey = new DSSshPublicKey(entry.getKey());
		return containsKey(pubKey, false);
	}

	public boolean checkServerTrusted(OsshEntry entry) throws IOException {
		return containsEntry(entry, true);
	}

	private boolean containsKey(DSSshPublicKey key, boolean isPKHost)
			throws IOException {
		if (isPKHost) {
			if (knownHosts != null) {
				return knownHosts.containsKey(key, isPKHost);
			}
		} else {
			if (authorizedKeys != null) {
				return authorizedKeys.containsKey(key, isPKHost);
			}
		}
		return false;
	}

	private boolean containsEntry(OsshEntry entry, boolean isPKHost) {
		if (isPKHost) {
			if (knownHosts != null) {
				return knownHosts.containsEntry(entry);
			}
		} else {
			if (authorizedKeys != null) {
				return authorizedKeys.containsEntry(entry);
			}
		}
		return false;
	}
}
