/*
 * Runs the external tokedit program with a subcommand and its arguments, and turns any failure
 * into a DSTokenException. The full constructor writes a temporary config holding the token name
 * and type; execute then passes its path and the password after the subcommand, while the
 * no-argument constructor leaves both out. The working directory defaults to the folder of the
 * dstkIni file.
 */
package com.evvador.dstk.token;

import com.evvador.dstk.utils.process.StreamLogDevice;
import com.evvador.dstk.utils.process.SysCommandExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Objects;

public class DSNativeTokenWrapper {
	
	private static final String TOKEDIT = "tokedit";
	
	private DSIniFile tokenCfg = null;
	private File cnfFile = null;
	private char[] password = null;
	DSIniFile dstkIni = null;
    
    public DSNativeTokenWrapper() {}

    public DSNativeTokenWrapper( DSIniFile dstkIni, char[] password, String tokName,	String tokType ) throws DSTokenException {
    	this.dstkIni = dstkIni;
    	this.password = password;
    	try
        {
	        cnfFile = File.createTempFile(TOKEDIT, ".cnf");
	        // The temporary config is removed when the JVM exits, not when this wrapper is
	        // discarded.
	        cnfFile.deleteOnExit();
	        tokenCfg = new DSIniFile(cnfFile);
            tokenCfg.setProperty(DSIniFile.GLOBAL_SECTION, "TOKNAME", tokName);
            tokenCfg.setProperty(DSIniFile.GLOBAL_SECTION, "TOKTYPE", tokType);
            tokenCfg.save();
        }
        catch (IOException e) {
            throw new DSTokenException(e, -1L);
        }
    }
        
    public int execute(String cmd, String cmdArgs[]) throws DSTokenException {
        return execute(cmd, cmdArgs, null);
    }    
    
    public int execute(String cmd, String cmdArgs[], OutputStream cmdOutput ) throws DSTokenException {
        return execute( dstkIni != null ? dstkIni.getIniFile().getParentFile().getAbsolutePath() : null, cmd, cmdArgs, cmdOutput);
    }
    
    public int execute( String workingDir, String cmd, String[] cmdArgs ) throws DSTokenException {
    	return execute( workingDir, cmd, cmdArgs, null ); 
    }

    public int execute( String workingDir, String cmd, String[] cmdArgs, OutputStream cmdOutput ) throws DSTokenException {
    	int retCode = 0;
    	// Missing trailing arguments come as null elements, which Runtime.exec refuses: they are left out.
    	if(cmdArgs != null) { cmdArgs = Arrays.stream(cmdArgs).filter(Objects::nonNull).toArray(String[]::new); }
    	// Four fixed slots hold tokedit, the subcommand, the config path and the password; without
    	// a config only the first two are used. Example: cmd "list", args {"a", null} with a
    	// config gives {tokedit, list, path, password, a}.
    	int cmdSize = (cnfFile != null) ? 4 : 2;
		String[] cmdarray = new String[cmdSize + (cmdArgs != null ? cmdArgs.length : 0)];
		
		cmdarray[0] = TOKEDIT;
		cmdarray[1] = cmd;
		if( cnfFile != null ) {
			cmdarray[2] = cnfFile.getAbsolutePath();
			cmdarray[3] = new String(password);
		}
		if(cmdArgs != null) { System.arraycopy(cmdArgs, 0, cmdarray, cmdSize, cmdArgs.length); }
		
		SysCommandExecutor process = null;
    	try {
    		process = new SysCommandExecutor();
    		process.setWorkingDirectory(workingDir);
    		if( cmdOutput != null )
    			process.setOutputLogDevice(new StreamLogDevice(cmdOutput));
    		
			retCode = process.runCommand(cmdarray);
			String line = null;
			String strRetCode = "-1";
			BufferedReader reader = new BufferedReader(new StringReader(process.getCommandOutput()));
			while((line = reader.readLine()) != null) {
				if( line.indexOf("Return Code =") != -1 ) {
					// Example: "Return Code = x1A" leaves "x1A", the first character is dropped,
					// and "1A" parses as hex 26. The last matching line wins; with none, "-1"
					// gives code -1.
					strRetCode = line.substring(line.indexOf('=') + 1).trim();
					strRetCode = strRetCode.substring(1);
				}
			}
			if(retCode != 0) {
				// The parsed code is used only when the exit code is non-zero.
				throw new DSTokenException("Unable to execute tokedit command: " + cmd, Long.parseLong(strRetCode, 16));
			}
			
			return retCode;
    	}
    	catch(DSTokenException e) {
    		// Rethrown as is, so the generic handler below does not wrap it again.
    		throw e;
    	}
    	catch(Exception e) {
    		throw new DSTokenException("Unable to execute tokedit command: " + cmd, -1, e);
    	}
    }
    
    char[] getPassword() {
    	return password;
    }
    
    public DSIniFile getCfg()
	{
		return tokenCfg;
	}

}
