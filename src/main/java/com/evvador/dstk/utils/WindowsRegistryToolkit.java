package com.evvador.dstk.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads a value of the Windows registry through the reg.exe command.
 */
public class WindowsRegistryToolkit {

    public static final int HKEY_CURRENT_USER = -2147483647;

    public static final int HKEY_LOCAL_MACHINE = -2147483646;

    /**
     * Returns the data of valueName under subKey of the root hkey, or null when it can't be read
     * (and always off Windows).
     */
    public static String getKey(int hkey, String subKey, String valueName) {
        if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            return null;
        }
        String root = (hkey == HKEY_CURRENT_USER) ? "HKCU" : "HKLM";
        try {
            Process p = Runtime.getRuntime().exec(
                    new String[] { "reg", "query", root + "\\" + subKey, "/v", valueName });
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String value = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // e.g. "Personal    REG_SZ    C:\Users\me\Documents"
                if (line.startsWith(valueName) && line.indexOf("REG_") > 0) {
                    String rest = line.substring(line.indexOf("REG_"));
                    int sep = rest.indexOf(' ');
                    value = (sep < 0) ? "" : rest.substring(sep).trim();
                }
            }
            return (p.waitFor() == 0) ? value : null;
        } catch (Exception e) {
            return null;
        }
    }
}
