/*
 * Builds a client license as a PKCS12 keystore stored under the alias "cl". The first constructor
 * takes the organization, remaining validity, private key and certificate from the server license,
 * the contract code from the instance license, and the given server name, and hands them to the
 * keystore license base class. The second constructor only wraps an existing license id.
 */
package com.evvador.dstk.license;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.IOException;

public class DSClientLicense extends DSKeyStoreLicense {
    private DSTrc trc = DSLogFactory.getTrc("F_LICENSE",DSClientLicense.class);
    public static final String DSTK_CLIENT_LIC_ALIAS = "cl";

    /**
     * Package-private, so client licenses are issued through
     * DSInstanceLicense.createClientLicense, which checks the instance quota first; the keystore's
     * key and certificate come from the server license.
     */
    DSClientLicense(DSServerLicense serverLic, DSInstanceLicense instanceLic, String serverName, String licenseFile, String password) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException,DSCertificateException, DSSignatureException, DSPasswordNotFoundException, DSGenericException, IOException, DSUnrecoverableKeyException
	{
        super(  "PKCS12",
                licenseFile,
                DSTK_CLIENT_LIC_ALIAS,
                password,
                serverLic.getOrganization(),
                instanceLic.getContractCode(),
                serverName,
                serverLic.getRemainingValidity(),
		serverLic.getPrivateKey(),
		serverLic.getCertificate());

	}

    /**
     * Builds a license from its id alone, with no keystore file, password or key material.
     */
    public DSClientLicense(DSLicenseId id) {
        super(id);
    }
}
