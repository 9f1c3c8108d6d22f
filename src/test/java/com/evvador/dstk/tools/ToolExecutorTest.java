/*
 * Checks that ToolExecutor maps a command name to a public method of the command object, ignoring
 * case and choosing the overload by argument count. Unknown names raise DSClassNotFoundException,
 * and argument counts that match no overload raise DSIllegalArgumentException; both carry the
 * facility code given to the constructor.
 */
package com.evvador.dstk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import com.evvador.dstk.DSClassNotFoundException;
import com.evvador.dstk.DSIllegalArgumentException;

public class ToolExecutorTest {

    /**
     * Reads from an empty input, writes output to the caller's writer and sends errors to a writer
     * nobody reads.
     */
    public static class Commands extends DSAbstractCommand {
        public Commands(StringWriter out) {
            super(new StringReader(""), out, new StringWriter());
        }

        public void greet(String who) {
            printout("hello " + who);
        }

        public void greet(String who, String how) {
            printout(how + " " + who);
        }
    }

    @Test
    public void execCallsMatchingMethodOrGivesDocumentedErrors() throws Exception {
        StringWriter out = new StringWriter();
        // Both exception checks below must see this 7 as the facility code.
        ToolExecutor tool = new ToolExecutor(new Commands(out), 7);

        assertEquals(0, tool.exec("GREET", new String[] { "bob" }));
        assertEquals(0, tool.exec("Greet", new String[] { "ann", "hi" }));
        // Line endings are normalised, so the check holds whatever separator printout writes.
        assertEquals("hello bob\nhi ann\n", out.toString().replace("\r\n", "\n"));

        try {
            tool.exec("nosuch", new String[0]);
            fail();
        } catch (DSClassNotFoundException e) {
            assertEquals(7, e.getFacilityCode());
            assertEquals("Unknown command: nosuch", e.getMessage());
        }
        try {
            // Three arguments match neither greet overload, so the call fails with reason code 5.
            tool.exec("greet", new String[] { "a", "b", "c" });
            fail();
        } catch (DSIllegalArgumentException e) {
            assertEquals(7, e.getFacilityCode());
            assertEquals(5, e.getReasonCode());
            assertEquals("Wrong number or type of arguments for command greet", e.getMessage());
        }
    }
}
