/*
 * Command-line tool that refreshes certificate revocation lists from distribution points (DPs). It
 * works in one of two ways. Given names, main resolves each through DSDPManager.getDP and passes
 * the resulting URL to downloadCrl. Given no names, it downloads from every value in the manager's
 * full DP list. downloadCrl takes a DSCrlManager from DSCrlManagerFactory for one URL, calls
 * updateCrl, and then releases it. Errors for one DP are printed or reported, and the run moves on
 * to the next DP.
 */
package com.evvador.dstk.tools.crledit;

import com.evvador.dstk.DSCRLException;
import com.evvador.dstk.DSCertPathBuilderException;
import com.evvador.dstk.DSCertStoreException;
import com.evvador.dstk.DSCertificateException;
import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSInvalidAlgorithmParameterException;
import com.evvador.dstk.DSInvalidKeyException;
import com.evvador.dstk.DSKeyManagementException;
import com.evvador.dstk.DSNoSuchAlgorithmException;
import com.evvador.dstk.DSNoSuchProviderException;
import com.evvador.dstk.DSPasswordNotFoundException;
import com.evvador.dstk.DSSignatureException;
import com.evvador.dstk.crl.DSCrlManager;
import com.evvador.dstk.crl.DSCrlManagerFactory;
import com.evvador.dstk.crl.DSDPManager;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Downloads CRLs from the configured distribution points.
 *
 */
public class DSCRLDownloader {
    static final String _RCSID = "$Id $";
    private static DSTrc trc = DSLogFactory.getTrc("F_CRLEDIT", DSCRLDownloader.class);

    //command type
    private static final int CMD_UPDATE_CRL_LIST = 0;
    private static final int CMD_UPDATE_CRL_FROM_INI_FILE = 1;
    /**
     * The only option recognized; anything else starting with '-' is a syntax error.
     */
    private static final String UPDATE_CRL_COMMAND_NAME = "--download-dp";

	public static void main(String[] args) {
        int i = 0;
        String arg = "";
        String errorMessage = null;
        // Name shown in the usage message; becomes "crledit" when called through that tool.
        String laucher = "dscldownloader";
        ArrayList listDP = new ArrayList();
        
        // Argument count at which the option stands alone; a larger count means DP names follow
        // it.
        int minUpdateParam = 1;

        int command = -1;
        boolean syntaxError = false;
        
        // if args.length == 0 print Usage msg
        if(args.length == 0){
            syntaxError = true;
            errorMessage = "DSTK0191";
        }

        //check if dscldownloader is launched from crledit
        if (args.length > 1 && (args[0].equals("fromC"))){
            
            laucher = "crledit";
            i++; // skip command description param index
            minUpdateParam = 2;
        }

        // Scans leading dash options; the first argument without a dash ends the scan.
        while((i < args.length) && (args[i].startsWith("-"))) {
        	arg = args[i++];

            //check argument command update crl
            if(arg.equals(UPDATE_CRL_COMMAND_NAME) && args.length > minUpdateParam){
                
                command = CMD_UPDATE_CRL_LIST;
                // remaining args are DP names
                while( i < args.length){
                    listDP.add(args[i++]);
                }
                    
            }else{

                // ["--download-dp"] has length 1 == 1, or ["fromC","--download-dp"] has 2 == 2, so
                // the whole DP list is used.
                if(arg.equals(UPDATE_CRL_COMMAND_NAME) && args.length == minUpdateParam){
                    command = CMD_UPDATE_CRL_FROM_INI_FILE;
                    continue;
                }

                //option or param Bad
                syntaxError = true;
                errorMessage = "DSTK0191";
            }
        }//end decode command type and param
        
        if (syntaxError) {
            System.out.println(DSMessages.format(errorMessage,laucher,false));
        } else {
            
            try {
                    // A failure here only prints its stack trace.
                    executeCommand(command, listDP);
                } catch (DSIOException e) {

                    e.printStackTrace();
                }
         }

    }
    

    /**************************************************
     * Execute command
     *************************************************/
    private static void executeCommand(int command, ArrayList list) throws DSIOException {

        // If no option was parsed, command stays -1 and falls through to default, doing nothing.
        switch(command) {
            case CMD_UPDATE_CRL_LIST:

                System.out.println("Init download");
                DSDPManager dpmanager = new DSDPManager();
                String valuedp = null;
                for (int i = 0; i < list.size(); i++) 
                {
                    try {
                        // Names are upper-cased before lookup, so "ldap1" and "LDAP1" resolve the
                        // same. A null result skips that name silently.
                        valuedp = dpmanager.getDP(list.get(i).toString().toUpperCase());
                        if(null != valuedp){
                            downloadCrl(valuedp); 
                        }
                    } catch (DSIOException e) {
                        
                        e.printStackTrace();
                    }
                }
                
                break;

            case CMD_UPDATE_CRL_FROM_INI_FILE:

                System.out.println("Init download from crldp.ini");
                dowloadCrlInCrlDP();
                break;

            default:
                    break;
        }
    }

    /**************************************************
     * Download crl using crldp.ini DP list
     *************************************************/
    private static void dowloadCrlInCrlDP() {
        HashMap dpList = null;
        
        try {
            DSDPManager dpManager = new DSDPManager();
            
            // A DSIOException while reading the list ends the whole run with its stack trace.
            dpList = dpManager.getDPList();

            Iterator dpIter = dpList.entrySet().iterator();

                // Entry order follows the HashMap, so the download order is not fixed.
                while (dpIter.hasNext()) {

                // takes DP list to crldp.ini file and updates CRL certificate list
                Map.Entry dpEntry = (Map.Entry)dpIter.next();

                // Only the value, the DP URL, is used; the key is ignored.
                downloadCrl((String)dpEntry.getValue()) ;

           }
       }catch (DSIOException i) {
            i.printStackTrace();
        }    
    }
    
    
    /************************************************************
     * Downloads CRL certificate list
     * Parameters: DP URL
     * downloads CRL from DP server
     ***********************************************************/
    private static void downloadCrl(String DP){

        DSCrlManager crl = null;
        
        try {

        // A malformed DP URL causes URISyntaxException and leads to the DSTK0193 message naming
        // that DP, not a stack trace.
        crl = DSCrlManagerFactory.getInstance(DP);
        System.out.println("Download " + DP);
        try {
            crl.updateCrl();
        } finally {
            // Released whether or not updateCrl throws.
            DSCrlManagerFactory.releaseInstance(crl);
        }
        
        } catch (DSIOException i) {
            i.printStackTrace();
        } catch (URISyntaxException e) {
            // No instance was obtained, so there is nothing to release.
            System.out.println(DSMessages.format("DSTK0193", DP, false));
        
        } catch (DSInvalidKeyException e) {
            e.printStackTrace();
            
        } catch (DSCertStoreException e) {
            
            // The localized DSTK0194 text is followed directly by the exception's own message.
            System.out.println(DSMessages.getString("DSTK0194", false) + e.getMessage());
            
        } catch (DSCertPathBuilderException e) {
            e.printStackTrace();
            
        } catch (DSNoSuchProviderException e) {
            e.printStackTrace();
            
        } catch (DSInvalidAlgorithmParameterException e) {
            e.printStackTrace();
            
        } catch (DSCertificateException e) {
            e.printStackTrace();
            
        } catch (DSCRLException e) {
            e.printStackTrace();
            
        } catch (DSPasswordNotFoundException e) {
            e.printStackTrace();
            
        } catch (DSNoSuchAlgorithmException e) {
            
            e.printStackTrace();
            
        } catch (DSSignatureException e) {
            
            e.printStackTrace();
            
        } catch (DSKeyManagementException e) {
            e.printStackTrace();
        }
        
    }
}
