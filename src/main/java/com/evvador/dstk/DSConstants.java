/*
 * Shared string and int constants: key store and cert store type names, message format and
 * encoding labels, algorithm identifiers, SSH authentication methods and AS2 option values.
 * Because the interface extends DSReasonCode and DSFacility, any class that implements it or
 * refers through it also sees the facility codes and the reason codes without naming those
 * interfaces. Fields of an interface are implicitly public, static and final, so every value here
 * is a constant shared by all users.
 */
package com.evvador.dstk;

public interface DSConstants
   extends DSReasonCode, DSFacility {
   static final String _RCSID =
         "$Id$";

   /****************************** Constants **********************************/

   static final String DSPKIX = "DSPKIX";
   static final String DSPKIX_CLIENT = "DSPKIX_CLIENT";
   static final String DSPKIX_SERVER = "DSPKIX_SERVER";

   /**
    * "BC" is the name the Bouncy Castle provider registers with the Java security framework, so
    * this value fits where a provider name is expected.
    */
   static final String DS_CRYPTOSYSTEM_BOUNCYCASTLE = "BC";
   static final String DS_CRYPTOSYSTEM_IAIK = "IAIK";

   /* Store types */
   static final String DS_JKS_STORE_TYPE = "JKS";
   static final String DS_PKCS12_STORE_TYPE = "PKCS12";
   static final String DS_PKCS11_STORE_TYPE = "PKCS11";
   static final String DS_PKCS11_IAIK_STORE_TYPE = "PKCS11KeyStore";
   static final String DS_PGP_STORE_TYPE = "PGP";
   static final String DS_LOCAL_CERTSTORE_TYPE = "local";
   /**
    * Aliases the key store type, so both constants hold "JKS" and changing DS_JKS_STORE_TYPE
    * changes this cert store type as well.
    */
   static final String DS_JKS_CERTSTORE_TYPE = DS_JKS_STORE_TYPE;
   static final String DS_TOKSOFT_STORE_TYPE = "TOKSOFT";
   static final String DS_NATIVE_STORE_TYPE = "I.D.S";

   static final String DS_JCEKS_STORE_TYPE = "JCEKS";

   static final String DS_LDAP_CERTSTORE_TYPE = "ldap";
   static final String DS_HTTP_CERTSTORE_TYPE = "http";
   static final String DS_NATIVE_CERTSTORE_TYPE = "native";
   static final String DS_ARRAY_CERTSTORE_TYPE = "array";

   static final String DS_SMIME = "SMIME";
   static final String DS_PGP = "PGP";
   static final String DS_CMS = "CMS";

   static final String DS_CMS_PEM = "PEM";
   static final String DS_CMS_BER = "BER";
   static final String DS_CMS_MIME = "MIME";

   /* Encoding types */
   static final String DS_ENCODING_BIN = "BIN";
   static final String DS_ENCODING_BASE64 = "B64";
   static final String DS_ENCODING_BASE32 = "B32";
   static final String DS_ENCODING_TEXT = "TEXT";
   static final String DS_ENCODING_ASCII_ARMOR = "ASCIIARMOR";
   static final String DS_ENCODING_PGP_CLEAR_SIGN = "CLEARSIGN";

   /* Algoritm Names */
   static final String DS_RSA = "1.2.840.113549.1.1.1";
   static final String DS_RSA_STR = "RSA";

   static final String DS_DSA = "1.2.840.10040.4.1";
   static final String DS_DSA_STR = "DSA";

   static final String DS_MD5 = "1.2.840.113549.2.5";
   static final String DS_SHA1 = "1.3.14.3.2.26";

   static final String DS_MD5_RSA = "MD5WITHRSAENCRYPTION";
   static final String DS_SHA1_RSA = "SHA1WITHRSAENCRYPTION";
   static final String DS_SHA1_DSA = "SHA1WITHDSA";
   static final String DS_SHA256 = "2.16.840.1.101.3.4.2.1";
   static final String DS_SHA256_RSA = "SHA256WithRSAEncryption";
   static final String DS_SHA384 = "2.16.840.1.101.3.4.2.2";
   static final String DS_SHA512 = "2.16.840.1.101.3.4.2.3";

   static final String DES_CBC = "1.3.14.3.2.7";
   /**
    * Unlike DES_CBC above, this is a full JCE transformation of the form algorithm/mode/padding;
    * with NoPadding the cipher accepts only input that is a whole number of 8-byte DES blocks.
    */
   static final String DES_CBC_STR = "DES/CBC/NoPadding";
   static final String DES3_CBC = "1.2.840.113549.3.7";
   static final String AES128_CBC = "2.16.840.1.101.3.4.1.2";
   static final String AES192_CBC = "2.16.840.1.101.3.4.1.22";
   static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";

   static final String KEY_AES = "AES";
   static final String KEY_DES3 = "TripleDES";
   static final String KEY_DES = "DES";
   static final String KEY_RC4 = "RC4";
   static final String KEY_RC2 = "RC2";
   static final String RC2_CBC = "1.2.840.113549.3.2";

   /**
    * Five cert store types in this order; the "local" and "array" types defined above are not
    * among them, so a loop over this array never sees those two.
    */
   static final String[] certStoreTypes = {
         DS_JKS_CERTSTORE_TYPE
         , DS_LDAP_CERTSTORE_TYPE
         , DS_HTTP_CERTSTORE_TYPE
         , DS_NATIVE_CERTSTORE_TYPE
         , DS_PGP_STORE_TYPE};

   static final int SSH_AUTH_METHOD_PASSWD = 0;
   static final int SSH_AUTH_METHOD_PUBLIC_KEY = 1;
   static final int SSH_AUTH_METHOD_X509 = 2;
   static final int SSH_AUTH_METHOD_X509_PUBLIC_KEY = 3;

   /* DSCONFIG */
   static final String DSCONFIG_SSH_AUTH_X509 = "x509";
   static final String DSCONFIG_SSH_AUTH_PUBLICKEY = "publickey";
   static final String DSCONFIG_SSH_AUTH_PASSWD = "passwd";

   /* AS2 */
   static final String AS2_QOP_NONE_VALUE = "none";
   static final String AS2_QOP_ENCR_VALUE = "encryption";
   static final String AS2_QOP_DIG_SIGN_VALUE = "digitalSignature";
   static final String AS2_QOP_COMPR_VALUE = "compression";
   /**
    * These AS2 algorithm labels differ from the KEY_ names, e.g. "3DES" here against "TripleDES"
    * in KEY_DES3, so values from one set cannot stand in for the other.
    */
   static final String AS2_HASH_ALG_SHA1 = "SHA1";
   static final String AS2_HASH_ALG_MD5 = "MD5";
   static final String AS2_ENCR_ALG_3DES = "3DES";
   static final String AS2_ENCR_ALG_AES = "AES";
   static final String AS2_ENCR_ALG_RC2 = "RC2";
}
