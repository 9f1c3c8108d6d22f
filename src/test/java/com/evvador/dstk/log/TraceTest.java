/*
 * Checks that DSTrc output reaches the trace file in full once it grows past 8192 bytes, and how
 * call formats Integer and byte array arguments.
 */
package com.evvador.dstk.log;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.DSConfig;
import com.evvador.dstk.TestSupport;

public class TraceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void traceFileIsWrittenWhole() throws Exception {
        File trace = new File(tmp.getRoot(), "dstk.trc");
        File ini = TestSupport.writeIni(tmp.getRoot(), "[Trace]\nTraceFile=" + trace.getPath() + "\nTraceLevel=4\n");
        DSConfig.getInstance(ini.getPath());
        DSTrc trc = DSLogFactory.getTrc("F_TEST", TraceTest.class);
        trc.call("work", "count", new Integer(255), "data", new byte[] { 1, 2, (byte) 0xFF });
        // 300 debug lines of more than 60 characters each add up to well over 8192 bytes, so
        // several buffers' worth must be written out.
        for (int i = 0; i < 300; i++) {
            trc.debug("line " + i + " of a trace that is longer than one buffer of 8192 bytes");
        }
        trc.ret("work");
        String text = FileUtils.readFileToString(trace);
        assertTrue(text.length() > 8192);
        assertTrue(text.contains("line 299 of a trace"));
        // The Integer is written in decimal and in hex, and the byte array as hex digits.
        assertTrue(text, text.contains("count=255 0xff"));
        assertTrue(text, text.contains("0102FF"));
    }
}
