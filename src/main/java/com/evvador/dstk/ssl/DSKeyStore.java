/*
 * Subclasses KeyStore so that code in this package can build one from a given SPI, provider and
 * type.
 */
package com.evvador.dstk.ssl;

import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;

public class DSKeyStore extends KeyStore
{
	protected DSKeyStore( KeyStoreSpi keyStoreSpi, Provider provider, String type )
	{
		super( keyStoreSpi, provider, type );
	}
}
