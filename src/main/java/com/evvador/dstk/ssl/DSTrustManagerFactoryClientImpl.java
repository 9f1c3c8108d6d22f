/*
 * Client-side trust manager factory service: both engineInit forms forward to the shared
 * internalEngineInit of DSTrustManagerFactoryImpl with isServer set to false.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSKeyStoreException;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

public class DSTrustManagerFactoryClientImpl extends
		DSTrustManagerFactoryImpl {

	public DSTrustManagerFactoryClientImpl() {
		super();
	}

	@Override
	protected void engineInit(KeyStore keyStore) throws DSKeyStoreException {
		super.internalEngineInit(keyStore,false);
	}

	@Override
	protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws DSInvalidAlgorithmParameterException {
		super.internalEngineInit(managerFactoryParameters,false);
	}
}
