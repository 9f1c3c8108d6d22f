/*
 * Extends the strict trust manager so that each check consults DSSSLConfig for the stored hostname
 * and port. The client and server check switches return the configured settings. When hostname
 * matching is configured, the validator list gains a common name validator for the host. The
 * hostname and port must be set, for example through the five-argument constructor, before these
 * lookups can key on them; otherwise the lookups see a null hostname and port -1.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.datamanager.DSX509CertificateValidator;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

public class DynamicX509TrustManager extends StrictX509TrustManager {
	private static final DSTrc trc = DSLogFactory.getTrc("F_SSL",
			DynamicX509TrustManager.class);

	public DynamicX509TrustManager() throws DSCertStoreException {
		super();
	}

	public DynamicX509TrustManager(DSCertStoreParameters parameters) {
		super(parameters);
	}

	public DynamicX509TrustManager(DSCertStoreParameters parameters,
			DSCertPathChecker[] sslCertPathCheckers,
			DSX509CertificateValidator[] x509CertificateValidators) {
		super(parameters, sslCertPathCheckers, x509CertificateValidators);
	}

	public DynamicX509TrustManager(DSCertStoreParameters parameters,
			DSCertPathChecker[] sslCertPathCheckers,
			DSX509CertificateValidator[] x509CertificateValidators,
			String hostname, int port) {
		super(parameters, sslCertPathCheckers, x509CertificateValidators);
		// Hostname and port are stored only after the super constructor has run, so the config
		// lookups below can key on them.
		super.setHostname(hostname);
		super.setPort(port);
	}

	@Override
	public boolean isCheckClientTrustedEnabled() {
		if (trc.isCallEnabled()) trc.call("isCheckClientTrustedEnabled");

		// Starts as true. If the config call throws, the exception propagates and the finally
		// block traces this initial value instead of a real result.
		boolean result=true;
		try {
			result = DSSSLConfig.getInstance().isClientAuthEnabled(
					super.getHostname(), super.getPort(), true);

		} finally {
			if (trc.isCallEnabled())
				trc.ret("isCheckClientTrustedEnabled", new Boolean(result));
		}
		return result;
	}
	
	@Override
	public boolean isCheckServerTrustedEnabled() {
		if (trc.isCallEnabled()) trc.call("isCheckServerTrustedEnabled");

		boolean result=true;
		try {
			result = DSSSLConfig.getInstance().isServerAuthEnabled(
					super.getHostname(), super.getPort(), false);

		} finally {
			if (trc.isCallEnabled())
				trc.ret("isCheckServerTrustedEnabled", new Boolean(result));
		}
		return result;
	}

	/**
	 * Returns the registered validators, extended with a hostname validator
	 * when server hostname matching is enabled.
	 */
	@Override
	public DSX509CertificateValidator[] getX509CertificateValidators(boolean isServer) {

		DSX509CertificateValidator[] validators = super.getX509CertificateValidators();

		// checkServerTrusted asks with false, so only the server-side list is extended. This needs
		// host matching enabled for this host and port, and a non-null hostname.
		if (! isServer &&  DSSSLConfig.getInstance().isServerHostMatchEnabled(super.getHostname(), super.getPort(), isServer) 
				&& super.getHostname() != null) {
			if (validators == null || validators.length == 0) {
				validators = new DSX509CertificateValidator[] { new DSCommonNameValidator(
						super.getHostname()) };
			} else {

				// Copies the registered validators and appends the hostname check last; for
				// example, two validators become three, with the DSCommonNameValidator at index 2.
				DSX509CertificateValidator[] newvalidators = new DSX509CertificateValidator[validators.length + 1];
				for (int i = 0; i < validators.length; i++) {
					newvalidators[i] = validators[i];
				}
				// add hostname validation
				newvalidators[newvalidators.length - 1] = new DSCommonNameValidator(
						super.getHostname());
				validators = newvalidators;
			}

			if (trc.isInfoEnabled())
				trc.info("Enabled SSL Server hostname validation for '"
						+ super.getHostname() + "'");

		} else {
			validators = super.getX509CertificateValidators();
		}

		return validators;
	}
}
