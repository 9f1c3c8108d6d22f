package com.evvador.dstk.utils.process;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes each line, followed by a line separator, to an output stream.
 */
public class StreamLogDevice implements LogDevice {

    private PrintStream out;

    public StreamLogDevice(OutputStream out) {
        this.out = new PrintStream(out, true);
    }

    public void log(String line) {
        out.println(line);
    }
}
