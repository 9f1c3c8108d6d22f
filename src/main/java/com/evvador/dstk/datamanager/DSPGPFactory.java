/*
 * Abstract factory base whose initInstance configures a DSPGP from this factory's attributes:
 * trust store name, symmetric cipher, signers and envelope recipients.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSConfig;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public abstract class DSPGPFactory extends DSDataManagerFactory 
{

	public DSPGPFactory(Attributes attrs) throws NamingException
	{
		super(attrs);
	}
	
	public DSPGPFactory() 
	{
		super();
	}
	
	public DSPGPFactory(URI uri) {
	    super(uri);
	}
	
	public DSPGPFactory(Properties props) {
	    super(props);
	}

    protected void initInstance(DSPGP instance, DSConfig conf) {
		String truststorePath = getAttribute("dstkCDBPGPName");

		DSCertStoreParameters parameters = new DSCertStoreParameters(truststorePath);
		instance.setCertStoreParameters(parameters);

		// The given identifier is used whenever no cipher attribute is configured.
		String encryptionAlgorithm = getAttribute("dstkSymmetricCipherAlgorithm", "1.2.840.113549.3.7");
		instance.setEncryptionAlgorithm(encryptionAlgorithm);

		instance.setSignerKeyStore(getSigners());

		String[] recipients = getAttributeValues("dstkEnvelopeRecipient");
		// Recipients are applied only when the lookup returns values; otherwise the instance keeps
		// its current recipients.
		if (recipients != null)
		    instance.setRecipients(recipients);
	}

}
