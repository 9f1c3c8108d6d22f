package com.evvador.dstk.http.client;

import com.evvador.dstk.esb.DSMixedMediation;

/**
 * This interface is a specific Mediation which includes "actions" related to
 * remote data manipulations. The actions defined in this interface are extensions
 * of the actions defined in {@link com.evvador.dstk.esb.DSMixedMediation}.<br/>
 */
public interface DSRemoteMediation extends DSMixedMediation {
	
 /**
  * DSRemoteManager reads its settings from the PROP_ attribute names below and registers its
  * socket factory under PROTOCOL_HTTPS. Inside that class, its private PROTOCOL_HTTP hides the one
  * declared here. Only ACTION_VERIFY_SIGNED and ACTION_OPEN_SIGNED_ENVELOPED are bound to methods
  * by DSRemoteManager.initActions. The FORMAT_ values are meant for the format attribute, which is
  * sent unchanged as the format part.
  */
 static final String _RCSID = "$Id: DSRemoteMediation.java,v 1.4 2007-05-28 15:25:32 devuser2 Exp $";

	/** Action code: signature verify request (IS signed) */
	public static final int ACTION_VERIFY_SIGNED = 7;

	/** Action code: open signed and enveloped request */
	public static final int ACTION_OPEN_SIGNED_ENVELOPED = 8;
	
	/** Action code: symmetric encrypt request */
	public static final int ACTION_SYMMETRIC_ENVELOPE= 9;
	
	/** Action code: symmetric decrypt (open) request */
	public static final int ACTION_OPEN_SYMMETRIC_ENVELOPE = 10;
	
	/** Name of the remote server IP Address property */
	public static final String PROP_REMOTE_IP_ADDRESS = "dstkRemoteIpAddress";
	/** Name of the remote server port property */
	public static final String PROP_REMOTE_PORT = "dstkRemotePort";
	/** Name of the remote communication protocol property */
	public static final String PROP_REMOTE_PROTOCOL = "dstkRemoteProtocol";
	/** Protocol type */
	public static final String PROTOCOL_HTTP = "http";
	/** Protocol type */
	public static final String PROTOCOL_HTTPS = "https";
	
	/** Name of the client license certificate path */
	public static final String PROP_CLIENT_LICENSE_PATH = "dstkClientLicensePath";
	/** Name of the client license certificate password */
	public static final String PROP_CLIENT_LICENSE_PASSWORD = "dstkClientLicensePassword";
	
	/** Name of the data format property */
	public static final String PROP_FORMAT = "dstkFormat";
	/** PKCS7 CMS syntax */
	public static final String FORMAT_PKCS7 = "pkcs7";
	/** CMS syntax */
	public static final String FORMAT_CMS = "cms";
	/** CAdES Base syntax */
	public static final String FORMAT_CADES_BASE = "cades-base";
	/** S/MIME data objects syntax */
	public static final String FORMAT_SMIME = "smime";
	/** PGP data objects syntax */
	public static final String FORMAT_PGP = "pgp";
	/** PGP/MIME data objects syntax */
	public static final String FORMAT_PGPMIME = "pgpmime";
	/** PDF data objects syntax */
	public static final String FORMAT_PDF = "pdf";
	
	/** Name of the remote server's token password property */
	public static final String PROP_REMOTE_TOKEN_PASSWORD = "dstkRemoteTokenPassword";
}
