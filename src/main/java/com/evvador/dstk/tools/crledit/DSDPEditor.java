/*
 * Command-line editor for the distribution point list kept by DSDPManager: it adds a named DP URL,
 * removes a DP by name, passes a certificate file name to importDP, or prints the list. main
 * accepts one of the four options only when the total argument count matches that option's fixed
 * count, and it records the option's parameters. Syntax problems are reported through DSMessages
 * keys, with a usage message for the commands that take parameters. executeCommand then runs the
 * chosen operation on a new DSDPManager and reports success or failure for each command, and
 * printList lays the list out as a two-column table.
 */
package com.evvador.dstk.tools.crledit;

import com.evvador.dstk.DSIOException;
import com.evvador.dstk.DSIllegalArgumentException;
import com.evvador.dstk.crl.DSDPManager;
import com.evvador.dstk.log.DSMessages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * CRL EDITOR
 *
 */
public class DSDPEditor {
    static final String _RCSID = "$Id $";
        
    //command type
    private static final int CMD_ADD_DP = 0;
    private static final int CMD_REMOVE_DP = 1;
    private static final int CMD_LIST_DP = 2;
    private static final int CMD_IMPORT_DP = 3;
        
    //option type
    private static final String ADD_DP_COMMAND_NAME = "--add-dp";
    private static final String REMOVE_DP_COMMAND_NAME = "--remove-dp";
    private static final String LIST_DP_COMMAND_NAME = "--list-dp";
    private static final String IMPORT_DP_COMMAND_NAME = "--import-dp";
    
    public static void main(String[] args) {

        int i = 0;
        String arg = "";
        String errorMessage = null;
        String laucher = "dsdpeditor";

        int command = -1;
        boolean syntaxError = false;

        String dpNname = null;
        String dpUrl = null;
        // Each count is the required args.length including the option itself: add takes a name and
        // a URL, remove a name, import a file name, and list nothing. Every count grows by one
        // when the fromC marker comes first.
        int numAddParam = 3;
        int numRemoveParam = 2;
        int numListParam = 1;
        int numImportParam = 2;
        
        String certFileName = null;
        // This is the position where the first option must sit: 0, or 1 after fromC.
        int indexCommand = 0; 

        //check if dsdpeditor is launched from crledit
        if (args.length > 0 && (args[0].equals("fromC"))){
            
            // A lone fromC is accepted as the marker here, and it then trips the empty-command
            // check below.
            laucher = "crledit";
            i++; // skip command description param index
            numAddParam = 4;
            numRemoveParam = 3;
            numListParam = 2;
            numImportParam = 3;
            indexCommand = 1;
        }

            while((i < args.length) && (args[i].startsWith("-"))) {
                arg = args[i++];

                //check argument command add-dp
                if(arg.equals(ADD_DP_COMMAND_NAME) && args.length == numAddParam){
                    // The exact length test leaves no room for extra arguments: --add-dp CA1 URL
                    // has length 3 and is accepted, while four arguments fall to the syntax error
                    // branch. Only the first recognized option sets the command, so a repeated one
                    // is read but ignored.
                    if(command== -1){
                    	command = CMD_ADD_DP;
                        // is command add-dp check optional param
                        if( i < args.length ){
                        	// A parameter starting with a dash is not consumed, so the loop reads
                        	// it again as an option, which fails the count check and raises the
                        	// syntax error.
                        	if(args[i].charAt(0)!= '-'){
                                dpNname = args[i++];
                        	}
                        	if(args[i].charAt(0)!='-'){
	                        	dpUrl = args[i++];
                        	}
                        }
                    }
              
                //----------------------------------------------------------------------------
                //check argument command remove-dp
                }else if(arg.equals(REMOVE_DP_COMMAND_NAME) && args.length == numRemoveParam){
                    if(command== -1){
                        command = CMD_REMOVE_DP;
                        // is command remove-dp check optional param
                        if( i < args.length && args[i].charAt(0)!='-' ){
                            dpNname = args[i++];
                        }
                    }
             
                //----------------------------------------------------------------------------
                //check argument command list-dp
                }else if(arg.equals(LIST_DP_COMMAND_NAME) && args.length == numListParam){
                    if(command== -1){
                        command = CMD_LIST_DP;
                    }
              
                //----------------------------------------------------------------------------
                //check argument command import-dp
                }else if(arg.equals(IMPORT_DP_COMMAND_NAME) && args.length == numImportParam){
                    if(command== -1){
                        command = CMD_IMPORT_DP;
                        // is command import-dp check optional param
                        if( i < args.length  && args[i].charAt(0)!='-'){
                            certFileName = args[i++];
                        }
                    }
                }else{

                //option or param Bad
                syntaxError = true;
                errorMessage = "DSTK0173";
                break;
                }

            }//end decode command type and param

            // The loop only sees arguments that start with a dash, so a first argument without one
            // would otherwise run nothing. This check replaces any earlier message with DSTK0174.
            if (args.length > indexCommand && !args[indexCommand].startsWith("-")){
                
                    syntaxError = true;
                    errorMessage = "DSTK0174";
            }

            // This case covers no arguments at all, or only the fromC marker.
            if (args.length == indexCommand){

                    syntaxError = true;
                    errorMessage = "DSTK0180";
            }
        
        if (syntaxError) {

            // The output is chosen from arg, the last option read. For add, remove and import, the
            // error names the option and usage supplies that command's key, formatted with the
            // launcher. For list only the error prints, and otherwise DSTK0180 or DSTK0174 with
            // the whole args array is printed.
            if (arg.equals("--add-dp") || arg.equals("--remove-dp") || arg.equals("--import-dp")){
                System.out.println(DSMessages.format(errorMessage, arg, false));
                System.out.println(DSMessages.format(usage(arg), laucher, false));
            }else if (arg.equals("--list-dp")){
                System.out.println(DSMessages.format(errorMessage, arg, false));
            }else if (args.length == 0){
                System.out.println(DSMessages.format("DSTK0180", laucher, false));
            }else{
                System.out.println(DSMessages.format("DSTK0174", args, false));
            }
        } else {
                try {
                    executeCommand(command, dpNname, dpUrl, certFileName);
                } catch (DSIOException e) {
                    
                    // Each case catches its own DSIOException, so one reaching here can only come
                    // from creating the DSDPManager.
                    System.out.println(DSMessages.format("DSTK0184", new Object[]{e.getBriefDescription(),e.getMessage()}, false));
                }
         }
    }

    /**************************************************
     * Usage
     *************************************************/
     private static String usage(String command){
        
        // This stays null for any other option, including --list-dp, which main never passes here.
        String messageUsage = null;

        if (command.equals(ADD_DP_COMMAND_NAME)){
                
                messageUsage = "DSTK0175";
                
        }else if (command.equals(REMOVE_DP_COMMAND_NAME)){
                
                messageUsage = "DSTK0176";
        }
        else if (command.equals(IMPORT_DP_COMMAND_NAME)){
                
                messageUsage = "DSTK0177";
        }
        
        return messageUsage;

    }


    /**************************************************
     * Execute command
     *************************************************/
     private static void executeCommand(int command, String dpName, String dpUrl, String certFileName) throws DSIOException{
        
         DSDPManager crlDPmanager = new DSDPManager();

        switch(command) {
            case CMD_ADD_DP:
                try {
                    // The start message, formatted with the ini file name, comes before the
                    // change. DSTK0171 with the option name follows only when addDP returns
                    // normally.
                    System.out.println(DSMessages.format("DSTK0168", crlDPmanager.getCrlIniName(),false));
                    crlDPmanager.addDP(dpName, dpUrl);
                    System.out.println(DSMessages.format("DSTK0171", "--add-dp", false));
                } catch (DSIllegalArgumentException e) {
                    // Argument failures and I/O failures are both reported as DSTK0169 with the
                    // brief description and the message, and neither is rethrown.
                    System.out.println(DSMessages.format("DSTK0169", new Object[]{e.getBriefDescription(),e.getMessage()}, false));
                } catch (DSIOException e) {
                    if (e.getMessage().equals(DSMessages.format("DSTK0178", dpName, false))){
                        System.out.println(DSMessages.format("DSTK0169", new Object[]{e.getBriefDescription(),e.getMessage()}, false));
                    }else if (e.getMessage().equals(DSMessages.format("DSTK0179", dpUrl, false))){
                        System.out.println(DSMessages.format("DSTK0169", new Object[]{e.getBriefDescription(),e.getMessage()}, false));
                    }
                    else
                        System.out.println(DSMessages.format("DSTK0169", new Object[]{e.getBriefDescription(),e.getMessage()}, false));
                }
                break;

            case CMD_REMOVE_DP:
                try {
                    System.out.println(DSMessages.format("DSTK0170", crlDPmanager.getCrlIniName(),false));
                    crlDPmanager.removeDP(dpName);
                    System.out.println(DSMessages.format("DSTK0171", "--remove-dp", false));
                } catch (DSIOException e) {
                        System.out.println(DSMessages.format("DSTK0169", new Object[]{e.getBriefDescription(),e.getMessage()}, false));
                }
                break;

            case CMD_LIST_DP:
                try {
                    // The break inside the try ends the case on success; on failure the brief
                    // description and the message print on two lines.
                    printList(crlDPmanager.getDPList(), crlDPmanager.getCrlIniName());break;
                } catch (DSIOException e) {
                    System.out.println(e.getBriefDescription()+"\n"+e.getMessage());
                }
                break;

            case CMD_IMPORT_DP:
                try {
                    System.out.println(DSMessages.format("DSTK0172", new Object[]{certFileName,crlDPmanager.getCrlIniName()} ,false));
                    crlDPmanager.importDP(certFileName);
                    System.out.println(DSMessages.format("DSTK0171", "--import-dp", false));
                } catch (DSIOException e) {
                        System.out.println(DSMessages.format("DSTK0169", new Object[]{e.getBriefDescription(),e.getMessage()}, false));
                }
                break;
        }
    }

    /**
     * Rows appear in HashMap iteration order, which is not sorted.
     */
    private static void printList(HashMap map, String fileName){

       Set attributeKeysSet = map.keySet();
       Iterator iterator = attributeKeysSet.iterator();
       String formatOut = "|" ;
       int lenghtName = 14;
       int space = 0;

       System.out.println(DSMessages.format("DSTK0167", fileName,false));

       System.out.println(" DP Name       | DP url");
       System.out.println("---------------|------------------------------------------------------------");

       while (iterator.hasNext()){
           String attributeKey = (String) iterator.next();
           String attributeValue = (String) map.get(attributeKey);

            // Keys of up to 14 characters are padded so the bar lines up with the header: CA1 gets
            // 14 - 3 = 11 spaces, so " CA1" plus the padding is 15 characters, like " DP Name
            // ".
            if (attributeKey.length() <= lenghtName)
                space = lenghtName - attributeKey.length();
            
            System.out.print(" "+attributeKey);
            while (space > 0){
                System.out.print(" ");
                space --;
            }

            System.out.println(formatOut+" "+attributeValue);
       }
       System.out.println();
   }

	
}
