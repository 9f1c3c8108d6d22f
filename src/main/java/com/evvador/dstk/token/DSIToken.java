package com.evvador.dstk.token;

import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSUnrecoverableKeyException;

import java.security.cert.CertificateExpiredException;

/**
 * Interfaccia di un DSToken.
 * Implementa tutta l'interfaccia verso il token per le funzioni
 * di base
 *
 */

public interface DSIToken {
	
	/**
	 * destroy.
	 */
	public void destroy() throws DSTokenException;
	
	/**
	 * init.
	 */
	public void init() throws DSTokenException;	

	/**
	 * @param string PIN
	 */
	public void login(String string) throws DSTokenException;
	
	/**
	 * Declares DSTokenException like login, so callers must handle failure when ending a session
	 * as well as when starting one.
	 */
	public void logout() throws DSTokenException;
	
	/**
	 * isLogged and isInit only report state and declare no checked exception, unlike the
	 * operations that change token state.
	 */
	public boolean isLogged();
	
	public boolean isInit();
	
	/**
	 * @param string vecchio PIN
	 * @param string2 nuovo PIN
	 */
	public void changePIN(String string, String string2) throws DSTokenException;
	
	/**
	 * @param string alias dell'oggetto da cancellare
	 */
	public void delete(String string) throws DSTokenException;	
	
	/**
	 * @param alias
	 * @param certArray
	 * @param keygroup
	 * @param add
	 */
	public void setCertificate(String alias, byte[] certArray, int keygroup, boolean add) throws DSTokenException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSUnrecoverableKeyException;

	/**
	 * @param alias
	 * @param size
	 * @param expn
	 * @param keygroup
	 */
	public void generateRSAKeyPair(String alias, int size, int expn, int keygroup) throws DSTokenException;	

	/**
	 * @param commonName
	 * @param organizationUnit
	 * @param organizationName
	 * @param country
	 * @param state
	 * @param locality
	 * @param email
	 * @param cnAlias
	 * @param keysize
	 * @param sigAlg
	 * @param pathlen
	 * @param isCA
	 */
	public String certificateRequest(String commonName,
									 String organizationUnit,
									 String organizationName,
									 String country,
									 String state,
									 String locality,
									 String email,
									 String cnAlias,
									 String keysize,
									 String sigAlg,
									 String pathlen,
									 String isCA) throws DSTokenException;
	
	/**
	 * @param alias
	 * @param certificate
	 */
	public void installCertificate(String alias, byte[] certificate) throws CertificateExpiredException, DSTokenException, DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSKeyStoreException, DSPasswordNotFoundException;
	
	/**
	 * @param objectType
	 * @param keyUsage
	 */
	public String[] listObjects(String objectType, byte keyUsage) throws DSTokenException;	
}
