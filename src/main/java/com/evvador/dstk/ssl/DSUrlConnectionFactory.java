/*
 * Opens URL connections and, for HTTPS, attaches an SSL socket factory from a freshly built
 * SSLContext. That context's trust managers come from the DSPKIX_CLIENT factory with the default
 * cert store and hostname checking. The String overloads convert through new URL, which throws
 * MalformedURLException on bad text, and every overload ends in getInstance(URL, String).
 * Connections of other types are returned as opened.
 */
package com.evvador.dstk.ssl;

import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.datamanager.DSCertStoreParameters;
import com.evvador.dstk.log.DSMessages;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class DSUrlConnectionFactory {
	public static URLConnection getInstance (String url) throws DSCertStoreException, DSNoSuchProviderException, KeyManagementException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, MalformedURLException, IOException {
		return getInstance (new URL(url));
		}

	public static URLConnection getInstance (URL url) throws DSCertStoreException, InvalidAlgorithmParameterException, DSNoSuchProviderException, IOException, NoSuchAlgorithmException, KeyManagementException {
		return getInstance (url,null);
	}

	public static URLConnection getInstance (String url,String allowedHostname) throws DSCertStoreException, InvalidAlgorithmParameterException, DSNoSuchProviderException, IOException, NoSuchAlgorithmException, KeyManagementException {
	return getInstance (new URL(url),allowedHostname);
	}
	
	public static URLConnection getInstance (URL url,String allowedHostname) throws DSCertStoreException, InvalidAlgorithmParameterException, DSNoSuchProviderException, IOException, NoSuchAlgorithmException, KeyManagementException {
				// A null URL is rejected with DSIllegalArgumentException before anything is
				// opened.
				if (url == null)
				throw new DSIllegalArgumentException(new IllegalArgumentException(
						DSMessages.format("DSTK0114", "url")),
					-534380544, 1632);

				// openConnection does not connect yet, so the socket factory and hostname verifier
				// set below take effect for the later connect.
				URLConnection urlConnection = url.openConnection();
				if (urlConnection instanceof HttpsURLConnection) {
						DSJCEProvider.init();

						// Unlike DSSSLSocketFactory, each call builds its own SSLContext and trust
						// managers.
						SSLContext context = SSLContext.getInstance("SSL");
						TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("DSPKIX_CLIENT");
						trustManagerFactory.init(new DSManagerFactoryParameters(DSCertStoreParameters.getDefault(),true));               
						
						context.init(null,trustManagerFactory.getTrustManagers(),null);
						SSLSocketFactory sslsocketfactory = context.getSocketFactory();
						((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslsocketfactory);
						// When allowedHostname is null the connection keeps its default hostname
						// verifier; otherwise a DSCommonNameValidator for that name replaces it.
						if (allowedHostname != null)
							((HttpsURLConnection)urlConnection).setHostnameVerifier(new DSCommonNameValidator(allowedHostname));	
					}

				return urlConnection;
						}
}
