// Stand-in for the debug output of the IAIK JSSE library (outside code that can't be had): one
// shared object holding the stream, mode and line header that debug output goes to.
package iaik.security.jsse.utils;

import java.io.PrintStream;

public class Debug {

    private static final Debug instance = new Debug();

    private PrintStream debugStream;
    private int debugMode;
    private String header = "";

    public static Debug getInstance() {
        return instance;
    }

    public synchronized void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public synchronized void setDebugMode(int debugMode) {
        this.debugMode = debugMode;
    }

    public synchronized void setHeader(String header) {
        this.header = header;
    }
}
