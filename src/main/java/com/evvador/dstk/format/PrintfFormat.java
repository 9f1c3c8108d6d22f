package com.evvador.dstk.format;

/**
 * A C-style printf format, kept once and applied to each value; the conversions are those of
 * java.util.Formatter (a negative int prints as unsigned hex, as in C).
 */
public class PrintfFormat {

    private String fmt;

    public PrintfFormat(String fmt) {
        this.fmt = fmt;
    }

    public String sprintf(int x) {
        return String.format(fmt, new Object[] { new Integer(x) });
    }

    public String sprintf(Object[] o) {
        return String.format(fmt, o);
    }
}
