/*
 * Client-side key manager factory engine. Both init forms pass isServer as false into the shared
 * internalEngineInit, so every configuration lookup uses client settings. The parameters form
 * unpacks the keystore, password, hostname and port from DSManagerFactoryParameters. Any other
 * spec, including null, starts with a null keystore and password, which leaves the keystore choice
 * to configuration.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

public class DSKeyManagerFactoryClientImpl extends DSKeyManagerFactoryImpl
{
	private static DSTrc trc = DSLogFactory.getTrc( "F_SSL", DSKeyManagerFactoryClientImpl.class );

	@Override
	public void engineInit( final KeyStore ks, char[] password ) throws DSKeyStoreException, DSNoSuchAlgorithmException,
			DSUnrecoverableKeyException
	{
		super. internalEngineInit( ks, password, false );
	}

	@Override
	public void engineInit( final ManagerFactoryParameters spec ) throws InvalidAlgorithmParameterException
	{
		try
		{
			if ( spec instanceof DSManagerFactoryParameters )
			{
				DSManagerFactoryParameters dsspec = ( DSManagerFactoryParameters )spec;
				// Passing hostname and port lets the configuration pick per-endpoint client
				// settings such as the cryptosystem, token name and key alias.
				super. internalEngineInit( dsspec. getKs(), dsspec. getPassword(), false,
																		dsspec. getHostname(),
																		dsspec. getPort() );
			}
			else super. internalEngineInit( null, null, false );
		}
		catch ( Exception e )
		{
			// Any DSException keeps its facility and reason codes in the rethrown exception, with
			// the original set as the cause.
			if ( e instanceof DSException )
			{
				DSException dse = ( DSException )e;
				InvalidAlgorithmParameterException inv = new InvalidAlgorithmParameterException( dse. getMessage() );
				inv. initCause( dse );
				throw new DSInvalidAlgorithmParameterException( inv, dse. getFacilityCode(), dse. getReasonCode() );
			}

			// Other failures, such as runtime exceptions, are wrapped so that engineInit only
			// surfaces InvalidAlgorithmParameterException.
			InvalidAlgorithmParameterException inv = new InvalidAlgorithmParameterException( e. getMessage() );
			inv. initCause( e );

			throw inv;
		}
	}
}
