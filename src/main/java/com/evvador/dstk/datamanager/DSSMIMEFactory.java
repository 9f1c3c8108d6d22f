/*
 * Creates DSSMIME data managers and configures each one from DSConfig defaults overridden by
 * factory attributes. getInstance selects a truststore path by the CDB type, pairs it with the
 * factory properties as certificate-path validation parameters, and then sets the symmetric
 * algorithm, the signers and any configured envelope recipients.
 */
package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSCertStoreNotSupportedException;
import com.evvador.dstk.DSConfig;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.esb.DSMediation;
import com.evvador.dstk.log.DSMessages;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Factory creating DSSMIME data managers.
 */
public class DSSMIMEFactory extends DSDataManagerFactory {
    static final String _RCSID = "$Id: DSSMIMEFactory.java,v 1.15 2007-10-26 13:57:55 user2 Exp $";
    private static final long serialVersionUID = 20060718140400L;

    public DSSMIMEFactory(Properties props) {
        super(props);
    }

    public DSSMIMEFactory(Attributes attrs) throws NamingException {
        super(attrs);
    }
    
    public DSSMIMEFactory() { /* Makes the default constructor available to subclasses */ }

    public DSSMIMEFactory(URI uri) {
        super(uri);
    }

	public DSMediation getInstance()
		throws NamingException, DSNoSuchProviderException,
        DSCertStoreNotSupportedException {
		DSDataManager mediation = new DSSMIME(this);

        // Get default Parameters
        DSConfig conf = DSConfig.getInstance();
        // Compared case-insensitively: "JKS" takes the JKSName property, "Legacy" is rejected, and
        // any other value falls back to CDBName.
        String type = conf.getProperty("CDB", "Type");
        String defTrustStorePath = null;
        if (type.equalsIgnoreCase("JKS")) {
            defTrustStorePath = conf.getProperty("CDB", "JKSName");
        } else if (type.equalsIgnoreCase("Legacy")) {
            throw new DSCertStoreNotSupportedException(-535298048, 
            			1859, DSMessages.format("DSTK0038", type));
        } else {
            defTrustStorePath = conf.getProperty("CDB", "CDBName");
        }
        // A dstkCDBJKSName attribute replaces the configured path; without it the default chosen
        // above is used.
        String truststorePath = getAttribute("dstkCDBJKSName", defTrustStorePath);
        
        Properties certPathValidationParameters = getProperties();

        DSCertStoreParameters parameters = new DSCertStoreParameters(
            truststorePath, certPathValidationParameters
        );
        mediation.setCertStoreParameters(parameters);
        
        // Encryption Algorithm to use
        String encryptionAlgorithm = getAttribute(
        	"dstkSymmetricCipherAlgorithm",
            "1.2.840.113549.3.7");
        mediation.setEncryptionAlgorithm(encryptionAlgorithm);

		// Signers
        mediation.setSignerKeyStore( getSigners());

		// Envelope recipients, if configured
        String[] recipients = getAttributeValues("dstkEnvelopeRecipient");
        // Recipients are set only when the attribute exists; otherwise the new instance is left
        // with whatever recipients DSSMIME starts with.
        if( recipients != null)
        	mediation.setRecipients( recipients);
		return mediation;
	}

    /**
     * Does nothing; instances hold no resources that this factory releases.
     */
    public void releaseInstance() {
    }
}
