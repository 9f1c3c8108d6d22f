/*
 * Declares the tokedit commands as abstract methods, so any class that implements the interface
 * must supply a body for each one. Most commands come as overload families, where the longer
 * variants add trailing String arguments such as a password, label or application. Every method
 * except getHandle returns void, so results can surface only through side effects or thrown
 * exceptions. Each method declares its own checked exceptions, mixing com.evvador.dstk types with
 * java.security ones, and those lists fix what callers must catch and what implementations may
 * throw.
 */
package com.evvador.dstk.tools.tokedit;

import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertStoreNotFoundException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSCertificateNotFoundException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyStoreException;
import com.evvador.dstk.DSKeyStoreIOException;
import com.evvador.dstk.DSKeyStoreNotFoundException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.DSUnrecoverableKeyException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 *
 * Interface for the tokedit commands.
 */
public interface DSITokeditCommand {
    /**
     * Declares the broad Exception, so callers must catch or rethrow Exception itself, while an
     * implementation may throw any checked exception or declare a narrower set.
     */
    void TOKCREA(String soPin, String userPin, String label, String fileout) throws Exception;

    void LIST() throws Exception;

    /**
     * Takes the key size as an int, unlike SKEYGEN, whose size is a String. This overload and the
     * two-argument one declare the same nine exceptions in a different order, which makes no
     * difference to callers.
     */
    void AKEYGEN(String label, int keySize, String crqFile) throws DSIOException, DSCertificateException, DSPasswordNotFoundException, KeyStoreException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException;

    void AKEYGEN(String label, String crqFile) throws DSCertificateException, InvalidKeyException, DSPasswordNotFoundException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, DSIOException, UnrecoverableKeyException;

    /**
     * Matches the six-argument String overload below except that the data comes in as an
     * InputStream. Because String and InputStream are unrelated types, a call such as IMPORT(type,
     * fmt, null, label, pwd, app) matches both overloads and fails to compile, so a null third
     * argument needs a cast. All four IMPORT overloads declare the identical exception list.
     */
    void IMPORT(String objType, String format, InputStream dataIn, String label, String pwd, String application)	throws DSNoSuchProviderException, DSPasswordNotFoundException, DSCertificateException, DSKeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, UnrecoverableKeyException, DSCertStoreNotFoundException, DSCertStoreException, DSCertPathBuilderException, DSIOException;

    void IMPORT(String objType, String format, String fileIn, String label, String pwd) throws DSNoSuchProviderException, DSPasswordNotFoundException, DSCertificateException, DSKeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, UnrecoverableKeyException, DSCertStoreNotFoundException, DSCertStoreException, DSCertPathBuilderException, DSIOException;

    /**
     * The four- and five-argument forms are the six-argument String form with the trailing pwd and
     * application arguments left off. What stands in for them is decided by the implementation.
     */
    void IMPORT(String objType, String format, String fileIn, String label) throws DSNoSuchProviderException, DSPasswordNotFoundException, DSCertificateException, DSKeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, UnrecoverableKeyException, DSCertStoreNotFoundException, DSCertStoreException, DSCertPathBuilderException, DSIOException;

    void IMPORT(String objType, String format, String fileIn, String label, String pwd, String application) throws DSNoSuchProviderException, DSPasswordNotFoundException, DSCertificateException, DSKeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, UnrecoverableKeyException, DSCertStoreNotFoundException, DSCertStoreException, DSCertPathBuilderException, DSIOException;

    /**
     * SSCHGEN is the only method here that declares CertificateEncodingException, next to its
     * com.evvador.dstk exceptions.
     */
    void SSCHGEN(String label, String selfSignedCertFile) throws DSNoSuchProviderException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSSignatureException, DSPasswordNotFoundException, DSIOException, CertificateEncodingException;

    /**
     * The three P12EXP overloads share one exception list. In the three-argument form the third
     * parameter is passwd, while in the four-argument form it is labelOrPassword and is followed
     * by passwdParam.
     */
    void P12EXP(String type, String fileOut) throws DSIOException, DSCertificateException, KeyStoreException, DSPasswordNotFoundException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException;

    void P12EXP(String type, String fileOut, String passwd) throws DSIOException, DSCertificateException, KeyStoreException, DSPasswordNotFoundException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException;

    void P12EXP(String type, String fileOut, String labelOrPassword, String passwdParam) throws DSIOException, DSCertificateException, KeyStoreException, DSPasswordNotFoundException, NoSuchProviderException, NoSuchAlgorithmException, UnrecoverableKeyException;

    /**
     * This form declares IOException, while the two-argument form declares DSIOException in its
     * place, so a caller that switches overloads must adjust its catch clauses.
     */
    void P12IMP(String fileIn) throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, KeyStoreException, NoSuchProviderException, IOException, DSPasswordNotFoundException, UnrecoverableKeyException;

    void P12IMP(String fileIn, String passwd) throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, DSIOException, KeyStoreException, NoSuchProviderException, DSPasswordNotFoundException, UnrecoverableKeyException;

    /**
     * Declares no checked exceptions, so an implementation cannot throw one from here and must
     * handle failures inside or use unchecked exceptions. The same holds for DUMPPU, H and HELP.
     */
    void CHPIN(String passwd, String confirmPasswd);

    void DUMPCR(String aliasOrHandle) throws Exception;

    void DUMPPR(String handle) throws Exception;

    void DUMPPU(String aliasOrHandle);

    void DELETE(String handle) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, UnrecoverableKeyException, DSSignatureException;

    /**
     * The two EXPORT overloads name their first parameter differently, aliasOrHandle against
     * handle, and the five-argument form adds a trailing password. Both declare Exception.
     */
    void EXPORT(String aliasOrHandle, String objType, String fileOut, String format) throws Exception;

    void EXPORT(String handle, String objType, String fileOut, String format, String password) throws Exception;

    void SKEYGEN(String label, String skType) throws Exception;

    /**
     * Takes size as a String, so any conversion to a number, and its failure on non-numeric text,
     * happens in the implementation.
     */
    void SKEYGEN(String label, String skType, String size) throws Exception;

    void DUMPSK(String aliasOrHandle) throws Exception;

    /**
     * Both OSSLEXP overloads declare the same nine exceptions, all com.evvador.dstk types, in a
     * different order.
     */
    void OSSLEXP(String label, String opensslPemFile) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSUnrecoverableKeyException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSIOException;

    void OSSLEXP(String label, String opensslPemFile, String password) throws DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSUnrecoverableKeyException, DSIOException;

    void OSSLIMP(String label, String openSSLFileName) throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSKeyStoreException, DSPasswordNotFoundException, DSCertificateNotFoundException, DSIOException, DSInvalidKeyException;

    void OSSLIMP(String label, String openSSLFileName, String password) throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, DSKeyStoreException, DSPasswordNotFoundException, DSCertificateNotFoundException, DSIOException, DSInvalidKeyException;

    /**
     * OSSHEXP declares the java.security KeyStoreException, NoSuchAlgorithmException and
     * UnrecoverableKeyException. The OSSHIMP pair below uses only com.evvador.dstk types and adds
     * DSSignatureException.
     */
    void OSSHEXP(String label, String opensshPrivateKeyfile) throws DSNoSuchProviderException, DSCertificateException, DSPasswordNotFoundException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, DSIOException;

    void OSSHEXP(String label, String opensshPrivateKeyfile, String opensshPassphrase) throws DSNoSuchProviderException, DSCertificateException, DSPasswordNotFoundException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, DSIOException;

    void OSSHIMP(String label, String opensshPrivateKeyFile) throws DSIOException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException;

    void OSSHIMP(String label, String opensshPrivateKeyFile, String password) throws DSIOException, DSKeyStoreNotFoundException, DSKeyStoreIOException, DSNoSuchProviderException, DSKeyStoreException, DSNoSuchAlgorithmException, DSCertificateException, DSPasswordNotFoundException, DSSignatureException;

    /**
     * H and HELP take no arguments and declare no checked exceptions.
     */
    void H();

    void HELP();
    
    /**
     * The only method that returns a value: it takes a pin and a keyHandle and yields a String. It
     * declares both DSNoSuchAlgorithmException and NoSuchAlgorithmException, so a caller's catch
     * clauses must name each type unless one of them subclasses the other.
     */
    String getHandle( String pin, String keyHandle ) throws DSNoSuchProviderException, DSNoSuchAlgorithmException, DSCertificateException, KeyStoreException, DSPasswordNotFoundException, NoSuchAlgorithmException, UnrecoverableKeyException;
}
