package com.evvador.dstk.tools.tokedit;

import com.evvador.dstk.tools.DSAbstractCommand;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * This class forms the base class of all the classes that implement the commands for 
 * the tokedit application.
 */
public abstract class DSAbstractTokeditCommand extends DSAbstractCommand implements DSITokeditCommand {

    /**
     * Command will run in 'normal' I/O mode.
     */
    public DSAbstractTokeditCommand() {
    }

    /**
     * Creates a new instance of DSAbstractTokeditCommand 
     * @param reader Use this for reading the console input.
     * @param out Use this for writing log information.
     * @param err Use this for writing error messages.
     */
    public DSAbstractTokeditCommand(Reader reader, PrintWriter out, PrintWriter err) {
        // Output and error must be PrintWriters here. Plain Writers are accepted only through the
        // StringWriter overload below.
        super(reader, out, err);
    }

    /**
     * Creates a new instance of DSAbstractTokeditCommand
     * @param reader Use this for reading the console input.
     * @param out Use this for writing log information.
     * @param err Use this for writing error messages.
     */
    public DSAbstractTokeditCommand(StringReader reader, StringWriter out, StringWriter err) {
        // StringWriter is not a PrintWriter, so this overload is what lets callers capture output
        // in strings. A call with three untyped nulls matches both constructors and does not
        // compile.
        super(reader, out, err);
    }
}
