package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.esb.DSMediation;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * DSCMSFactory is an object factory with an instance of DSCMS object. 
 */
public abstract class DSCMSFactory extends DSDataManagerFactory {
	
	final static String    _RCSID    = "$Id$";
	private static DSTrc   trc       = DSLogFactory.getTrc("F_HTTP", DSCMSFactory.class);
	/** This attribute must be here to avoid a java.io.InvalidClassException
	 *  ("local class incompatible" exceptions if an upgrade with different attributes is done */
	private static final long serialVersionUID = 200703091928L;
	
	public DSCMSFactory(Properties props) {
		super(props);
	}

	public DSCMSFactory(Attributes attrs) throws NamingException {
		super(attrs);
	}

	public DSCMSFactory() {
	}

	public DSCMSFactory(URI url) {
		super(url);
	}

	/**
	 * Subclasses supply the concrete data manager; getInstance configures it.
	 */
	protected abstract DSDataManager newInstance();
	
	/**
	 * Gets a DSCMSMixedMediation instance for processing
	 */
	public DSMediation getInstance() throws NamingException, DSNoSuchProviderException, DSCertStoreNotSupportedException{
		// Builds and configures a new data manager on every call. Nothing is cached or shared
		// between callers.
		if (trc.isCallEnabled()) trc.call("getInstance");
		DSDataManager handler = null;
		try{
			handler =  newInstance();

			//Setup the information needed for the verification and optional decription
			DSConfig conf = DSConfig.getInstance();

			// Get certStore configuration parameters globally from configuration file
			String type = conf.getProperty("CDB", "Type");
			String defTrustStorePath = null;
			// A "Legacy" store type is rejected. "JKS" uses JKSName, and any other type uses
			// CDBName.
			if (type.equalsIgnoreCase("JKS"))
				defTrustStorePath = conf.getProperty("CDB", "JKSName");
			else if (type.equalsIgnoreCase("Legacy"))
				throw new DSCertStoreNotSupportedException(-535298048, 1859, DSMessages.format("DSTK0038", type));
			else
				defTrustStorePath = conf.getProperty("CDB", "CDBName");
			// A per-factory dstkCDBJKSName overrides the trust store path from the global
			// configuration.
			String trustStorePat=getAttribute("dstkCDBJKSName",defTrustStorePath);

			Properties validationProperties = getProperties();

			DSCertStoreParameters parameters = new DSCertStoreParameters(trustStorePat, validationProperties );
			
			handler.setCertStoreParameters(parameters);
			
			String encryptionAlgorithm = getAttribute("dstkSymmetricCipherAlgorithm", 
					"1.2.840.113549.3.7");
			handler.setEncryptionAlgorithm(encryptionAlgorithm);

			handler.setSignerKeyStore(getSigners());

			// Check for recipients of a pkcsEnvelopedData
			String recipients[] = getAttributeValues("dstkEnvelopeRecipient");
			// Recipients are set only when dstkEnvelopeRecipient has values; otherwise the handler
			// keeps its default.
			if (recipients != null)	handler.setRecipients(recipients);
			
		} finally {
			// The return trace logs handler even when an exception is propagating, in which case
			// it may be null or not fully configured.
			if (trc.isCallEnabled()) trc.ret("getInstance",handler);		
		}
		return handler;
	}

	/**
	 * Releases resources held by this factory.
	 * To be overridden.
	 */
	public void releaseInstance() {
	}
}
