/*
 * Holds the program's numeric reason codes as int constants, with no methods and no state of its
 * own. Every field of an interface is implicitly public, static and final, so each one here is a
 * compile-time constant whether or not it spells out static final. The compiler copies such a
 * value into each class that uses it, so changing a number means recompiling every user, not only
 * this interface. Zero means success under two names, ERR_OK and OK, and KO is a catch-all above
 * every specific code; apart from that shared zero, no two constants here have the same value.
 */
package com.evvador.dstk;

/**
 * A class that implements this interface can use every constant by its bare name; an unqualified
 * name declared in two inherited interfaces fails to compile, and a field the class declares
 * itself hides the one here.
 */
public interface DSReasonCode 
{

    /**
     * ERR_OK here and OK at the end both equal zero, so a result compared with either matches
     * success; because they share that value, a single switch cannot use both as case labels,
     * since Java rejects duplicate case constants.
     */
    public int ERR_OK = 0;
    /**
     * From 1 to 62 each code is one higher than the one before it, so in this first run a name's
     * position gives its number.
     */
    public int ERR_MOD_SIZE = 1;
    public int ERR_PUB_EXP = 2;
    public int ERR_MEM = 3;
    public int ERR_MEM_ENC = 4;
    public int ERR_PARMS = 5;
    public int ERR_INP_LEN = 6;
    public int ERR_RSA_GEN = 7;
    public int ERR_BLK_FMT = 8;
    public int ERR_PS_FMT = 9;
    public int ERR_PS_LEN = 10;
    public int ERR_ALG_NOT_AV = 11;
    public int ERR_VER_SIGN = 12;
    public int ERR_DEC_PK = 13;
    public int ERR_DEC_SK = 14;

    public int ERR_DEC_DIGINFO = 15;
    public int ERR_PWD_LEN = 16;

    public int ERR_ALG_TYPE = 17;

    public int ERR_ITER_COUNT = 18;

    public int ERR_OUT_MEM = 19;
    public int ERR_PARSE_BLOCK = 20;

    public int ERR_CRI_LEN = 21;
    public int ERR_DEC_ENC_PKI = 22;

    public int ERR_DEC_PKI = 23;
    public int ERR_PRIV_KEY_ALG = 24;

    public int ERR_DEC_CERT_REQ = 25;

    public int ERR_DEC_CERT = 26;

    public int ERR_EXP_CERT = 27;
    public int ERR_INV_CERT = 28;
    public int ERR_DEC_CRL = 29;
    public int ERR_EMPTY_CRL = 30;
    public int ERR_CERT_NOT_FOUND = 31;
    public int ERR_GEN_VER = 32;
    public int ERR_REV_CERT = 33;
    public int ERR_MSG_DIGEST = 34;

    public int ERR_ATTR_AUTH = 35;
    public int ERR_UTC_FORMAT = 36;

    public int ERR_REC_NOT_FOUND = 37;
    public int ERR_OBJ_NOT_FOUND = 38;
    public int ERR_DEC_NAME = 39;

    public int ERR_DEC_CSN = 40;

    public int ERR_ENC_RSA_KEY = 41;

    public int ERR_TOK_NOT_PRES = 42;

    public int ERR_DEC_BASE64 = 43;
    public int ERR_SMIME_HEADER = 44;

    public int ERR_DEC_CINFO = 45;
    public int ERR_BAD_SND = 46;
    public int ERR_STATUS = 47;
    public int ERR_INVMODE = 48;
    public int ERR_SWERROR = 49;
    public int ERR_INVMATCH = 50;
    public int ERR_SRVNOTAVAIL = 51;
    public int ERR_USRNOTFND = 52;
    public int ERR_DBOPNFAIL = 53;
    public int ERR_CERTNOMATCH = 54;
    public int ERR_IDS = 55;
    public int ERR_ESI_SESSION = 56;
    public int ERR_NOSESSION = 57;
    public int ERR_ESI_CONNECTION = 58;
    public int ERR_NOCONNECTION = 59;
    public int ERR_CONN_REFUSED = 60;
    public int ERR_AZIONE = 61;
    public int ERR_FASE = 62;
    /**
     * The value jumps from 62 straight to 64, so no constant in this interface takes 63; from here
     * to 121 the run is again unbroken.
     */
    public int ERR_NOSIGNKEY = 64;
    public int ERR_CHOICEID = 65;
	public int ERR_READ_CONFIG =66;
		//Errori relativi all'allineamento dizionari
	public int ERR_READ_CONF_MA=67;
	public int ERR_VAL_CONFIG=68;
	public int ERR_MATCH_CONFIG=69;
	public int ERR_MATCH_TIME=70;
	public int ERR_MATCH_RAND=71;
	
	
	//Errori relativi alla composizione/decomposizione dei pacchetti
	//per il trasporto aproved (COMPAS)
    public int PROT_NO_DEFINES = 72;
    /**
     * With PROT_NO_DEFINES just above at 72, these codes make 72 to 78 one contiguous group, and
     * PROT_NO_DEFINES lacks the ERR_ prefix the others carry.
     */
    public int ERR_PACKET = 73;
    public int ERR_UNPACK = 74;
    public int ERR_MAC = 75;
    public int ERR_VER = 76;
    public int BUF_ERROR = 77;
    public int ERR_ZLIB = 78;
	
    public int ERR_FOPENIN = 79;
    public int ERR_FOPENOUT = 80;
    public int ERR_FREE = 81;
    public int ERR_DBINIT = 82;
	/**
	 * ERR_OPEN_TOK is 83 and ERR_OPN_TOK below it is 84; the names differ by one letter but are
	 * separate codes, so a comparison has to name the exact one.
	 */
	public int ERR_OPEN_TOK=83;
	//Errore: Apertura Token
	public int ERR_OPN_TOK=84;
	//Errore: Scrittura Token
	public int ERR_WRITE_TOK=85;
	
	//Errore: Puntatore nullo
	public int ERR_NULL_PTR=86;
	
//   MATCHPC
   public int ERRNONINIT=87;
   public int ERRDUPINIT=88;
//       MATCHCM  
   public int ERRNOCRYPTO=89;   
//       MATCGPP 
   public int ERRLOADLIB=90;
   public int ERRGETPADD=91; 
//      Errori dati certificati (DRCR - DRRC)
   public int NOT_FOUNDBYIS=92;
   public int NOT_FOUNDBYDN=93; 
   public int ERR_INDEXFORMAT=94;
   
// Gestione CR
   public int GERROR=95;   
// CERTIFICATE
    public int ERR_SUS_CERT=96;
    public int CERT_EXISTS=97;
	//Errore: Certificato non presente sul Token nella lista dei certificati associati
	//   a chiavi private (DRCR)
    public int CERT_EXTOK=98;
	
	// errori per gestione database di Sessione (Entry Point)
	public int ERR_OPEN = 99;
	public int ERR_EOF= 100;
	public int ERR_RESET =101;
	public int ERR_CLOSE =102;
	public int ERR_READ =103;
	public int ERR_WRITE=104;
	public int ERR_WRONGREQ=105;
	public int ERR_CREATE=106;
	public int ERR_LOCK=107; 
	public int ERR_UNLOCK=108;
	public int ERR_JFLUSH=109;
	public int ERR_NOTINTRAN=110;
	public int ERR_INVOP= 111;
	public int ERR_FDELETED=112;
	public int ERR_NOBLOCKOFA=113;
	public int ERR_BDELETED=114; 
	//errore: chiave di dimensione non valida
  public int ERR_KEYSIZE=115;
  
  /**
   * END_OF_LIST sits inside the run of errors as 116, between ERR_KEYSIZE and ERR_PARSE, so a test
   * such as result != ERR_OK treats it like any other non-zero code.
   */
  public int END_OF_LIST = 116;
	public int ERR_PARSE =117;
	public int ERR_INVPCB =118;  
	public int ERR_TOKNOTFND=119;
	
	//Ritornato da TK_SetToken se un attributo non è accettabile
	public int ERR_BAD_ATTR=120;
	
	// caso particolare di ERR_CERTIFICATE.
	public int ERR_TOK_CERT_EXP = 121;
		
//Errori relativi ai Mutex POSIX
	public int ERRGENMUTEX = 128;;
	public int ERRBADMUTEX = 129;
    public int ERR_NO_SLOTS = 130;
// Socket(Windows)
    public int ERR_BAD_WSOCK = 131;		/* Imposssibile trovare il client DLL	*/
    public int ERR_BAD_SERVNAME = 132;	/* Il nome del server non è stato trovato*/
    public int ERR_SOCK_CREAT = 133;		/* Il socket non è stato creato	*/
    public int ERR_CONN_FAIL = 134;		/* La connessione al server è fallita	*/
    public int ERR_SEND_FAIL = 135;		/* La transmissione dei dati è fallita	*/
    public int ERR_SOCK_RECV = 136;		/* La ricezione dei dati è fallita	*/
	public int ERR_URL_NOT_FOUND = 137; 	/* URL correspondant to IS not found */
	// Nuovi errori di PKID ldap  dati (DSKCPK)
	public int ERR_INIT_LIB = 0x90;
	public int ERR_WRONG_PARMS = 0x91;
	public int ERR_NO_LDAPMEM = 0x92;
	public int ERR_RES_NOT_FOUND = 0x93;
	public int ERR_PIN_INVALID = 0x94;		/* User password or PIN is not correct	*/
	public int ERR_PIN_LEN_RANGE = 0x95;		/* Lunghezza PIN fuori Range. */
	public int ERR_LAB_LEN_RANGE = 0x96; 
	
  /**
   * Switches back to decimal at 151, one past 0x96 = 150, so the two notations together form one
   * unbroken run from 144 to 155.
   */
  public int ERR_PKCS5 = 151;
  public int ERR_DES_CBC = 152;
  public int CHECK_FAILED = 153;
  public int ERR_DES_ECB = 154;
  public int ERR_HMAC_MD5 = 155;
  
  
  /**
   * 0x100 is 256, so no constant takes 156 to 255, between ERR_HMAC_MD5 and this block.
   */
  public int ERR_OPEN_SEARCH_SES = 0x100;
  public int PRIV_KEY_NOTEXISTS = 0x101;
  // CCA error codes
	public int ERR_SESSION_COUNT = 0x102;
	public int ERR_USER_PIN_NOT_INIT = 0x103;/* PIN is not initialized	*/
	public int ERR_PIN_INCORRECT = 0x104;	 /* PIN incorrect		*/
	public int ERR_ATTRIBUTE_SENSITIVE = 0x105;	/* Attribute is sensitive	*/
	public int ERR_VERCERNOTAVAIL = 0x106;		/*VerCare NOT available	*/
  public int ERR_REC_MATCH_PAR_NOTFND = 0x107;	// 263
  public int ERR_REC_MATCH_PAR_EXIST = 0x108;	// 264
  public int ERR_REC_MATCH_USR_NOTFND = 0x109;	// 265
	/**
	 * After 0x109 (265) comes 0x110, which is 272 rather than 266: the hex digits go on as if
	 * counted in decimal, leaving 0x10a to 0x10f (266 to 271) without a constant.
	 */
	public int ERR_INTERNAL_ERR = 0x110;
	public int ERR_DEVICE = 0x111;
	public int ERR_PWD_INVALID = 0x112;

	/**
	 * 0x114 is 276, so 0x113 (275) is skipped between ERR_PWD_INVALID and this code.
	 */
	public int ERR_MAXFD	=0x114;
	public int ERR_MEM_DEC     =0x115;
	//Errore: Errore al Database delle revoche
	public int ERR_INTERNAL_ERR1  = 289; /* 0x121 */	
	public int ERR_INTERNAL_ERR2   = 290;	/* 0x122 */
	public int ERR_INTERNAL_ERR3   = 291;	/* 0x123 */
	public int ERR_INTERNAL_ERR4    = 292;	/* 0x124 */
	public int ERR_INTERNAL_ERR5    = 293;	/* 0x125 */
	public int ERR_INTERNAL_FERR     = 294;	/* 0x126 */
	public int ERR_OPER_NOT_VALID      = 295;	/* 0x127 */

	// PK_CA Ldap errors
	public int ERR_RES_EXIST  = 0x0128;	/* Resider already exists		*/	
	public int ERR_OBJ_INV   = 0x0129;	/* Specified object is not valid	*/
	public int ERR_LOAD_OBJ   = 0x012a;	/* Cannot load object from token	*/
	public int ERR_OBJ_IN_USE   = 0x012b;	/* User or DN with this pattern exists  */

  //////////////////////////////////////////
  // Address.
  //////////////////////////////////////////
  public int ERR_PATTERN_INVALID = 0x12c;
  public int ERR_COUNTRY_NAME = 0x12d;
  public int ERR_ST_PROV_NAME = 0x12e;
  public int ERR_LOCALITY_NAME = 0x12f;
  public int ERR_STREET_ADDRESS = 0x130;
  public int ERR_ORG_NAME = 0x131;
  public int ERR_ORGUNIT_NAME = 0x132;
  public int ERR_COMMON_NAME = 0x133;
  public int ERR_EMAIL_ADDRESS = 0x134;
  // end Address error.
  public int ERR_AUTH = 0x135;
  public int ERR_AZN = 0x136;
  public int ERR_HTTPCLIENT = 0x137;
	public int INVALID_FORMAT=0x138;
	public int INVALID_CONTENT_TYPE=0x139;
	
// TIMESTAMPER ERROR CODE 
   public static final int ERR_TIMEOUT =0x0140;
	public static final int INFO_BAD_ALG = 0x141;
	/**
	 * 0X142 with a capital X is the same literal as 0x142; Java accepts either case of the letter.
	 */
	public static final int INFO_BAD_REQUEST = 0X142;
	public static final int INFO_BAD_DATA_FORMAT = 0X143;
	public static final int INFO_TIME_NOT_AVAILABLE = 0X144;
	public static final int INFO_UNACCEPTED_POLICY = 0X145;
	public static final int INFO_UNACCEPTED_EXTENSION = 0X146;
	public static final int INFO_ADD_INFO_NOT_AVAILABLE=0X147;
	public static final int INFO_SYSTEM_FAILURE=0X148;
	public static final int WRONG_CONTENT_TYPE=0X149;
	
	
	
    //Errori relativi ai Token PKCS7
    public final static int THERE_MUST_BE_ONE_SIGNER = 0X150;
    public final static int CERTIFICATE_VERIFY_ERROR = 0X151;
    public final static int MESSAGE_IMPRINT_MISMATCH = 0X152;
    
    //       errori verifyCRL  
    public static final int ERR_UNABLE_TO_DECRYPT_CERT_SIGNATURE=0x153;
    public static final int ERR_UNABLE_TO_DECRYPT_CRL_SIGNATURE=0x154;
    public static final int ERR_UNABLE_TO_DECODE_ISSUER_PUBLIC_KEY=0x155;
    public static final int ERR_CERT_SIGNATURE_FAILURE=0x156;
    public static final int ERR_CRL_SIGNATURE_FAILURE=0x157;
    public static final int ERR_CERT_NOT_YET_VALID=0x158;
    public static final int ERR_CRL_NOT_YET_VALID=0x159;
    /**
     * 0x160 follows 0x159 in the list, but it is 352 against 345, so six values (0x15a to 0x15f)
     * go untaken; the same jump recurs at 0x170, 0x180 and 0x190, since the codes count up as
     * though the hex digits were decimal.
     */
    public static final int ERR_CERT_HAS_EXPIRED=0x160;
    public static final int ERR_CRL_HAS_EXPIRED=0x161;
    public static final int ERR_IN_CERT_NOT_BEFORE_FIELD=0x162;
    public static final int ERR_IN_CERT_NOT_AFTER_FIELD=0x163;
    public static final int ERR_IN_CRL_LAST_UPDATE_FIELD=0x164;
    public static final int ERR_IN_CRL_NEXT_UPDATE_FIELD=0x165;
    public static final int ERR_DEPTH_ZERO_SELF_SIGNED_CERT=0x166;
    public static final int ERR_SELF_SIGNED_CERT_IN_CHAIN=0x167;
    public static final int ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY=0x168;
    public static final int ERR_UNABLE_TO_VERIFY_LEAF_SIGNATURE=0x169;
    public static final int ERR_CERT_CHAIN_TOO_LONG=0x170;
    public static final int ERR_INVALID_CA=0x171;
    public static final int ERR_INVALID_NON_CA=0x172;
    public static final int ERR_PATH_LENGTH_EXCEEDED=0x173;
    public static final int ERR_PROXY_PATH_LENGTH_EXCEEDED=0x174;
    public static final int ERR_PROXY_CERTIFICATES_NOT_ALLOWED=0x175;
    public static final int ERR_INVALID_PURPOSE=0x176;
    public static final int ERR_CERT_UNTRUSTED=0x177;
    public static final int ERR_CERT_REJECTED=0x178;
    public static final int ERR_APPLICATION_VERIFICATION=0x179;
    public static final int ERR_SUBJECT_ISSUER_MISMATCH=0x180;
    public static final int ERR_AKID_SKID_MISMATCH=0x181;
    public static final int ERR_AKID_ISSUER_SERIAL_MISMATCH=0x182;
    public static final int ERR_KEYUSAGE_NO_CERTSIGN=0x183;
    public static final int ERR_UNABLE_TO_GET_CRL_ISSUER=0x184;
    public static final int ERR_UNHANDLED_CRITICAL_EXTENSION=0x185;
    public static final int ERR_KEYUSAGE_NO_CRL_SIGN=0x186;
    public static final int ERR_KEYUSAGE_NO_DIGITAL_SIGNATURE=0x187;
    public static final int ERR_UNHANDLED_CRITICAL_CRL_EXTENSION=0x188;
    public static final int ERR_INVALID_EXTENSION=0x189;
    public static final int ERR_INVALID_POLICY_EXTENSION=0x190;
    public static final int ERR_NO_EXPLICIT_POLICY=0x191;
    
    /**
     * 0x192 and 0x193 (402 and 403) follow directly from ERR_NO_EXPLICIT_POLICY at 0x191, which
     * makes 403 the top of the range that starts at 0x153.
     */
    public static final int ERR_UNABLE_TO_GET_ISSUER_CERT=0x192;    
    public static final int ERR_UNABLE_TO_GET_CRL=0x193;    
           

    // Errori relativi alle gestione DICRLx0 della PKI
	public int ERR_INVSESSHAN = 0x200;
	public int ERR_INSUFPRIV =  0x201;
	public int ERR_DBINTERR  =  0x202;
	public int ERR_CRLEOF = 0x203;   //INFO CRL
	public int ERR_INVCRL =  0x204;
	public int ERR_CRLDPEOF =    0x205; //INFO CRL
	public int ERR_INVREQ =  0x206;

	 public int CRL_EXISTS  =0x207;
	 public int ERR_CRL_NOT_FOUND =	0x208;
	 public int DISTRIBPOINT_EXISTS = 0x209;
	 /**
	  * 0x210 is 528 and follows 0x209 (521), which skips 0x20a to 0x20f; ERR_CRLENTRY_NOT_FOUND at
	  * 0x212 and ERR_CRLE_EOF at 0x214 leave 0x211 and 0x213 open. Checked against every other
	  * constant in this interface, 0x210, 0x212 and 0x214 each appear only once.
	  */
	 public int ERR_DISTRIBPOINT_NOT_FOUND = 0x210;  //Attenzione potrebbe coincidere con qualche errore.
	 public int ERR_CRLENTRY_NOT_FOUND = 0x212;  //Attenzione potrebbe coincidere con qualche errore.
	 public int ERR_CRLE_EOF = 0x214;  //Attenzione potrebbe coincidere con qualche errore.

     //DST-REVOKE (e altri?)
     public final static int ERR_GST_STCACHE=0x215;
     public final static int ERR_INT_STCACHE=0x216;
	 public final static int ERR_STCACHETABNOTINIT=0x217;
	 
	 public final static int ERR_STATE1=0x218;
	 public final static int ERR_STATE2=0x219;
	 public final static int ERR_STATE3=0x21a;
	 public final static int ERR_STATE4=0x21b;
	 public final static int ERR_STATE5=0x21c;
	 public final static int ERR_STATE6=0x21d;
	 public final static int ERR_STATE7=0x21e;
	 public final static int ERR_STATE8=0x21f;
	 public final static int ERR_STATE9=0x220;
	 public final static int ERR_STATE10=0x221;
	 public final static int ERR_STATE11=0x222;
	 public final static int ERR_STATE12=0x223;
	 public final static int ERR_STATE13=0x224;
	 /**
	  * ERR_DIGALGLEN and ERR_DIGALGVAL take 0x225 and 0x226, so ERR_STATE14 lands on 0x227 and not
	  * right after ERR_STATE13 at 0x224; up to ERR_STATE13 the value is 0x217 plus the number in
	  * the name, but that no longer holds for 14.
	  */
	 public final static int ERR_DIGALGLEN=0x225;
	 public final static int ERR_DIGALGVAL=0x226;
	 public final static int ERR_STATE14=0x227;
     /**
      * At 0x228 (552) this is a separate code from ERR_CERT_NOT_FOUND, which is 31.
      */
     public final static int ERR_CERT_NOT_FOUND_TOK=0x228;
	 

  // Errore relativo al ritorno di CCA_LogOn
  public int CCA_LOGON_ERR = 0x302;
  // Errore relativo al ritorno di CCA_LogOff
  public int CCA_LOGOFF_ERR = 0x303;
  // Errore relativo al ritorno di CCA_ResourceAlloc
  public int CCA_RES_ALLOC_ERR = 0x304;
  // Errore relativo al ritorno di CCA_ResourceDeAlloc
  public int CCA_RES_DEALLOC_ERR = 0x305;

  public int ERR_PWD_NOTFOUND = 0x300;
	
  /**
   * 0x401 is 1025, far above 0x305 (773), and the next code jumps again to 0x447 (1095).
   */
  public int ERR_VALNOTFOUND = 0x401;
  
  public int ERR_FORMATMGS = 0x447;
	/**
	 * 0x448 and 0x449 are skipped; from 0x44a (1098) the values run to 0x459 without a gap.
	 */
	public int ERR_ESIOBJ = 0x44a;
  public int ERR_VALOIDCMP = 0x44b;
	public int LABEL_OUT_MEM = 0x44c;
	public int ID_OUT_MEM = 0x44d;
  
	public int EXTUNKNOW = 0x44e;
	public int SSIGNTRUSTED = 0x44f;
	public int INDEFINITESTATE = 0x450;

	public int ERR_GETCRLID =  0x451;
  
	public int ERR_GETCRL =  0x452;
  
	public int ERR_MKTIME =  0x453;
  
	public int ERR_GLOBAL_MEM =  0x454;
  
	public int ERR_DEC_DPS =  0x455;
  
	public int ERR_INVCRLVER  = 0x456;
  
	public int ERR_UNSUPCRLSIGAL =  0x457;
  
	public int ERR_INVCRLUPDATE =  0x458;
  
	public int ERR_CRLOUTOFSEQ =  0x459;
  
	/**
	 * 0x460 is 1120, while ERR_CRLOUTOFSEQ at 0x459 is 1113, so 0x45a to 0x45f fall between them;
	 * from here the codes run on to 0x466.
	 */
	public int ERR_UNSUPCRITEXT =  0x460;
  
	public int ERR_UNSUPENCRITEXT =  0x461;
  
	public int ERR_ESIOBJ_BY_ID = 0x462;

  public int ERR_ESIOBJ_BY_LAB = 0X463;

  public int PRIV_KEY_EXISTS = 0x464;
  public int PUB_KEY_EXISTS = 0x465;
  
  public int ERR_TOKEN_CACHE_WRITE_FAILED = 0X466;
  
	/**
	 * 0x500 is 1280; from here the codes run to 0x50d without a gap.
	 */
	public int UNABLE_OPEN_SNDQ = 0x500;
  
	public int UNABLE_OPEN_RCVQ = 0x501;
  
	public int SND_MSG_FAILED =  0x502;
 
	public int RCV_MSG_FAILED =  0x503;
  
	public int INVALID_CONFIG =  0x504;
  
	public int SH_INV_SIZ =  0x505;
  
	public int SH_CREAT_FAILED =  0x506;
    
  public int SH_ATTACH_FAILED = 0x507;
    
  public int ADP_NOT_FOUND =  0X508;
  
	public int INVALID_HNDL = 0x509;

  public int INVALID_PAR = 0x50a;
    
  public int SRV_NOT_AVAIL =  0x50b;
  
  public int UNEXPECT_ERR = 0x50c;
    
  public int NOT_AUTH = 0x50d;
    
  /**
   * 0x50f follows 0x50d, so 0x50e (1294) has no constant here.
   */
  public int API_ABEND =  0x50f;
  
	public int ERR_DEADLOCK =  0x510;
  
	public int ERR_RETRYLOCK = 0X511;
	
	public int ERR_MAXSINGTELEM = 0X512;
	
	public int ERR_INCPROCHD = 0X513;
	
	public int ERR_FCNTLLOCK = 0X514;

	public int ERR_INCTHREADHD = 0X515;
	
	public int ERR_THLOCKINIT = 0X516;
	public int ERR_THLOCK = 0X517;
	public int ERR_THUNLOCK = 0X518;
	public int ERR_THLOCKDEL = 0X519;
	
	/**
	 * 0x520 (1312) follows 0x519 (1305), which leaves 0x51a to 0x51f untaken, and the run then
	 * continues to 0x524.
	 */
	public int ERR_TOOMANY_PK = 0X520;
	
    public int ERR_CANCEL = 0X521;
    
    public int ERR_MISSPARM = 0X522;
    
    public int ERR_MISSREQ = 0X523;
    
    public int ERR_NOTIMPL = 0X524;
    
    /* JAVA Error */
    public static final int ERR_CERTIFICATE     = 0x600;
	public static final int ERR_CERTNOTVALID    = 0x601;
	public static final int ERR_CERTEXPIRED     = 0x602;
	public static final int ERR_JCECERTPATHBUILDER     = 0x610;
	public static final int ERR_JCECERTSTORE     = 0x620;
	public static final int ERR_CMS             = 0x630;
	public static final int    ERR_FILENOTFOUND = 0x640;
	public static final int    ERR_KEYSTORENOTFOUND = 0x641;
	public static final int    ERR_TRUSTSTORENOTFOUND = 0x642;
	public static final int ERR_HTTP = 0x650;
	public static final int ERR_ILLEGALARGUMENT = 0x660;
	public static final int ERR_JCEINVALIDALGPARAM= 0x670;
	public static final int ERR_JCEINVALIDKEY= 0x680;
	public static final int ERR_IOERROR = 0x690;
	public static final int ERR_KEYSTOREIOERROR = 0x691;
	public static final int ERR_JCEKEYSTORE = 0x6a0;
	public static final int ERR_JCETRUSTSTORE = 0x6a1;
	public static final int ERR_JAVAMAIL = 0x6b0;
	public static final int ERR_JCEBADALGORITHM = 0x6c0;
	public static final int ERR_JCEBADPROVIDER = 0x6d0;
	public static final int ERR_NULLPOINTER = 0x6e0;
	public static final int ERR_SMIME = 0x6f0;
  /**
   * 0x700 is 1792, the next step after 0x6f0 (1776) in this step-by-0x10 pattern.
   */
  public static final int ERR_TSP = 0x700;
	public static final int ERR_JCEUNRECOVERABLEKEY = 0x710;
    public static final int ERR_APPSERVER = 0x720;
    public static final int ERR_INV_ENC = 0x730;
	
    /**
     * From 0x731 the step-by-0x10 pattern stops and the codes rise by one each, up to 0x739
     * (1849).
     */
    public static final int ERR_VAR_EXPAND           = 0x731;
    public static final int ERR_CFG_VAL_OVERFLOW     = 0x732;
	public static final int ERR_CFG_SYNTAX           = 0x733;
	
	// Errore "compressione non supportata attualmente per il D-CIX"
	public static final int ERR_DCIX_INVALID_COMPRESSOR = 0x734;
	
	// Errore "tipo di keystore invalido"
	public static final int ERR_INV_KEYSTORE_TYPE   = 0x735;
	
	// Errori generici
	public static final int ERR_PGP_GENERIC         = 0x736;
	public static final int ERR_CRL_GENERIC         = 0x737;
	
	/* Errore generico -> algoritmo non valido */
	public static final int ERR_CERT_INV_ALGORITHM  = 0x738;
	public static final int ERR_KEY_NOT_FOUND       = 0x739;
	
	/**
	 * 0x740 is 1856, seven above 0x739, so 0x73a to 0x73f have no constant; the digits again count
	 * as though decimal.
	 */
	public static final int ERR_RFC_2253_SUBJECT    = 0x740;
	
	// Errori JAVA per gestione Firma D-SIGN
	public static final int ERR_CERTSTORE_NOT_FOUND  = 0x741;
	public static final int ERR_SIGN_FAILED  		 = 0x742;
	public static final int ERR_INV_CERTSTORE_TYPE   = 0x743;
	public static final int ERR_CERTSTORE_IO_ERROR   = 0x744;
	public static final int ERR_SIGN_NOT_FOUND       = 0x745;
	
	public static final int ERR_OPERATION_NOT_SUPPORTED  = 0x746;
	public static final int ERR_INPUT_NOT_SUPPORTED      = 0x747;
	public static final int ERR_UNSUPPORTED_CODEPAGE     = 0x748;
	public static final int ERR_CODEPAGE_TRANSLATION     = 0x749;
	public static final int ERR_OUTPUT_NOT_SUPPORTED     = 0x750;  
	/**
	 * 0x781 (1921) is declared between 0x750 and 0x751, far from its numeric neighbour
	 * ERR_E2E_UNSUPPORTED_ACQUIRE_EXT at 0x780 near the end.
	 */
	public static final int ERR_DUPLICATED_PASSWORD_ENTRIES   = 0x781;
	public static final int ERR_PKCS7_ENCRYPTED_NOT_SUPPORTED = 0x751;
	public static final int ERR_INVALID_CHARSET               = 0x752;
	
	// Errori relativi al check della LICENZA
	public static final int ERR_LICENSE_INVALID               = 0x753;
	public static final int ERR_LICENSE_EXPIRED               = 0x754;
	public static final int ERR_LICENSE_GENERATION            = 0x755;
	public static final int ERR_LICENSE_NOT_INSTALLED         = 0x756;
	public static final int ERR_MAX_LICENSE_COUNT_REACHED     = 0x757;
	public static final int ERR_LICENSE_NAME_INVALID         = 0x758;
	
	// Enable/Disable E2E stage error
	public static final int DSSP_E2E_BATCH         = 0x759;
	public static final int DSSP_E2E_ONLINE        = 0x760;
	public static final int DSSP_E2E_NOP           = 0x761;
	public static final int ERR_UNSUPPORTED_PROTOCOL           = 0x762;
	public static final int ERR_MALFORMED_URL                  = 0x763;
	public static final int ERR_SSL_CONNECT                  = 0x764;
	public static final int ERR_SSL_PEER_CERTIFICATE          = 0x765;
	public static final int ERR_SSL_ENGINE                     = 0x766;
	public static final int ERR_SSL_CA_CERTIFICATE            = 0x767;
	public static final int ERR_PARAM_UNDERFLOW                  = 0x768;
   	public static final int  ERR_UNSUPPORTED_DIGEST_ALGO = 0x769;
   	public static final int  ERR_OP_IN_PROGRESS = 0x770;
   	/**
   	 * 0x772 follows 0x770, so 0x771 (1905) has no constant here.
   	 */
   	public static final int  ERR_DP_NOT_FOUND = 0x772;
   	public static final int  ERR_DSTK_ES_UNAVAILABLE = 0x773;
   	public static final int  ERR_INPUT_PASSWORD_MATCH = 0x774;
    public static final int ERR_LICENSE_CHECK_FAILED = 0x775;
    public static final int ERR_PUBLIC_KEY_UNTRUSTED = 0x776;
    public static final int ERR_PUBLIC_KEY_NOT_AUTHORIZED = 0x777;
    public static final int ERR_JAVA_CLASS_NOT_FOUND = 0x778;
	/**
	 * 0x779 and 0x780 (1913 and 1920) skip 0x77a to 0x77f in the same decimal-style count.
	 */
	public static final int ERR_E2E_UNSUPPORTED_DISPATCH_LINK = 0x779;
	public static final int  ERR_E2E_UNSUPPORTED_ACQUIRE_EXT = 0x780;
	
	/**
	 * Written with eight hex digits, 0x00000000 is still the int zero, the same value as ERR_OK.
	 */
	public static final int OK  = 0x00000000;
	/**
	 * 0x0fffffff is 268435455. Its sign bit is clear, so it is a positive int, and it is larger
	 * than every other code here (the highest is 0x781, which is 1921).
	 */
	public static final int KO  = 0x0fffffff;

}
