/*
 * Runs tokedit from the command line. main uppercases the first argument as the command name,
 * passes the remaining arguments to the exec inherited from DSAbstractTool, and maps each outcome
 * to a process exit code. The overrides supply the base tool's command object and the facility
 * number used in error codes.
 */
package com.evvador.dstk.tools.tokedit;

import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.DSErrorDescription;
import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSMessages;
import com.evvador.dstk.log.DSTrc;
import com.evvador.dstk.tools.DSAbstractCommand;
import com.evvador.dstk.tools.DSAbstractTool;
import com.evvador.dstk.tools.DSManifest;

import java.lang.reflect.InvocationTargetException;

/**
 * 
 ***************************************************************************
 * <br> Implements the command line interface of tokedit.
 *   
 ***************************************************************************
 */
public class Tokedit extends DSAbstractTool {

  private static DSTrc trc = DSLogFactory.getTrc("F_TOKEDITLITE", Tokedit.class);

  /**
   * Runs the tokedit command named by the first argument with the remaining
   * arguments and exits with a return code.
   */
  public static void main(String[] args) {
    // With no arguments the usage text is printed and the process exits with -1 before args[0] is
    // read.
    if(args.length == 0) {
      printUsage();
      System.exit(-1);
    }
    
    String command = args[0].toUpperCase();
    // Copies every argument after the command name; a command with nothing after it gets an empty
    // array, not null.
    String[] commandArgs = new String[args.length - 1];
    
    System.arraycopy(args, 1, commandArgs, 0, commandArgs.length);
    try {      
     Tokedit tokedit = new Tokedit();
      int rc = tokedit.exec(command, commandArgs);
      System.out.println("Return Code = " + rc);
      // The exit status is 0 whenever exec returns, whatever rc it gives; rc is only printed.
      System.exit(0);
    }
    catch(ClassNotFoundException e) {
      System.err.println("Unknown or unimplemented command '" + command + "'\n");
      System.exit(-3);
    }
    catch(IllegalArgumentException e) {
      System.err.println("Illegal or wrong number or arguments for command '" + command + "'\n");
      System.exit(-4);
    }
    catch(Throwable e) {
      if(trc.isErrorEnabled()) {
        trc.error("Command '" + command + "' failed", e);
      }
      
      // Unwraps InvocationTargetException so that the command's own exception decides the exit
      // code; an IllegalArgumentException that arrives wrapped this way ends here rather than in
      // the -4 branch.
      if(e instanceof InvocationTargetException) {
        e = ((InvocationTargetException) e).getTargetException();
      }
      if(e instanceof DSErrorCodeException) {
        DSErrorCodeException dsErr = (DSErrorCodeException) e;
        // Facility and reason codes are combined with bitwise OR, and the result is used both as
        // the key for the brief description and as the exit status.
        int rc = dsErr.getFacilityCode() | dsErr.getReasonCode(); 
        System.err.println(e.getLocalizedMessage() + "\n");
        System.err.println(DSErrorDescription.getBriefDescription(rc));
        System.exit(rc);
      }
      else {
        // Any other failure prints its stack trace and exits with -2.
        e.printStackTrace();
        System.exit(-2);
      }

    }
  }

  public static void printUsage () {
    System.out.println(DSMessages.format("DSTK0205", DSManifest.getImplementationVersion(), false));
  }

  /* (non-Javadoc)
   * @see com.evvador.dstk.tools.DSAbstractTool#newInstance()
   */
  @Override protected DSAbstractCommand newInstance() {
    return new TokeditCommand(); 
  }

  /* (non-Javadoc)
   * @see com.evvador.dstk.tools.DSAbstractTool#getFacility()
   */
  @Override public int getFacility() {
    // This is the same number NativeTokeditCommand passes to its unsupported-method exceptions.
    return -534183936;
  }
  

}
