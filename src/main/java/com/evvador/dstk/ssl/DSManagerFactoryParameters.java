/*
 * Carries the settings a DS trust manager factory is initialized with, as a javax.net.ssl
 * ManagerFactoryParameters value. Each constructor fills a different group of fields and leaves
 * the rest at their defaults, and the setters can change any field afterwards.
 * DSTrustManagerFactoryImpl accepts only this type, and when it builds its trust manager it reads
 * the cert store parameters, path checkers, certificate validators, hostname and port from it.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSX509CertificateValidator;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

public class DSManagerFactoryParameters implements ManagerFactoryParameters {
	private DSCertStoreParameters certStoreParams;
	/**
	 * Null until a constructor or setter supplies validators; the fields below also stay null, and
	 * port stays -1, unless they are set.
	 */
	private DSSessionValidator[] sslSessionValidators = null;
	private DSCertPathChecker[] sslCertPathCheckers = null;
	private DSX509CertificateValidator[] x509CertificateValidators = null;
	private KeyStore ks = null;
	private char[] password = null;
	private int port = -1;
	private String hostname = null;

	/**
	 * With verifyHostname true the session validators become a one-element array holding a
	 * DSHostNameValidator; with false they remain null.
	 */
	public DSManagerFactoryParameters(final DSCertStoreParameters certStoreParams, final boolean verifyHostname) {
		super();

		if (verifyHostname == true) {
			this.sslSessionValidators = new DSSessionValidator[1];
			this.sslSessionValidators[0] = new DSHostNameValidator();
		}

		this.certStoreParams = certStoreParams;
	}

	public DSManagerFactoryParameters(final DSCertStoreParameters certStoreParams, final DSCertPathChecker[] sslCertPathCheckers,
				final DSX509CertificateValidator[] x509CertificateValidators, final DSSessionValidator[] sslSessionValidators) {
		super();

		this.certStoreParams = certStoreParams;
		this.sslCertPathCheckers = sslCertPathCheckers;
		this.sslSessionValidators = sslSessionValidators;
		this.x509CertificateValidators = x509CertificateValidators;
	}

	/**
	 * Fills only the key store, password, hostname and port, so certStoreParams stays null;
	 * DSTrustManagerFactoryImpl then falls back to DSCertStoreParameters.getDefault().
	 */
	public DSManagerFactoryParameters(final KeyStore ks, final char[] password, final String hostname, final int port) {
		this.ks = ks;
		this.password = password;
		this.hostname = hostname;
		this.port = port;
	}

	public DSCertStoreParameters getCertStoreParams() {
		return this.certStoreParams;
	}

	public void setCertStoreParams(DSCertStoreParameters certStoreParams) {
		this.certStoreParams = certStoreParams;
	}

	/**
	 * Getters and setters hand over the array and object references as given, without copying
	 * them.
	 */
	public DSSessionValidator[] getSslSessionValidators() {
		return this.sslSessionValidators;
	}

	public void setSslSessionValidators(final DSSessionValidator[] sslSessionValidators) {
		this.sslSessionValidators = sslSessionValidators;
	}

	public DSCertPathChecker[] getSslCertPathCheckers() {
		return this.sslCertPathCheckers;
	}

	public void setSslCertPathCheckers(final DSCertPathChecker[] sslCertPathCheckers) {
		this.sslCertPathCheckers = sslCertPathCheckers;
	}

	public DSX509CertificateValidator[] getX509CertificateValidators() {
		return this.x509CertificateValidators;
	}

	public void setX509CertificateValidators(final DSX509CertificateValidator[] certificateValidators) {
		this.x509CertificateValidators = certificateValidators;
	}

	public KeyStore getKs() {
		return this.ks;
	}

	public void setKs(KeyStore ks) {
		this.ks = ks;
	}

	public char[] getPassword() {
		return this.password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getHostname() {
		return this.hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
}
