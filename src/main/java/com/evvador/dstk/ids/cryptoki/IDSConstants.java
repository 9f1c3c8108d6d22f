/*
 * Shared constants for the token: soft-token header and field lengths, limits on sessions, slots,
 * PINs and users, the block object codes O_* with their descriptions, and Cryptoki-style attribute
 * (CKA_), key type (CKK_), object class (CKO_), mechanism (CKM_) and certificate type (CKC_)
 * codes. The factory compares each block header's object byte against the O_* codes, and IDSBlock
 * writes the CKA_ codes as the tag of each attribute record it serializes. Codes from different
 * families reuse the same numbers, so a value's meaning depends on which family it is read
 * against.
 */
package com.evvador.dstk.ids.cryptoki;

public interface IDSConstants {
	
	/**
	 * Same value as CK_SOFT_TOKEN_HDR_LEN below; both give the header length as 122.
	 */
	public static final int SDB_FILE_HEADER_LEN = 122;
	
	public static final String TOKEN_LABEL="IDS";
	/**
	 * Two-byte version arrays, matching CK_HV_LEN and CK_FV_LEN of 2; as public arrays their
	 * contents can be changed even though the references are final.
	 */
	public static final byte[] TOKEN_FIRMWARE_VERSION={1,0};
	public static final byte[]  TOKEN_HARDWARE_VERSION ={1,0};
	/**
	 * KEY_TYPE_* numbers run 0..3 and are a separate scale from both the O_* block codes and the
	 * CKK_* key types, for example AES is 3 here, 8 as O_AES_KEY and 0x1f as CKK_AES.
	 */
	public static final int KEY_TYPE_DES = 0;
	public static final int KEY_TYPE_3DES = 1;
	public static final int KEY_TYPE_RC2 = 2;
	public static final int KEY_TYPE_AES = 3;
	public static final int CK_MAX_SESSION_NUM = 1024; 
	public static final int CK_SLOT_NUM        = 1024; 
	/**
	 * PIN and user name lengths share the same range of 8 to 32, and CK_PIN_LEN below equals the
	 * maximum of 32.
	 */
	public static final int CK_MIN_PIN_LEN     = 8; 
	public static final int CK_MAX_PIN_LEN     = 32; 
	public static final int CK_MIN_USER_LEN    = 8; 
	public static final int CK_MAX_USER_LEN    = 32; 
	public static final int CK_MECHANISM_NUM   = 28; 
	public static final int CK_MIN_RSA_MOD_LEN = (512) ; 
	public static final int CK_MAX_RSA_MOD_LEN = (4096) ; 
	public static final int CK_MIN_SESSION_HANDLE = (1); 
	
	public static final int CK_SOFT_TOKEN_SLOT_ID = 0;
	public static final int CK_SOFT_TOKEN_HDR_LEN = 122; 
	/**
	 * Header field lengths: a 32-byte label, two-byte hardware and firmware versions, a 6-byte
	 * creation date, a 32-byte PIN and a 16-byte MAC.
	 */
	public static final int CK_LABEL_LEN = 32;
	public static final int CK_HV_LEN = 2;
	public static final int CK_FV_LEN = 2;
	public static final int CK_CREATION_DATE_LEN = 6;
	public static final int CK_PIN_LEN = 32;
	public static final int CK_MAC_LEN = 16;
	
	
	//types
	public static final int O_NOT_FOUND  = 0;
	/**
	 * Object codes found in the block header byte; each fits in a byte, which lets the factory
	 * switch on a byte against them. O_NOT_FOUND has no factory case.
	 */
	public static final int O_DATA       = 1;
	public static final int O_X509_CERT  = 2;
	public static final int O_RSA_PK     = 3;
	public static final int O_RSA_SK     = 4;
	public static final int O_DES_KEY    = 5;
	public static final int O_DES3_KEY   = 6;
	public static final int O_RC2_KEY    = 7;
	public static final int O_AES_KEY    = 8;

	/**
	 * Indexed by O_* code, so OBJECT_TYPES_DESC[O_RSA_SK] is RSA Private Key; entry 0 is null for
	 * O_NOT_FOUND and the nine entries cover codes 0 to 8.
	 */
	public static final String[] OBJECT_TYPES_DESC = {
	               null,
	               "Data",
	               "X.509 Certificate",
	               "RSA Public Key",
	               "RSA Private Key",
	               "DES Simmetric Key",
	               "DES3 Simmetric Key", 
	               "RC2 Simmetric Key",
	               "AES Simmetric Key"                      
	                      };

 //attribute values
	
	public static final int CKF_ARRAY_ATTRIBUTE                  =  0x40000000; 

	/**
	 * Attribute type codes; IDSBlock writes CLASS, TOKEN, PRIVATE, LABEL, KEY_TYPE, ID,
	 * START_DATE, END_DATE, DERIVE, LOCAL and MODIFIABLE as record tags through unsignedIntToByte.
	 */
	public static final int CKA_CLASS                            =  0x00000000; 
	public static final int CKA_TOKEN                            =  0x00000001;
	public static final int CKA_PRIVATE                          =  0x00000002; 
	public static final int CKA_LABEL                            =  0x00000003;
	public static final int CKA_APPLICATION                      =  0x00000010; 
	public static final int CKA_VALUE                            =  0x00000011;

	public static final int CKA_OBJECT_ID                        =  0x00000012;

	public static final int CKA_CERTIFICATE_TYPE                 =  0x00000080;
	public static final int CKA_ISSUER                           =  0x00000081; 
	public static final int CKA_SERIAL_NUMBER                    =  0x00000082; 
	public static final int CKA_AC_ISSUER                        =  0x00000083; 
	public static final int CKA_OWNER                            =  0x00000084;
	public static final int CKA_ATTR_TYPES                       =  0x00000085; 
	public static final int CKA_TRUSTED                          =  0x00000086; 
	public static final int CKA_CERTIFICATE_CATEGORY             =  0x00000087; 
	public static final int CKA_JAVA_MIDP_SECURITY_DOMAIN        =  0x00000088; 
	public static final int CKA_URL                              =  0x00000089; 
	public static final int CKA_HASH_OF_SUBJECT_PUBLIC_KEY       =  0x0000008a; 
	public static final int CKA_HASH_OF_ISSUER_PUBLIC_KEY        =  0x0000008b; 

	public static final int CKA_CHECK_VALUE                      =  0x00000090; 

	public static final int CKA_KEY_TYPE                         =  0x00000100; 
	public static final int CKA_SUBJECT                          =  0x00000101; 
	public static final int CKA_ID                               =  0x00000102; 
	public static final int CKA_SENSITIVE                        =  0x00000103; 
	public static final int CKA_ENCRYPT                          =  0x00000104;
	public static final int CKA_DECRYPT                          =  0x00000105;
	public static final int CKA_WRAP                             =  0x00000106;
	public static final int CKA_UNWRAP                           =  0x00000107;
	public static final int CKA_SIGN                             =  0x00000108;
	public static final int CKA_SIGN_RECOVER                     =  0x00000109;
	public static final int CKA_VERIFY                           =  0x0000010a; 
	public static final int CKA_VERIFY_RECOVER                   =  0x0000010b; 
	public static final int CKA_DERIVE                           =  0x0000010c;
	public static final int CKA_START_DATE                       =  0x00000110;
	public static final int CKA_END_DATE                         =  0x00000111;

	public static final int CKA_MODULUS                          =  0x00000120;
	public static final int CKA_MODULUS_BITS                     =  0x00000121; 
	public static final int CKA_PUBLIC_EXPONENT                  =  0x00000122; 
	public static final int CKA_PRIVATE_EXPONENT                 =  0x00000123; 
	public static final int CKA_PRIME_1                          =  0x00000124; 
	public static final int CKA_PRIME_2                          =  0x00000125;
	public static final int CKA_EXPONENT_1                       =  0x00000126;
	public static final int CKA_EXPONENT_2                       =  0x00000127;
	public static final int CKA_COEFFICIENT                      =  0x00000128; 
	public static final int CKA_PRIME                            =  0x00000130;
	public static final int CKA_SUBPRIME                         =  0x00000131;
	public static final int CKA_BASE                             =  0x00000132;
	public static final int CKA_PRIME_BITS                       =  0x00000133; 
	public static final int CKA_SUBPRIME_BITS                    =  0x00000134; 

	/**
	 * Alias with the same value 0x134 as CKA_SUBPRIME_BITS, so both names tag the same attribute;
	 * CKA_EC_PARAMS below is an alias in the same way.
	 */
	public static final int CKA_SUB_PRIME_BITS                   =  CKA_SUBPRIME_BITS;  



	public static final int CKA_VALUE_BITS                       =  0x00000160; 
	public static final int CKA_VALUE_LEN                        =  0x00000161;
	public static final int CKA_EXTRACTABLE                      =  0x00000162;
	public static final int CKA_LOCAL                            =  0x00000163;
	public static final int CKA_NEVER_EXTRACTABLE                =  0x00000164;
	public static final int CKA_ALWAYS_SENSITIVE                 =  0x00000165;
	public static final int CKA_KEY_GEN_MECHANISM                =  0x00000166;

	public static final int CKA_MODIFIABLE                       =  0x00000170;

	public static final int CKA_ECDSA_PARAMS                     =  0x00000180;

	public static final int CKA_EC_PARAMS                        =  CKA_ECDSA_PARAMS;

	public static final int CKA_EC_POINT                         =  0x00000181;

	public static final int CKA_SECONDARY_AUTH                   =  0x00000200; 
	public static final int CKA_AUTH_PIN_FLAGS                   =  0x00000201; 

	public static final int CKA_ALWAYS_AUTHENTICATE              =  0x00000202;

	public static final int CKA_WRAP_WITH_TRUSTED                =  0x00000210;
	/**
	 * The array flag is ORed into the base code, so CKA_WRAP_TEMPLATE is 0x40000000 | 0x211 =
	 * 0x40000211.
	 */
	public static final int CKA_WRAP_TEMPLATE                    = (CKF_ARRAY_ATTRIBUTE|0x00000211) ;
	public static final int CKA_UNWRAP_TEMPLATE                  = (CKF_ARRAY_ATTRIBUTE|0x00000212) ;

	public static final int CKA_HW_FEATURE_TYPE                  =  0x00000300;
	public static final int CKA_RESET_ON_INIT                    =  0x00000301;
	public static final int CKA_HAS_RESET                        =  0x00000302;

	public static final int CKA_PIXEL_X                          =  0x00000400;
	public static final int CKA_PIXEL_Y                          =  0x00000401;
	public static final int CKA_RESOLUTION                       =  0x00000402;
	public static final int CKA_CHAR_ROWS                        =  0x00000403;
	public static final int CKA_CHAR_COLUMNS                     =  0x00000404;
	public static final int CKA_COLOR                            =  0x00000405;
	public static final int CKA_BITS_PER_PIXEL                   =  0x00000406;

	public static final int CKA_CHAR_SETS                        =  0x00000480;
	public static final int CKA_ENCODING_METHODS                 =  0x00000481;
	public static final int CKA_MIME_TYPES                       =  0x00000482;

	public static final int CKA_MECHANISM_TYPE                   =  0x00000500;
	public static final int CKA_REQUIRED_CMS_ATTRIBUTES          =  0x00000501;
	public static final int CKA_DEFAULT_CMS_ATTRIBUTES           =  0x00000502;
	public static final int CKA_SUPPORTED_CMS_ATTRIBUTES         =  0x00000503;
	public static final int CKA_ALLOWED_MECHANISMS               = (CKF_ARRAY_ATTRIBUTE|0x00000600) ;

	/**
	 * As a Java int 0x80000000 is Integer.MIN_VALUE, a negative number; the same holds for
	 * CKO_VENDOR_DEFINED and CKC_VENDOR_DEFINED.
	 */
	public static final int CKA_VENDOR_DEFINED                   =  0x80000000;
	


	/**
	 * Cryptoki key type codes, the kind of number a KEY_TYPE attribute carries; CKK_RSA is 0, the
	 * same number as CKO_DATA and CKC_X_509.
	 */
	public static final int  CKK_GENERIC_SECRET                  =   0x00000010; 
	public static final int  CKK_RC2                             =   0x00000011; 
	public static final int  CKK_RC4                             =   0x00000012; 
	public static final int  CKK_DES                             =   0x00000013; 
	public static final int  CKK_DES2                            =   0x00000014; 
	public static final int  CKK_DES3                            =   0x00000015;
	public static final int  CKK_AES                             =   0x0000001f; 

	public static final int CKK_RSA                              =   0x00000000; 


	/**
	 * Cryptoki object class codes, the kind of value a CLASS attribute carries; note they differ
	 * from the O_* block codes, where data is 1 rather than 0.
	 */
	public static final int CKO_DATA                             =   0x00000000;
	public static final int  CKO_CERTIFICATE                      =  0x00000001;    
	public static final int  CKO_PUBLIC_KEY                       =  0x00000002;    
	public static final int  CKO_PRIVATE_KEY                      =  0x00000003;    
	public static final int  CKO_SECRET_KEY                       =  0x00000004;    
	public static final int  CKO_HW_FEATURE                       =  0x00000005;    
	public static final int  CKO_DOMAIN_PARAMETERS                =  0x00000006;    

	public static final int CKO_VENDOR_DEFINED                   =    0x80000000;
	
	/**
	 * Mechanism codes for key and key pair generation and two password-based DES encryptions;
	 * CKM_RSA_PKCS_KEY_PAIR_GEN is 0.
	 */
	public static final int  CKM_AES_KEY_GEN                     =   0x00001080; 
	public static final int CKM_RSA_PKCS_KEY_PAIR_GEN           =    0x00000000;   
	public static final int CKM_RC4_KEY_GEN                     =    0x00000110;  
	public static final int CKM_RC2_KEY_GEN                      =   0x00000100;  
	public static final int CKM_DES_KEY_GEN                      =   0x00000120;  
	public static final int CKM_DES2_KEY_GEN                     =   0x00000130;  
	public static final int CKM_DES3_KEY_GEN                     =   0x00000131;  
	public static final int CKM_PBE_MD5_DES_CBC                 =    0x000003A1;       
	public static final int CKM_PBE_MD2_DES_CBC                 =    0x000003A0;       
	
	/**
	 * Certificate type codes: plain X.509 is 0 and X.509 attribute certificate is 1.
	 */
	public static final int CKC_X_509                           =    0x00000000;   
	public static final int CKC_X_509_ATTR_CERT                 =    0x00000001;   
	public static final int CKC_VENDOR_DEFINED                  =    0x80000000;   

	
}
