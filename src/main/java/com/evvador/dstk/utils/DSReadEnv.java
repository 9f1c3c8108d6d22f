package com.evvador.dstk.utils;

import com.evvador.dstk.log.DSLogFactory;
import com.evvador.dstk.log.DSTrc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.filechooser.FileSystemView;

 /**
 * Environment variable retrieve utility.
 *
 * Uses <code>System.getenv</code> when it is available; otherwise the
 * environment is read through <code>exec</code> of a platform dependent
 * command.
 * <p>
 */
public class DSReadEnv {
    static final String _RCSID = "$Id $";
    /**
    * Trace instance
    */
    private static DSTrc trc = DSLogFactory.getTrc( "F_DSCONFIG", DSReadEnv.class);

    /**
     * Decided once in the static block; when false, every ordinary lookup goes through the exec
     * path.
     */
    private static boolean getEnvImplemented = false;
    /**
     * Filled on the first exec-path lookup and reused afterwards, so later changes to the process
     * environment are not seen.
     */
    private static Properties environmentVariables = null;

    //
    // Find out if System.getenv is implemented.
    // If not, we have to use the "output-parse" method to read the environment
    // variables.
    //
    static {
        try {
            // Any Error thrown by this probe selects the exec path; the returned value is ignored,
            // only whether the call completes matters.
            System.getenv("DUMMY");
            getEnvImplemented = true;
        } catch (Error e) {
            getEnvImplemented = false;
        }
    }

    //
    // Read the environment variables and but them in an java
    // properties array for later use.
    // This is done once by the first getEnv call, and is used
    // by any other getEnv call.
    //
    private static Properties getEnvVars() throws java.io.IOException{
        // Runs a shell command chosen from the lowercased os.name and parses its output as
        // name=value lines. Names not matched by the Windows checks fall through to "env".
        Process p = null;
        Properties envVars = new Properties();
        Runtime r = Runtime.getRuntime();
        String OS = System.getProperty("os.name").toLowerCase();
        BufferedReader br = null;
        try{
            //
            // Windows 9x and ME use command.com.
            //
            if (OS.indexOf("windows 9") > -1) {
                p = r.exec("command.com /c set");
            }
            else if ( (OS.indexOf("nt") > -1)
                    ||(OS.indexOf("windows 20") > -1)
                    ||(OS.indexOf("windows xp") > -1) ) {
                p = r.exec("cmd.exe /c set");
            }
            else {
                p = r.exec("env");
            }

            br = new BufferedReader(
            new InputStreamReader(p.getInputStream()));
            String line;
            String key = null;
            String value = "";

            // Splits at the first '=', so "A=x=y" gives A = "x=y". A line without '=' is appended
            // to the previous value: "B=1" then "2" gives B = "1\n2". Lines before the first '='
            // line are dropped because no key exists yet.
            while( (line = br.readLine()) != null) {
                int idx = line.indexOf('=');
                if(idx >= 0) {
                    key = line.substring(0,idx);
                    value = line.substring(idx+1);
                }
                else {
                    value = value+"\n"+line;
                }
                if(key != null) {
                    envVars.setProperty(key, value);
                }
            }
        }
        finally {
            // Closed in finally so the child process streams are released even when reading fails.
            if (p != null) {
                p.getOutputStream().close();
                p.getInputStream().close();
                p.getErrorStream().close();
            }
            if (br != null)
                br.close();
        }
        return envVars;
    }

    /**
     * Returns null both when the variable is undefined and when the environment cannot be read.
     */
    public static String getEnvSilent(String key) {
        String result = null;

        try {
            result = getEnv(key);
        }
        catch(IOException e) {
        }

        return result;
    }

    /**
    * Retrieve the environment variable specified from the java runtime.
    * On Windows the keys "0x0005", "0x0023" and "0x0026" return the documents,
    * common application data and program files folders.
    * @param key the environment variable to find.
    * @return the value of the variable, or null if it is not defined
    * @throws IOException if the environment cannot be read
    */
    public static String getEnv(String key) throws java.io.IOException {

        if ( trc.isCallEnabled() )
            trc.call( "getEnv", new Object[]{"key", key} );

        String env = null;
        boolean isWin32 = false;

        try {

            // The three special keys are recognised only when os.name contains "windows";
            // elsewhere they are looked up as ordinary variable names.
            if ((System.getProperty("os.name").toLowerCase().indexOf("windows")) >= 0) {
                isWin32 = true;
                if (trc.isDebugEnabled())
                    trc.debug("Windows system detected: "+System.getProperty("os.name"));
            }
            // Calculate the documents folder for Windows
            if ( key.compareTo("0x0005") == 0 && isWin32 ) {
                FileSystemView fsv = FileSystemView.getFileSystemView();
                if (trc.isDebugEnabled())
                    trc.debug("FileSystem view " + fsv);
                File defaultDir = fsv.getDefaultDirectory();
                if (trc.isDebugEnabled())
                    trc.debug("Default dir " + defaultDir);
                if (defaultDir != null)
                    env = defaultDir.getAbsolutePath();

                // An empty path from FileSystemView is treated like a missing one and falls back
                // to the registry.
                if (env == null || env.length() == 0) {
                    if (trc.isWarnEnabled())
                        trc.warn("Unable to get '%0x0005%' folder, let's try with windows registry");
                    // HKEY_CURRENT_USER
                    env = WindowsRegistryToolkit.getKey
                            (WindowsRegistryToolkit.HKEY_CURRENT_USER,
                            "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                            "Personal");
                }
            }
            // Calculate the common application data folder for Windows
            else if ( key.compareTo("0x0023") == 0 && isWin32 ) {
                // These recursive calls use ordinary names, so they resolve through System.getenv
                // or the exec cache, never the special branches.
                String baseDir = getEnv("ALLUSERSPROFILE");
                String currentUserAppDataDir = getEnv("APPDATA");
                String userProfile = getEnv("USERPROFILE");
                String osVersion = System.getProperty("os.version");
                System.getProperty("os.name").toLowerCase();

                if (osVersion.charAt(0) == '6' || osVersion.startsWith("10"))
                    env = baseDir;
                else {
                    // Only the lengths are compared; the first userProfile.length() characters of
                    // APPDATA are dropped without checking that they match USERPROFILE.
                    if ( currentUserAppDataDir != null && userProfile != null && baseDir != null && currentUserAppDataDir.length() > userProfile.length() ) {
                        String appDataDir = currentUserAppDataDir.substring(userProfile.length());
                        env = baseDir + appDataDir;
                    }
                }

                if (env == null || env.length() == 0) {
                    if (trc.isWarnEnabled())
                        trc.warn("Unable to get '%0x0023%' folder, let's try with windows registry");
                    // HKEY_LOCAL_MACHINE
                    env = WindowsRegistryToolkit.getKey
                            (WindowsRegistryToolkit.HKEY_LOCAL_MACHINE,
                            "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
                            "Common AppData");
                }
            }
            // Calculate PROGRAMFILES for Windows
            else if ( key.compareTo("0x0026") == 0 && isWin32 ) {
                env = getEnv("ProgramFiles");
                if (env == null || env.length() == 0) {
                    if (trc.isWarnEnabled())
                        trc.warn("Unable to get '%0x0026%' folder, let's try with windows registry");
                    // HKEY_LOCAL_MACHINE
                    env = WindowsRegistryToolkit.getKey
                            (WindowsRegistryToolkit.HKEY_LOCAL_MACHINE,
                            "Software\\Microsoft\\Windows\\CurrentVersion",
                            "ProgramFilesDir");
                }
            }
            else if (getEnvImplemented) {
                if (trc.isDebugEnabled())
                    trc.debug("Using System.getenv to get environment variables.");
                env = System.getenv(key);
            }
            else {
                if (trc.isDebugEnabled())
                    trc.debug("Using exec to get environment variables.");
                // Read once; the same Properties instance serves every later exec-path lookup.
                if (environmentVariables == null) {
                    environmentVariables = getEnvVars();
                }
                env = environmentVariables.getProperty(key);
            }
        }
        finally {
            // Runs on exceptions too, tracing a null result.
            if ( trc.isCallEnabled() ){
                trc.ret( "getEnv", env);
            }
        }
        return env;
    }
}
