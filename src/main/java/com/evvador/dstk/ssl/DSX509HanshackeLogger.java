package com.evvador.dstk.ssl;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.format.PrintfFormat;
import com.evvador.dstk.log.DSHandshakeLogger;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import iaik.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs SSL handshake <i>certchain</i> to a file and saves the certificate
 * themself to configured directory.
 * 
 */
public class DSX509HanshackeLogger extends DSHandshakeLogger {

	private static DSTrc trc = DSLogFactory.getTrc("F_SSL",
			DSX509HanshackeLogger.class);
	
	String sslLogFileName = null;
	String sslLogDirName = null;
	boolean failureOnly = false;

	/**
	 * Inits the logger with the configured peer log file and peer
	 * certificate directory.
	 */
	protected DSX509HanshackeLogger() {
		this(false);
	}
	
	protected DSX509HanshackeLogger(boolean failureOnly) {
		this.failureOnly=failureOnly;
		sslLogFileName = getLogFileName();
		sslLogDirName = getLogDirName();
		init(sslLogFileName, sslLogDirName);
		
	}
	
	/**
	 * Returns directory name for writing certificates
	 */
	public String getLogDirName() {
		return DSConfig.getInstance().getProperty("SSL", "PeerDir");
	}

	/** get name of the peer log file */
	public String getLogFileName() {
		return DSConfig.getInstance().getProperty("SSL", "PeerLog");
	}

	/**
	 * Adds the SSL peer to the log and stores the certificates of the peer
	 * to the certificate directory, if configured.
	 * 
	 * @param certificates
	 *            peer certificate chain, of the form: [peercert][intt1][int2][
	 *            ... [intN][ca]
	 */
	@Override
	public void log(String hostName, Object[] certificates, int reason1, int reason2, String detailedMessagge) {

		if (trc.isCallEnabled()) {
			trc.call("log", new Object[] { "hostName", hostName,
					"detailedMessagge", detailedMessagge });
		}

		// check the logger configuration, reset if parameters change
		checkForChanges();

		String[] fileNames = null; // local certificates names.

		try {

			// check failure only
			if (failureOnly && reason1==0) {
				if (trc.isDebugEnabled()) {
					trc.debug("Handshake logging skipped becose of success.");
				}
				return;
			}
			
			// STORE certificates if not ALREADY stored
			if (super.isPeerStoreEnabled() && certificates instanceof X509Certificate[]) {
				fileNames = storeCertificates((X509Certificate[])(X509Certificate[])certificates);
			}

			if (super.isPeerLogEnabled()) {
				
				StringBuffer logLine = new StringBuffer();
				
				if (certificates instanceof X509Certificate[]) {
					
					// if certificates have been already stored fileNames is not null;
					// getting certificate file names if fileNames has not been previously set
					if (fileNames==null){
						fileNames = new String[certificates.length];
						for (int i = 0; i < certificates.length; i++) {
							X509Certificate cert = (X509Certificate) certificates[i];
							fileNames[i] = getCertificateName(cert); 
						}
					}
					
					SimpleDateFormat formatter = new java.text.SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					logLine.append(formatter.format(new java.util.Date())); // Date														
					logLine.append(","); // Separator
					if (hostName != null) {
						logLine.append(hostName);
					} else {
						logLine.append("unknown");
					}
					logLine.append(",\"["); // Begin Subject DN
					
					// loop thru the cert chain
					for (int i = 0; i < certificates.length; i++) {
						if (i > 0)
							logLine.append(" "); // Separator
						X509Certificate cert = (X509Certificate) certificates[i];
						
						logLine.append(fileNames[i] + ":" + cert.getSubjectDN());
					}
					logLine.append("]\""); // End Subject DN				
					logLine.append(","); // Separator
					
					// joined reason code.
					logLine.append(new PrintfFormat("0X%08X").sprintf(reason1|reason2).toString());
					
					if (detailedMessagge!=null) {
						logLine.append(":"); // Separator
						logLine.append(detailedMessagge);
					}
					
					// LOG
					super.appendLogLine(logLine.toString());
				}
			}
		} catch (Exception e) {
			if (trc.isErrorEnabled()) {
				trc.error("Unable to log and save untrusted certificate during handshake: ", e);
			}
		} finally {
			if (trc.isCallEnabled()) {
				trc.ret("log");
			}

		}

	}

	/**
	 * Checks whether the configured log file or directory changed and
	 * reinitializes the logger if so.
	 */
	private void checkForChanges() {
		
		// get current settings
		String sslLogFileName = getLogFileName();
		String sslLogDirName = getLogDirName();
		boolean reset = false;
		//
		// CHECK DIR
		//
		if (this.sslLogDirName != null) {
			if (!this.sslLogDirName.equals(sslLogDirName)) {
				reset = true;
			}
		} else {
			if (sslLogDirName != null) {
				reset = true;
			}
		}
		//
		// CHECK NAME
		//
		if (this.sslLogFileName != null) {
			if (!this.sslLogFileName.equals(sslLogFileName)) {
				reset = true;
			}
		} else {
			if (sslLogFileName != null) {
				reset = true;
			}
		}
		
		if (reset ) {
			this.sslLogFileName = sslLogFileName;
			this.sslLogDirName = sslLogDirName;
			init(sslLogFileName, sslLogDirName);
		}

	}

	

	  /**
	   * this method store the validate certificates.
	   */
	  private String[] storeCertificates(X509Certificate[] certificates)
	    throws CertificateEncodingException, CertificateException, FileNotFoundException {


	    String[] fileNames =new String[certificates.length];

	    // certificate iteration; a single for eache cert of chain.
	    for (int i=0;i<certificates.length;i++) {

	      X509Certificate certificate= certificates[i];

	      fileNames[i] = getCertificateName(certificate);

	      //export the new certificate to peerDirectory if configure
	      File newCertFile = new File(peerDir.getAbsolutePath() + "/" + fileNames[i]);

	      // print only if not printed yet...
	      if (!newCertFile.exists()) {
	        PrintWriter writer = new PrintWriter(new FileOutputStream(newCertFile));
	        writer.println("-----BEGIN CERTIFICATE-----");
	        writer.println(new String(Util.Base64Encode(certificate.getEncoded())));
	        writer.println("-----END CERTIFICATE-----");
	        writer.close();
	      }

	    }

	    return fileNames;

	  }

	  /**
	   * Generates name for certificate file from the certificate fingerprint.
	   * 
	   * @param certificate
	   * @return
	   * @throws CertificateException
	   * @throws CertificateEncodingException
	   */
	  private String getCertificateName(X509Certificate certificate) throws CertificateException, CertificateEncodingException {

	    iaik.x509.X509Certificate iaikCert = null;
	    if (certificate instanceof iaik.x509.X509Certificate) {
	      iaikCert=(iaik.x509.X509Certificate)certificate;
	    } else {
	      iaikCert = new iaik.x509.X509Certificate(certificate.getEncoded());
	    }
	    return getFileNameFromBytes(iaikCert.getFingerprint());

	  }

	  

	  private static volatile DSHandshakeLogger singleton;

	  /**
	   * Use this method to get instance of DSX509HanshackeLogger.
	   * 
	   */
	  public static DSHandshakeLogger getInstance() {
	    if (singleton == null) {
	      synchronized(DSHandshakeLogger.class) {
	        if (singleton == null) {
	          singleton = new DSX509HanshackeLogger();
	        }
	      }
	    }
	    return singleton;
	  }

	@Override
	public String getFileExtension() {
		return ".cer";
	}

}
