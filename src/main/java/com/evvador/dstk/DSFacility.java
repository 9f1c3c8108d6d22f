/*
 * Facility codes that name the part of the toolkit a return code comes from, together with a text
 * label for each. Every nonzero code keeps its low 16 bits zero, leaving room for a reason code
 * below it, and DSErrorDescription.getFacility recovers the facility by masking with 0xFFFF0000.
 */
package com.evvador.dstk;

public interface DSFacility {
   /****************************** Facility Codes ********************************/

   static final int F_SUCCESS = 0;
   /**
    * Each nonzero facility has 0xE0 in its top byte and its own number in the next byte; with the
    * top bit set each is a negative Java int, e.g. F_GSTNAME is -536739840.
    */
   static final int F_GSTNAME = 0xE0020000;
   static final int F_GSTCERT = 0xE0030000;
   static final int F_CDBH = 0xE0040000;
   static final int F_SMIME = 0xE0050000;
   static final int F_GSTUTCTIME = 0xE0060000;
   static final int F_PKCS7 = 0xE0070000;
   static final int F_PKCS8 = 0xE0080000;
   static final int F_X509 = 0xE0090000;
   static final int F_PKCS10 = 0xE00A0000;
   static final int F_PKCS11 = 0xE00B0000;
   static final int F_PKCS12 = 0xE00C0000;
   static final int F_PKCS5 = 0xE00D0000;
   static final int F_PKCS1 = 0xE00E0000;
   static final int F_RFC1779 = 0xE00F0000;
   /**
    * Numbering carries on in hex, so F_CMATCH at 0xE010 follows F_RFC1779 at 0xE00F.
    */
   static final int F_CMATCH = 0xE0100000;
   static final int F_STDP = 0xE0110000;
   static final int F_COMDEC = 0xE0120000;
   static final int F_TOKEDIT = 0xE0130000;
   static final int F_CRYPTOSM = 0xE0140000;
   static final int F_CSM = 0xE0150000;
   static final int F_CDBL = 0xE0160000;
   static final int F_CDBD = 0xE0170000;
   static final int F_CDB = 0xE0180000;
   /**
    * The values 0xE019 to 0xE01F are not assigned in this interface, and 0xE022 below is skipped
    * too.
    */
   static final int F_DSMQPPS = 0xE0200000;
   static final int F_GSTMON = 0xE0210000;
   static final int F_OIDTODER = 0xE0230000;
   static final int F_LDTOK = 0xE0240000;
   static final int F_SYNC = 0xE0250000;
   static final int F_HTTP = 0xE0260000;
   static final int F_LDAP = 0xE0270000;
   static final int F_P7B = 0xE0280000;
   static final int F_TOKEDITLITE = 0xE0290000;
   /**
    * Numbering jumps from 0xE029 to 0xE030 here, leaving 0xE02A to 0xE02F unassigned in this
    * interface.
    */
   static final int F_CDCRLED = 0xE0300000;                   /* CRL Editor */
   static final int F_CDDPED = 0xE0310000;                    /* Distr Point Editor */
   static final int F_ACDBH = 0xE0320000;
   static final int F_GSTCM = 0xE0330000;
   static final int F_CONNPOOL = 0xE0340000;
   static final int F_PSDB = 0xE0350000;
   static final int F_DS_MEDIATION = 0xE0360000;

   /**
    * A second block starts at 0xE040, after F_DS_MEDIATION at 0xE036.
    */
   static final int F_DSCONFIG = 0xE0400000;
   static final int F_DSTKC = 0xE0410000;
   static final int F_DSLOCK = 0xE0420000;
   static final int F_DSPWD = 0xE0430000;
   static final int F_DBPUTIL = 0xE0440000;
   static final int F_DSTS = 0xE0450000;
   static final int F_CMS = 0xE0460000;
   static final int F_OPENPGP = 0xE0470000;
   static final int F_PGPMIME = 0xE0480000;
   static final int F_PDF = 0xE0490000;
   static final int F_CRLEDIT = 0xE0500000;
   static final int F_CODEC = 0xE0510000;
   static final int F_DSFS = 0xE0520000;
   static final int F_DCIX = 0xE0530000;
   static final int F_JKS = 0xE0540000;
   static final int F_JCE = 0xE0550000;
   /**
    * F_ESB is listed before F_CIPHER, but its value 0xE066 is the highest here, above F_DSSP_AS2
    * at 0xE065, so listing order cannot be trusted when choosing a free value.
    */
   static final int F_ESB = 0xE0660000;
   static final int F_CIPHER = 0xE0560000;
   static final int F_LICENSE = 0xE0570000;
   static final int F_DSSP_E2E = 0xE0580000;
   static final int F_DSSP_OPEN = 0xE0590000;
   /**
    * After 0xE059 the next value is 0xE060, leaving 0xE05A to 0xE05F unassigned.
    */
   static final int F_DSSP_OPEN_SSL = 0xE0600000;
   static final int F_DSSP_OPEN_SSH = 0xE0610000;
   static final int F_SSL = 0xE0620000;
   static final int F_OSSLE2E_HTTPS = 0xE0630000;
   static final int F_DSSP_OPEN_EBICS = 0xE0640000;
   static final int F_DSSP_AS2 = 0xE0650000;

   /****************************** Facility Code Labels **************************/

   static final String LOG_SUCCESS =
         "F_SUCCESS";
   static final String LOG_GSTNAME =
         "F_GSTNAME";
   static final String LOG_GSTCERT =
         "F_GSTCERT";
   static final String LOG_CDBH =
         "F_CDBH";
   static final String LOG_SMIME =
         "F_SMIME";
   static final String LOG_GSTUTCTIME =
         "F_GSTUTCTIME";
   static final String LOG_PKCS7 =
         "F_PKCS7";
   static final String LOG_PKCS8 =
         "F_PKCS8";
   static final String LOG_X509 =
         "F_X509";
   static final String LOG_PKCS10 =
         "F_PKCS10";
   static final String LOG_PKCS11 =
         "F_PKCS11";
   static final String LOG_PKCS12 =
         "F_PKCS12";
   static final String LOG_PKCS5 =
         "F_PKCS5";
   static final String LOG_PKCS1 =
         "F_PKCS1";
   static final String LOG_RFC1779 =
         "F_RFC1779";
   static final String LOG_CMATCH =
         "F_CMATCH";
   static final String LOG_STDP =
         "F_STDP";
   static final String LOG_COMDEC =
         "F_COMDEC";
   static final String LOG_TOKEDIT =
         "F_TOKEDIT";
   static final String LOG_CRYPTOSM =
         "F_CRYPTOSM";   // Crypto Service Manager
   static final String LOG_CSM =
         "F_CSM";
   static final String LOG_CDBL =
         "F_CDBL";   // Common Database Library
   static final String LOG_CDBD =
         "F_CDBD";
   static final String LOG_CDB =
         "F_CDB";
   static final String LOG_DSMQPPS =
         "F_DSMQPPS";
   static final String LOG_GSTMON =
         "F_GSTMON";
   static final String LOG_OIDTODER =
         "F_OIDTODER";
   static final String LOG_LDTOK =
         "F_LDTOK";   // Load Token
   static final String LOG_SYNC =
         "F_SYNC"; // Syncronization
   static final String LOG_HTTP =
         "F_HTTP";
   static final String LOG_LDAP =
         "F_LDAP";
   static final String LOG_P7B =
         "F_P7B";
   static final String LOG_TOKEDITLITE =
         "F_TOKEDITLITE";
   static final String LOG_CDCRLED =
         "F_CDCRLED";   // CRL Editor
   static final String LOG_CDDPED =
         "F_CDDPED";   // Distr Point Editor
   static final String LOG_ACDBH =
         "F_ACDBH"; // Common Database Library for the Administrator's assistant
   static final String LOG_GSTCM =
         "F_GSTCM"; // Common GST functions
   static final String LOG_CONNPOOL =
         "F_CONNPOOL"; // Connection pool
   static final String LOG_PSDB =
         "F_PSDB"; // Policy Server Database
   static final String LOG_DS_MEDIATION =
         "F_DS_MEDIATION";

   /**
    * Labels for the second block, from F_DSCONFIG at 0xE040 onward, keep the same name-for-name
    * pattern.
    */
   static final String LOG_DSCONFIG =
         "F_DSCONFIG";
   static final String LOG_DSTKC =
         "F_DSTKC";
   static final String LOG_DSLOCK =
         "F_DSLOCK";    // Hasp Library
   static final String LOG_DSPWD =
         "F_DSPWD";    // Password Container
   static final String LOG_DBPUTIL =
         "F_DBPUTIL";    // DS Toolkit DB Utils library
   static final String LOG_DSTS =
         "F_DSTS";
   // Time Stamping
   static final String LOG_CMS =
         "F_CMS";    // CMS-related Library
   static final String LOG_OPENPGP =
         "F_OPENPGP";    // OpenPgp Daemon
   static final String LOG_PGPMIME =
         "F_PGPMIME";    // PGP/MIME Library
   static final String LOG_PDF =
         "F_PDF";    // PDF services
   static final String LOG_CRLEDIT =
         "F_CRLEDIT";    // CRL Lib
   static final String LOG_CODEC =
         "F_CODEC";    // Codecs
   static final String LOG_DSFS =
         "F_DSFS";    // DS File Servers.
   static final String LOG_DCIX =
         "F_DCIX";    // DSPKIX Cert Import Extension lib(DSTKCImpExp*)
   static final String LOG_JKS =
         "F_JKS";     // JKS
   static final String LOG_JCE =
         "F_JCE"; // Crypto Library
   /**
    * Label order follows the code list above rather than numeric value, so LOG_ESB comes before
    * LOG_CIPHER just as F_ESB comes before F_CIPHER.
    */
   static final String LOG_ESB =
         "F_ESB";
   static final String LOG_CIPHER =
         "F_CIPHER";
   static final String LOG_LICENSE =
         "F_LICENSE";
   static final String LOG_DSSP_E2E =
         "F_DSSP_E2E";
   static final String LOG_DSSP_OPEN =
         "F_DSSP_OPEN";
   static final String LOG_DSSP_OPEN_SSL =
         "F_DSSP_OPEN_SSL";
   static final String LOG_DSSP_OPEN_SSH =
         "F_DSSP_OPEN_SSH";
   static final String LOG_SSL =
         "F_SSL";
   static final String LOG_OSSLE2E_HTTPS =
         "F_OSSLE2E_HTTPS";
   static final String LOG_DSSP_OPEN_EBICS =
         "F_DSSP_OPEN_EBICS";
   /**
    * Label for F_DSSP_AS2 (0xE0650000); a new facility needs both a code and a label to keep the
    * two lists matched.
    */
   static final String LOG_DSSP_AS2 =
         "F_DSSP_AS2";
}
