/*
 * Base trust manager factory service that holds a single DynamicX509TrustManager built by one of
 * two init paths, which the concrete client and server subclasses call with their isServer flag.
 * The KeyStore path builds the manager with no arguments and reads the key store only to list its
 * entries in debug logging. The parameters path requires DSManagerFactoryParameters and passes on
 * its cert store settings, checkers, validators, hostname and port. engineGetTrustManagers may be
 * called only after one of these paths has succeeded.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

public abstract class DSTrustManagerFactoryImpl extends TrustManagerFactorySpi {
	static final String _RCSID = "$Id $";
	private static DSTrc trc = DSLogFactory.getTrc("F_SSL", DSTrustManagerFactoryImpl.class);
	/**
	 * Replaced on each successful init; holds exactly one trust manager.
	 */
	TrustManager[] managers = null;
	private boolean isInitialized = false;

	@Override
	protected TrustManager[] engineGetTrustManagers() {

		if (trc.isCallEnabled()) {
			trc.call("engineGetTrustManagers");
		}
		try {
			// Before any successful init the getter throws IllegalStateException instead of
			// returning null.
			if (!isInitialized) {
				throw new IllegalStateException(DSMessages
						.getString("DSTK0185"));
			}

			return managers;
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("engineGetTrustManagers");
			}
		}

	}

	@Override
	protected abstract void engineInit(KeyStore keyStore)
			throws DSKeyStoreException;

	protected void internalEngineInit(KeyStore keyStore, boolean isServer) throws DSKeyStoreException {
		if (trc.isCallEnabled()) {
			trc.call("engineInit", new Object[] { "keyStore", keyStore });
		}

		try {
			try {
				// A DSCertStoreException from the trust manager constructor is rethrown as a
				// DSKeyStoreException that keeps its facility and reason codes, and isInitialized
				// is left unchanged.
				managers = new TrustManager[] { new DynamicX509TrustManager() };
			} catch (DSCertStoreException e) {
				throw new DSKeyStoreException(e, e.getFacilityCode(), e
						.getReasonCode());
			}
			
			isInitialized = true;

			// Debug-only listing of key store entries, numbered from 1. At trace level it prints
			// the full certificate text, and otherwise the subject name for X.509 entries. Any
			// exception is swallowed, so this logging can never fail the init.
			if (trc.isDebugEnabled() && keyStore != null) {
				try {
					Enumeration enumeration = keyStore.aliases();
					int i = 0;
					while (enumeration.hasMoreElements()) {
						i++;
						String alias = (String) enumeration.nextElement();
						trc.debug("KEY [" + i + "]");
						Certificate cert = keyStore.getCertificate(alias);
						if (cert instanceof X509Certificate) {
							X509Certificate xcert = (X509Certificate) cert;
							if (trc.isTraceEnabled())
								trc.trace(
										xcert.toString());
							else
								trc.debug(xcert.getSubjectDN());
						} else
							trc.debug(cert.toString());
					}
				} catch (Exception e) {
				}//debug only
			}
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("engineInit");
			}
		}
	}

	@Override
	protected abstract void engineInit(ManagerFactoryParameters managerFactoryParameters) throws DSInvalidAlgorithmParameterException;
	
	protected void internalEngineInit(ManagerFactoryParameters managerFactoryParameters, boolean isServer) throws DSInvalidAlgorithmParameterException {
		if (trc.isCallEnabled()) {
			trc.call("engineInit", new Object[] { "managerFactoryParameters",
					managerFactoryParameters });
		}
		
		try {
			DSCertStoreParameters certParams;
			// The instanceof test is also false for null, so null parameters are rejected here
			// too.
			if (!(managerFactoryParameters instanceof DSManagerFactoryParameters)) {
				if (trc.isWarnEnabled())
					trc.warn("DSTrustManagerFactory initialization failed: provided prarameters are not instance of DSManagerFactoryParameters");
				throw new DSInvalidAlgorithmParameterException(
					new InvalidAlgorithmParameterException(DSMessages.getString("DSTK0186")),
					-531300352,
					1632);
			}
			DSManagerFactoryParameters dsparams = (DSManagerFactoryParameters)managerFactoryParameters;
			certParams = dsparams.getCertStoreParams();
			// Missing cert store parameters fall back to the default store. A failure there
			// becomes a DSInvalidAlgorithmParameterException with the cert store error as its
			// cause and its facility and reason codes kept.
			if(certParams==null){
				try {
					certParams = DSCertStoreParameters.getDefault();
				} catch (DSCertStoreException e) {
					InvalidAlgorithmParameterException inv = new InvalidAlgorithmParameterException(e.getMessage());
					inv.initCause(e);
					throw new DSInvalidAlgorithmParameterException(
							inv,
							e.getFacilityCode(),
							e.getReasonCode());
				}
			}

			managers = new TrustManager[] {new DynamicX509TrustManager(
								certParams,
								dsparams.getSslCertPathCheckers(),
								dsparams.getX509CertificateValidators(),
								dsparams.getHostname(),
								dsparams.getPort()) };
			
			isInitialized = true;
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("engineInit");
			}
		}
	}

}
