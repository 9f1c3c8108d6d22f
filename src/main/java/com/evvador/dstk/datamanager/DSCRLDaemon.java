package com.evvador.dstk.datamanager;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.log.DSLog;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.util.encoders.Hex;

/**
 * This class represents a CRL daemon task which downloads one or more CRLs at regular interval
 * <p>It can be customized through the command line to support several form of remote CRL urls:
 * <ul>
 * <li> http connection urls, the resource should point to a binary or base64 X509 CRL
 * <li> ldap connection urls, the resource should point to a cRLDistributionPoints entry
 * <li> by fetching the cRLDistributionPoints extension from a certificate found on the
 * local file system
 * </ul><p>
 * After a CRL has been successfully found, it is saved into a local folder.
 * 
 *
 * <b>Example of use</b>:<p>
 *
 * <code>
 *
 * <pre>
 *
 * Usage: java com.evvador.dstk.datamanager.DSCRLDaemon time folder url...
 *
 * Where:
 *     time     Time which schedules the CRL download task in seconds
 *     folder   Local folder for storing downloaded crl files, if the folder does not exist, it is created
 *     url...   One or more remote urls pointing to CRLs
 *
 * Example:
 *
 * java com.evvador.dstk.datamanager.DSCRLDaemon 3600 /tmp/crls http://crl.example:8080/dstk/crls/crl.crl 
 *
 * </pre>
 *
 * </code>
 *
 */
public class DSCRLDaemon
{
    final static String _RCSID = "$Id: DSCRLDaemon.java,v 1.9 2006-10-09 07:58:26 user01 Exp $";

    // private trace and log
    private static DSTrc trc=DSLogFactory.getTrc("F_CRL",DSCRLDaemon.class);
    private static DSLog log=DSLogFactory.getLog(DSCRLDaemon.class);

    private static File folderName;                    // local folder for the CRLs
    private static String url[];                    // remote CRL urls
    private static long seconds;                       // download period in seconds

    private Timer timer;



    /**
     * Prints the command line usage
     */
    private static void usage()
    {
        if (trc.isInfoEnabled())
        {
            trc.info(
                "Usage: java com.evvador.dstk.datamanager.DSCRLDaemon time folder url...\n"+
                "\n"+
                "Where:\n"+
                "    time     Time which schedules the CRL download task in seconds\n"+
                "    folder   Local folder for storing downloaded crl files, if the folder does not exist, it is created\n"+
                "    url...   One or more remote urls pointing to CRLs\n"+
                "\n"+
                "Example:\n"+
                "\n"+
                "java com.evvador.dstk.datamanager.DSCRLDaemon 3600 /tmp/crls http://crl.example:8080/dstk/crls/crl.crl\n"+
                "\n");
        }
    }

    /**
     * Class constructor
     * Schedules the download task
     */
    public DSCRLDaemon()
    {
        if (trc.isInfoEnabled())
        {
            trc.info("DSCRLDaemon started at " + new Date());
            trc.info("Task scheduled every " + seconds + " seconds");
            trc.info("CRLs saved into folder " + folderName);

            for (int i=0; i<url.length; i++)
                trc.info("url[" + i + "]: " + url[i]);
        }

        timer = new Timer();
        timer.schedule(new DownloadTask(), 0, seconds * 1000);
    }
    
    /**
     * DownloadTask class
     * The CRL download task
     */
    class DownloadTask extends TimerTask
    {
        /**
         * Where the connection type is examined and appropriate code is called
         * Generic CRL download code inside "getCRLFrom..." methods
         */
        @Override
        public void run()
        {
            if (DSCRLDaemon.trc.isInfoEnabled())
                DSCRLDaemon.trc.info("Task scheduled to run at " + new Date());

            for (int i=0; i<DSCRLDaemon.url.length; i++)
            {
                String scheme = DSCRLDaemon.url[i].substring(0,4).toLowerCase();
                if (scheme.startsWith("http"))
                    DSCRLDaemon.this.getCRLFromHttpConnection(DSCRLDaemon.url[i]);
                else if (scheme.startsWith("ldap"))
                    DSCRLDaemon.this.getCRLFromLdapConnection(DSCRLDaemon.url[i]);
                else if (scheme.startsWith("file"))
                    DSCRLDaemon.this.getCRLFromCertificate(DSCRLDaemon.url[i]);
            }
        }
    }

    /**
     * Generic CRL download from an http connection
     * Contacts the server and fetches a CRL
     */
    private void getCRLFromHttpConnection(String url)
    {
        InputStream is = null;
        X509CRL crl = null;

 
        try
        {
            URL my_url = new URL(url);
            is = my_url.openStream();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            crl = (X509CRL)cf.generateCRL(is);
            storeCRL(crl);
        }
        catch ( MalformedURLException e )
        {
            if (trc.isErrorEnabled())
                trc.error("getCRLFromHttpConnection: " + e.getMessage());
            System.exit(-1);
        }
        catch (Exception e)
        {
            if (trc.isErrorEnabled())
                trc.error("getCRLFromHttpConnection: " + e.getMessage());
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
            if (trc.isInfoEnabled())
                trc.info("getCRLFromHttpConnection: got " + crl);
        }
    }

    /**
     * Generic CRL download from an ldap connection
     * Contacts the server and fetches a CRL
     */
    private void getCRLFromLdapConnection(String url)
    {
        X509CRL crl = null;
        boolean found = false;
        DirContext ctx = null;
        
        try
        {
            ctx = new InitialDirContext();
            NamingEnumeration answer = ctx.search(url, "", null);
            while (answer.hasMore())
            {
                SearchResult sr = (SearchResult)answer.next();
                Attributes attributes = sr.getAttributes();
                NamingEnumeration ne = attributes.getAll();
                Attribute attribute = null;
                while (ne.hasMoreElements())
                {
                    attribute = (Attribute)ne.next();
                    Object value = attribute.get();
                    if (!(value instanceof byte[]))
                        continue;
                    byte[] crlBytes =(byte[]) value;
                    ByteArrayInputStream is = new ByteArrayInputStream(crlBytes);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    crl = (X509CRL)cf.generateCRL(is);
                    found = true;
                }
            }
            ctx.close();
            if (!found)
            {
                if (trc.isErrorEnabled())
                    trc.error(url + " : No certificate revocation list found");
                return;
            }
            storeCRL(crl);
        }
        catch (NamingException e)
        {
            if (trc.isFatalEnabled())
                trc.fatal("getCRLFromLdapConnection: " + e.getMessage());
            System.exit(-1);
        }
        catch (Exception e)
        {
            if (trc.isErrorEnabled())
                trc.error("getCRLFromLdapConnection: " + e.getMessage());
        }
        finally
        {
            if (ctx != null)
            {
                try
                {
                    ctx.close();
                }
                catch (NamingException e)
                {
                }
            }
            if (trc.isInfoEnabled())
                trc.info("getCRLFromLdapConnection: " + crl);
        }
    }

    /**
     * Generic CRL download from a file connection
     * Here one can only give up
     */
    private void getCRLFromFileConnection(String url)
    {
        if (trc.isFatalEnabled())
            trc.fatal("crlDistributionPoints extension: unsupported file urls");
    }


    /**
     * Stores a downloaded CRL in the local folder
     * If the issuer is new, then a new CRL instance is created with an index
     * of 0, otherwise the local CRL fingerprint is compared to the newly
     * downloaded one: if these are the same, then nothing is done, otherwise
     * the new CRL is stored with an updated pathname
     */
    private void storeCRL(X509CRL crl) throws CRLException,
                                              FileNotFoundException,
                                              IOException
    {
        if (trc.isCallEnabled())
            trc.call("storeCRL",new Object[] { "crl", crl });
        File crlFile;
        
        byte[] crlBytes = crl.getEncoded();
        byte[] fingerprint = getFingerprint(crlBytes);
        String hashing = getCRLIssuerHashing(crl);
        String basename, suffix, hashing2;
        byte[] bytes;

        File fileList[] = folderName.listFiles();
        int lastNumber = -1;
        byte[] lastFingerprint = null;

        for (int i=0; i<fileList.length; i++)
        {
            basename = fileList[i].getName();
            int index = basename.indexOf('.');
            if (index < 0 || !fileList[i].isFile())
                continue;
            suffix = basename.substring(index+1);
            hashing2 = basename.substring(0, index);            
            if (hashing2.equalsIgnoreCase(hashing))
            {
                int crlNumber;
                try
                {
                    crlNumber = Integer.parseInt(suffix);
                }
                catch (NumberFormatException e)
                {
                    continue;
                }
                if (crlNumber > lastNumber)
                {
                    FileInputStream fis = new FileInputStream(fileList[i]);
                    bytes = new byte[fis.available()];
                    fis.read(bytes);
                    fis.close();
                    lastFingerprint = getFingerprint(bytes);
                    lastNumber = crlNumber;
                }
            }
        }
        if (lastNumber >= 0)
        {
            if (compare(fingerprint, lastFingerprint))
            {
                if (trc.isDebugEnabled())
                    trc.debug("the downloaded crl is the same as the current crl, nothing done...");
                return;
            }
            crlFile = new File(folderName.getAbsolutePath()+"/"+hashing+"."+Integer.toString(lastNumber+1));
        }
        else
            crlFile = new File(folderName.getAbsolutePath()+"/"+hashing+".0");
        writeFile(crlBytes, crlFile);
        if (trc.isDebugEnabled())
            trc.debug("pathname: "+crlFile+" created");
    }

    private void writeFile(byte[] crlBytes, File crlFile) throws FileNotFoundException, IOException
    {
        FileOutputStream fos = null;

        fos = new FileOutputStream(crlFile);
        fos.write(crlBytes);
        fos.close();
    }

    /**
     * Utility method to compute the SHA-1 fingerprint of the given bytes, with the default
     * providers (this program registers none of its own), as DSCrlManager does
     */
    private byte[] getFingerprint(byte[] crlBytes)
    {
     
        MessageDigest md = null;
        byte[] crlFingerprint = null;

        try
        {
            md = MessageDigest.getInstance("SHA-1");
            md.update(crlBytes);
            crlFingerprint = md.digest();
        }
        catch (Exception nsae)
        {
            if (trc.isErrorEnabled())
                trc.error("'SHA-1' algorithm unavailable", nsae);
        }
        return(crlFingerprint);
    }

    /**
     * Returns the hex encoded SHA-1 fingerprint of the CRL issuer name
     */
    private String getCRLIssuerHashing(X509CRL crl)
    {
        if (trc.isCallEnabled())
            trc.call("getCRLIssuerHashing",new Object[] { "crl", crl });
        String name = null;
        byte[] digest = null;

        try
        {
            byte[] issuerBytes = crl.getIssuerX500Principal().getEncoded();
            digest = getFingerprint(issuerBytes);
            name = new String(Hex.encode(digest));
        }
        finally
        {
            if (trc.isCallEnabled())
                trc.ret("getCRLIssuerHashing", new Object[] {}, name);
        }
        return name;
    }

    /**
     * Get the CRL from a certificate
     * Reads the certificate and downloads the CRLs from the urls found in its
     * cRLDistributionPoints extension
     */
    private void getCRLFromCertificate(String url)
    {
        InputStream is = null;
        X509Certificate cert = null;
        URL my_url = null;

        try
        {
            my_url = new URL(url);
            is = my_url.openStream();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate)cf.generateCertificate(is);
        }
        catch (Exception e)
        {
            if (trc.isErrorEnabled())
                trc.error("getCRLFromCertificate: " + e.getMessage());
            System.exit(-1);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
            if (trc.isDebugEnabled())
                trc.debug(cert);
        }
        
        ASN1InputStream aIn = null;
        try
        {
            ByteArrayInputStream bIn = new ByteArrayInputStream(cert.getEncoded());
            aIn = new ASN1InputStream(bIn);
            ASN1Sequence seq = (ASN1Sequence)aIn.readObject();
            X509CertificateStructure obj = new X509CertificateStructure(seq);
            TBSCertificateStructure tbsCert = obj.getTBSCertificate();
            X509Extensions ext = tbsCert.getExtensions();
            X509Extension extVal = ext.getExtension(X509Extensions.CRLDistributionPoints);
            ASN1OctetString oct = extVal.getValue();
            ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
            
            CRLDistPoint p;
            p = CRLDistPoint.getInstance(extIn.readObject());
            DistributionPoint[] points = p.getDistributionPoints();
            for (int i=0; i!=points.length; i++)
            {
                DistributionPointName dpn = points[i].getDistributionPoint();
                if (dpn != null)
                {
                    int type = dpn.getType();
                    if (type==DistributionPointName.FULL_NAME)
                    {
                        GeneralNames names = (GeneralNames)dpn.getName();
                        GeneralName[] array = names.getNames();
                        for (int j=0; j<array.length; j++)
                        {
                            GeneralName gn = array[j];
                            int tag = gn.getTagNo();
                            if (tag==GeneralName.uniformResourceIdentifier)
                            {        
                                DEREncodable de = gn.getName();
                                DERIA5String obde = (DERIA5String)(de.getDERObject());
                                String uri = obde.getString();
                                if (trc.isDebugEnabled())
                                    trc.debug(uri);
                                String scheme = uri.substring(0,4).toLowerCase();
                                if (scheme.equals("http"))
                                    getCRLFromHttpConnection(uri);
                                else if (scheme.equals("ldap"))
                                    getCRLFromLdapConnection(uri);
                                else if (scheme.equals("file"))
                                    getCRLFromFileConnection(uri);
                                else
                                {
                                    if (trc.isFatalEnabled())
                                        trc.fatal("Cannot find a suitable crlDistributionPoints extension for CRL download");
                                    System.exit(-1);
                                }
                            }
                        }
                    }
                }
                GeneralNames names = points[i].getCRLIssuer();
                if (names != null)
                {
System.out.println(names);
                    GeneralName[] array = names.getNames();
                    for (int j=0; j<array.length; j++)
                    {
                        GeneralName gn = array[j];
                        int tag = gn.getTagNo();
                        if (tag==GeneralName.uniformResourceIdentifier)
                        {
                            DEREncodable de = gn.getName();
                            de.getDERObject();
                            DERIA5String obde = (DERIA5String)(de.getDERObject());
                            String uri = obde.getString();
                            if (trc.isDebugEnabled())
                                trc.debug(uri);
                            String scheme = uri.substring(0,4).toLowerCase();
                            if (scheme.equals("http"))
                                getCRLFromHttpConnection(uri);
                            else if (scheme.equals("ldap"))
                                getCRLFromLdapConnection(uri);
                            else if (scheme.equals("file"))
                                getCRLFromFileConnection(uri);
                            else
                            {
                                if (trc.isFatalEnabled())
                                    trc.fatal("Cannot find a suitable crlDistributionPoints extension for CRL download");
                                System.exit(-1);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (trc.isErrorEnabled())
                trc.error("getCRLFromCertificate: " + e.getMessage());
        }
    }


    /**
     * Check arguments before passing them to the DSCRLDaemon object
     */
    private static void checkParams(String[] args)
    {
        if (args.length < 3)
        {
            usage();
            System.exit(-1);
        }

        try
        {
            seconds = new Integer(args[0]).longValue();
        }
        catch (NumberFormatException e)
        {
            if (trc.isFatalEnabled())
                trc.fatal("time: " + seconds + " bad value");
            System.exit(-1);
        }
        // The period must be positive: Timer rejects a period of 0
        if (seconds <= 0)
        {
            if (trc.isFatalEnabled())
                trc.fatal("time: " + seconds + " bad value");
            System.exit(-1);
        }

        // Checking folder
        // If folder does not exist then create one
        // If it cannot be created then give up
        folderName = new File(args[1]);
        if (!folderName.isDirectory())
        {
            if (trc.isErrorEnabled())
                trc.error("folder: " + folderName + " is not a directory, or does not exist");
            boolean created = folderName.mkdir();
            String str = (created) ? " created" : " not created";
            if (trc.isInfoEnabled())
                trc.info(folderName + str);
            if (!created)
                System.exit(-1);
        }

        // Copy url
        url = new String[args.length-2];
        for (int i=2; i<args.length; i++)
            url[i-2] = new String(args[i]);
    }


    /** 
     *  bytewise compare of byte arrays
     *
     *  @param  a an array of bytes
     *  @param  b another array of bytes
     *   
     *  @return true if a byte for byte match holds, otherwise false
     */
    private boolean compare(byte[] a, byte[] b)
    {
        if (a.length != b.length)
            return false;
        else
        {
            for (int i=0; i<b.length; i++)
                if (a[i]!=b[i])
                    return false;
        }
        return true;
    }


    public static void main(String args[])
    {
        // The trace, this program's only output, is set up from dstk.ini [Trace] by DSConfig
        DSConfig.getInstance();
        DSCRLDaemon.checkParams(args);

        new DSCRLDaemon();
    }
}
