/*
 * Reads command-line flags and a property name, resolves that property through a DSConfig instance
 * and prints the value to standard output. main scans the arguments once, then acts in a fixed
 * order: help, syntax error, resolution. Resolution uses the default configuration unless -f named
 * a file, and prints the property name itself when nothing resolves. The private helpers build all
 * user-facing text from DSMessages entries, and -v adds the implementation version and ini file
 * name to the output.
 */
package com.evvador.dstk.tools.dsenv;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.cfg.DSConfigurationSyntaxException;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.tools.DSManifest;

/**
 * 
 * This class is a command line application which can be used to 
 * resolve a property for the currently active DSTK configuration.
 */
public class DSEnv {

    static final String     _RCSID          = "$Id $";

    public static void main(String[] args) {
        int     i                   = 0;
        String  arg                 = null;
        
        // some flags to determine how to act upon invocation
        boolean helpRequested       = false;
        boolean syntaxError         = false;
        boolean verbose             = false;
        
        String  result              = null;
        String  property            = null;
        String  fileName            = null;
        String  syntaxErrorMessage  = null;
        
        // With no arguments at all, only the syntax summary is printed and nothing is resolved.
        if( args.length != 0 ) {
            while( i < args.length ) {
                // i is advanced as each argument is read, so inside the loop args[i] is the
                // argument after arg, and i == args.length means arg was the last one.
                arg = args[ i++ ];
                if ( arg.equals("-h") ){
                    helpRequested = true;
                    // Parsing stops at -h, so later arguments are never examined.
                    break;
                }
                
                if ( arg.equals("-f") ){
                    // A trailing -f with nothing after it is a syntax error (DSTK0128).
                    if( i >= args.length ){
                        syntaxError = true;
                        syntaxErrorMessage = DSMessages.getString( "DSTK0128", false );
                        break;
                    }
                    
                    // The next argument becomes the file name only if it does not start with '-';
                    // otherwise it is parsed as an option on the next pass and fileName stays
                    // null.
                    if( args[i].charAt(0) != '-' ) {
                        fileName = args[ i++ ];
                    }
                }
                else if( arg.equals( "-v" )) {
                    verbose = true;
                }
                else if( i == args.length ) {
                    // last arg
                    property = arg;
                }
            }
        
            // The property is set only when an argument other than -h, -f or -v is the last one,
            // so earlier unrecognised words are dropped: for args "foo -v", foo is read with i ==
            // 1 of 2 and ignored, giving DSTK0129. Likewise "-f conf.ini" alone consumes conf.ini
            // as the file and ends here.
            if( property == null && ! syntaxError ){
                syntaxError = true;
                syntaxErrorMessage = DSMessages.getString( "DSTK0129", false );
            }
            
            try{
                // Help is checked first, so -h wins even when the check above has already flagged
                // a syntax error.
                if( helpRequested ){
                    System.out.println( getFullHelpMessage() );
                    return;
                }
                
                if( syntaxError ){
                    System.out.println( getSyntaxErrorMessage( syntaxErrorMessage ));
                    System.out.println( getSyntaxMessage() );
                    return;
                }
                
                if( fileName == null ) {
                    result = DSConfig.getInstance().resolveProperty( property );
                }
                else{
                    result = DSConfig.getInstance( fileName ).resolveProperty( property );
                }
                
                // A null from resolveProperty means the property did not resolve, so the name is
                // echoed back unchanged.
                if( result == null ) {
                    result = property;
                }
                    
                if( verbose ) {
                    // The ini file name shown in verbose output comes from the no-argument
                    // DSConfig instance.
                    System.out.println( getVerboseOutput( DSConfig.getInstance().getIniFileName(), result ));
                    return;
                }
                
                System.out.println( result );
                
            }catch ( DSConfigurationSyntaxException e ){
                if( verbose ) {
                    System.out.println( getVerboseOutput( DSConfig.getInstance().getIniFileName(), e.getBriefDescription() + "\n" + e.getMessage() ));
                    return;
                }
                
                System.out.println( e.getBriefDescription() + "\n" + e.getMessage() );
            }
        }
        else{
            System.out.println( getSyntaxMessage() );
        }
    }

    private static String getVerboseOutput( String fileName, String result ) {
        String  fileMessage = null;
        
        // A null ini file name selects the fixed DSTK0126 text instead of formatting DSTK0127 with
        // the name.
        if( fileName == null ) {
            fileMessage = DSMessages.getString( "DSTK0126", false );
        }
        else{
            fileMessage = DSMessages.format( "DSTK0127", fileName, false );
        }
            
        // DSTK0125 receives three arguments in this order: implementation version, the file text
        // built above, and the result.
        return DSMessages.format( "DSTK0125", new Object[]{ DSManifest.getImplementationVersion(), fileMessage, result }, false );
    }

    private static String getSyntaxMessage() {
        return DSMessages.getString( "DSTK0124", false ) ;
    }

    private static String getFullHelpMessage() {
        return DSMessages.format( "DSTK0123", DSManifest.getImplementationVersion(), false );
    }
    
    private static String getSyntaxErrorMessage( String error ) {
        return DSMessages.format( "DSTK0122", error, false );
    }
}
