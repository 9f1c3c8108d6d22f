/*
 * Wraps a commons-logging Log so that messages sent through the level methods are indented by a
 * per-thread call depth, and adds call/return tracing on top. call() raises the calling thread's
 * depth and writes a '>' debug line listing typed name=value parameter pairs; ret() lowers it and
 * writes a '<' line with output pairs and a return value. Calls and returns must be paired on the
 * same thread to keep the indentation balanced. At trace level, byte[] and DSBuffer parameters are
 * also hex-dumped in rows of 16 bytes, and parameters whose names contain "password" or "pin" are
 * masked or left out of the dump.
 */
package com.evvador.dstk.log;

import com.evvador.dstk.format.PrintfFormat;
import org.apache.commons.logging.Log;

import java.util.Vector;

class DSTrcImpl implements DSTrc {
    private static final String METHOD_CONSTR = "<init>";

    static final String _RCSID = "$Id: DSTrcImpl.java,v 1.18 2006-12-18 07:03:41 cu0021 Exp $";

    Log innerLog;  
    
    private static final String NL = System.getProperty("line.separator");
    
    private static final int MAX_TRC_VALUE_LEN = 64;
    private static final int DUMP_ROW_LEN = 16;
    
    
    /**
     * Per-thread call depth stored as a boxed Integer that starts at 0; call and ret each return
     * the level before changing it, so the first call on a thread sees 0.
     */
    private static class TrcCallNesting extends ThreadLocal {
        protected synchronized Object initialValue() {
            return new Integer(0);
        }
        public int getLevel() {
            return ((Integer)get()).intValue();
        }
        public int call() {
            int currLevel = getLevel();
            set(new Integer(currLevel + 1));
            return currLevel;
        }
        public int ret() {
            int currLevel = getLevel();
            set(new Integer(currLevel - 1));
            return currLevel;
        }
    }
    
    /**
     * Static, so the depth counts nested calls across every tracer instance used on the same
     * thread.
     */
    private static TrcCallNesting trcNest = new TrcCallNesting();
    
    DSTrcImpl(Log innerLog) {
        this.innerLog = innerLog;
    }

    public void debug(Object message, Throwable throwable) {
        innerLog.debug(getPadding() + message, throwable);
    }

    public void debug(Object message) {
        innerLog.debug(getPadding() + message);
    }


    /**
     * One space per current nesting level followed by '| '; at depth 2 this gives '  | '.
     */
    private String getPadding() {
        int nestLevel = trcNest.getLevel();
        String padding = buildPadding(nestLevel, ' ');
        return padding + "| ";
    }

    public void error(Object message, Throwable throwable) {
        innerLog.error(getPadding() + message, throwable);
    }

    public void error(Object message) {
        innerLog.error(getPadding() + message);
    }

    public void fatal(Object message, Throwable throwable) {
        innerLog.fatal(getPadding() + message, throwable);
    }

    public void fatal(Object message) {
        innerLog.fatal(getPadding() + message);
    }

    public void info(Object message, Throwable throwable) {
        innerLog.info(getPadding() + message, throwable);
    }

    public void info(Object message) {
        innerLog.info(getPadding() + message);
    }

    public boolean isDebugEnabled() {
        return innerLog.isDebugEnabled();
    }

    public boolean isErrorEnabled() {
        return innerLog.isErrorEnabled();
    }

    public boolean isFatalEnabled() {
        return innerLog.isFatalEnabled();
    }

    public boolean isInfoEnabled() {
        return innerLog.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return innerLog.isTraceEnabled();
    }

    public boolean isWarnEnabled() {
        return innerLog.isWarnEnabled();
    }

    public void trace(Object message, Throwable throwable) {
        innerLog.trace(getPadding() + message, throwable);
    }

    public void trace(Object message) {
        innerLog.trace(getPadding() + message);
    }

    public void warn(Object message, Throwable throwable) {
        innerLog.warn(getPadding() + message, throwable);
    }

    public void warn(Object message) {
        innerLog.warn(getPadding() + message);
    }

    public void call(String method) {
        call(method, null);
    }

    public void call() {
        call(null, null);
    }

    /**
     * Parameters arrive as alternating name,value entries, and a null method name is shown as
     * <init>. Example: at depth 1, method "read" with pairs {"a", 5} produces the single debug
     * line '-> read(Integer a=5 0x5)', and the depth becomes 2.
     */
    public void call(String method, Object... inputParamPairs) {
        int nesting = trcNest.call();
        String padding = buildPadding(nesting, '-');
        
        if (method == null) {
            method = METHOD_CONSTR;
        }
        if (inputParamPairs == null) {
            inputParamPairs = new Object[0];
        }
        String s = padding + "> " + method  + "(";
        // Continuation lines start with as many spaces as the opening text, so later parameters
        // line up just after '('.
        String parmPadding = buildPadding(s.length(), ' ');
        dumpBufferParams("> ", inputParamPairs);

        for (int i = 0; i < inputParamPairs.length; i += 2) {
            s = formatParam( inputParamPairs, s, i);
            // A comma and a line break come after every pair except the last, so the closing ')'
            // lands on the last parameter's line.
            if (i < inputParamPairs.length - 2) {
                s += ",";
                innerLog.debug(s);
                s = parmPadding;
            }
        }
        s += ")";
        innerLog.debug(s);
        
    }


    /**
     * Runs only at trace level. byte[] values are dumped whole and DSBuffer values over their
     * offset/length window, while names containing "password" or "pin" (case-insensitive) are
     * never dumped. Even entries must be String or null because they are cast.
     */
    private void dumpBufferParams(String prefix, Object[] inputParamPairs) {
        
        if (isTraceEnabled()) {
            for (int i = 0; i < inputParamPairs.length; i += 2) {
                String name = (String)inputParamPairs[i];
                Object value = inputParamPairs[i + 1];
                String lowerName = (name != null) ? name.toLowerCase() : "";
                if (lowerName.indexOf("password") >= 0 || lowerName.indexOf("pin") >= 0) {
                    continue;
                }
                
                if (value instanceof byte[]) {
                    byte[] arr = ((byte[])value);
                    traceDump(prefix, name,  arr, 0, arr.length);
                }
                else if (value instanceof DSBuffer) {
                    DSBuffer buff = (DSBuffer)value;
                    traceDump(prefix, name,  buff.data, buff.offset, buff.length);
                }
            }
        }
    }

    /**
     * Appends 'Type name=value' for the pair starting at index i; a null name becomes '$' plus the
     * index, e.g. '$2' for the second pair.
     */
    private String formatParam(Object[] inputParamPairs, String s, int i) {
        String param;
        if (inputParamPairs[i] != null) {
            param = (String)inputParamPairs[i];
        }
        else {
            param = "$" + i;
        }
        String type = getType(inputParamPairs[i + 1]);
        String value = getValue((String)inputParamPairs[i], inputParamPairs[i + 1]); 
        s += type + " " + param + "=" +  value;
        return s;
    }
    
    
    /**
     * Strings are quoted unless the name contains "password" or "pin", in which case a hidden
     * marker replaces them. Integer and Long also get hex, e.g. 255 becomes '255 0xff', and null
     * becomes '(null)'. Any result longer than 64 characters is cut to 64 followed by '...'.
     */
    private String getValue(String name, Object obj) {
        String value;
        if (obj != null) {
            if (obj instanceof String) {
                if (name != null) {
                    name = name.toLowerCase();
                }
                else {
                    name = "";
                }
                if (name.indexOf("password") < 0
                        && name.indexOf("pin") < 0) {
                    value = "\"" + obj + "\"";
                }
                else {
                    value = "<HIDDEN PASSWORD>";
                }
            }
            else if (obj instanceof Character) {
                value = "\'" + obj + "\'";
            }
            else if (obj instanceof Integer) {
                value = obj.toString() + " 0x" + Integer.toHexString(((Integer)obj).intValue());
            }
            else if (obj instanceof Long) {
                value = obj.toString() + " 0x" + Long.toHexString(((Long)obj).longValue());
            }
            else {
                value = obj.toString();
            }
        }
        else {
            value = "(null)";
        }
        if (value.length() > MAX_TRC_VALUE_LEN) {
            value = value.substring(0, MAX_TRC_VALUE_LEN)
                            + "...";
        }
        return value;
    }
    
    
    /**
     * Writes BEGIN and END marker lines around the dump. Each row in between shows a 4-digit hex
     * offset, up to 16 bytes in hex grouped by four, and the same bytes as characters.
     */
    private void traceDump(String prefix, String name, byte[] arr, int offset, int length) {       
        trace(prefix + "[" + name + " (ObjAddr=" + arr
                + " Offset=" + offset + " Len=" + length
                + ") - BEGIN]");
        if (arr != null) {
            for (int i = offset; i < (offset + length); i += DUMP_ROW_LEN) {
                int len = Math.min(DUMP_ROW_LEN, (offset + length) - i);
                StringBuffer out = new StringBuffer(prefix);
                dumpAddress(out, i);
                dumpAsBytes(out, arr, i, len);
                // Pads a short final row so the character column lines up. A full row is 32 hex
                // digits plus 4 group spaces; for len 5 it adds 2*11 + 4 - 1 = 25 spaces, matching
                // the 11 characters written.
                out.append(buildPadding(2 * (DUMP_ROW_LEN - len) + DUMP_ROW_LEN / 4 - len / 4, ' '));
                dumpAsChars(out, arr, i, len);
                trace(out);
            }
        }
        trace(prefix + "[" + name + " (ObjAddr=" + arr
                + " Offset=" + offset + " Len=" + length + ") - END]");
    }


    private void dumpAsChars(StringBuffer out, byte[] arr, int i, int len) {
        // Decodes the row with the platform default charset, clipped at the array end, and then
        // replaces ISO control characters with '.'.
        StringBuffer str = new StringBuffer(new String(arr, i, (i + len) < arr.length ? len : arr.length - i));
        for (int j = 0; j < str.length(); j++) {
            if (Character.isISOControl(str.charAt(j))) {
                str.setCharAt(j, '.');
            }
        }
        out.append(str);
    }


    /**
     * Each byte becomes two uppercase hex digits, with negative signed bytes shifted into 0–255
     * first (-1 → 255 → 'FF'). A space follows every fourth byte, and positions past the array end
     * get two blanks.
     */
    private void dumpAsBytes(StringBuffer out, byte[] arr, int i, int len) {
        PrintfFormat fmt = new PrintfFormat("%02X");
        for (int j = 0; j < len; j++) {
            if (i + j >= arr.length) {
                out.append("  ");
            }
            else {
                int b = arr[i + j];
                if (b < 0) {
                    b += 256;
                }
                out.append(fmt.sprintf(b));
            }
            if ((j + 1) % 4 == 0) {
                out.append(' ');
            }
        }
    }


    private void dumpAddress(StringBuffer out, int i) {
        PrintfFormat fmt = new PrintfFormat("%04X ");
        out.append(fmt.sprintf(i));
    }


    /**
     * Gives the simple class name for java.lang, java.util, java.net and java.io types and the
     * fully qualified name otherwise; null yields an empty string.
     */
    private String getType(Object obj) {
        if (obj == null) {
            return "";
        }
        String type = obj.getClass().getName();
        int dotPos = type.lastIndexOf('.');
        if (dotPos < 0) {
            return type;
        }
        String typeClass = type.substring(dotPos + 1);
        String typePackage = type.substring(0, dotPos);
        if (typePackage.equals("java.lang")
                || typePackage.equals("java.util")
                || typePackage.equals("java.net")
                || typePackage.equals("java.io")) {
            type = typeClass;
        }
        return type;
    }

    private String buildPadding(int nesting, char c) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < nesting; i++) {
            out.append(c);
        }
        return out.toString();
    }


    public void ret(String method, Object retValue) {
        ret(method, null, retValue, true);
    }
    
    
    public void ret(String method, Object[] outputParamPairs, Object retValue) {
        ret(method, outputParamPairs, retValue, true);
    }

    /**
     * hasReturnValue separates void returns, which omit RET entirely, from value-returning ones,
     * where a null return is written as RET="null".
     */
    private void ret(String method, Object[] outputParamPairs, Object retValue,
            boolean hasReturnValue) {
        // The depth before the decrement is returned, so subtracting one matches the dashes
        // printed by the paired call: a call that printed one dash left depth 2, and 2 - 1 gives
        // one dash.
        int nesting = trcNest.ret();
        String padding = buildPadding(nesting - 1, '-');

        if (method == null) {
            method = METHOD_CONSTR;
        }
        if (outputParamPairs == null) {
            outputParamPairs = new Object[0];
        }
        String s = "<" + padding + " " + method  + "(";
        String parmPadding = buildPadding(s.length(), ' ');
        dumpBufferParams("< ", outputParamPairs);

        // The return value is also hex-dumped at trace level under the name RET when it is a
        // byte[] or DSBuffer.
        if (retValue != null) {
            dumpBufferParams("< ", new Object[] {
                    "RET", retValue
            });
        }

        for (int i = 0; i < outputParamPairs.length; i += 2) {
            s = formatParam(outputParamPairs, s, i);
            if (i < outputParamPairs.length - 2) {
                s += ",";
                innerLog.debug(s);
                s = parmPadding;
            }
        }
        s += ") "; 
        if (retValue != null) {
            String retType = getType(retValue);
            s += retType + " RET=" + getValue(null, retValue);
        }
        else if (hasReturnValue) {
            s += " RET=" + getValue(null, "null");
        }
        innerLog.debug(s);
    }

    public boolean isCallEnabled() {
        return innerLog.isDebugEnabled();
    }
    
    public void ret(String method, Object[] outputParamPairs) {
        ret(method, outputParamPairs, null, false);
    }
    
    public void ret(String method) {
        ret(method, null, null, false);
    }
    
    /**
     * Entry immediately followed by return with the instance as the value, shown as <init>, so the
     * depth ends where it started.
     */
    public void callRet(Object instance) {
        call();
        ret(instance);
    }
    
    public void ret(Object instance) {
        ret(null, instance);
    }
    
    public void trace(String vectorName, Vector vector) {
    }
    
    
    public void trace(String arrayName, Object[] items) {
    }

    public void trace(String objectName, Object item) {
    }
    
    /**
     * A null buffer is traced with length 0, producing only the BEGIN and END lines.
     */
    public void trace(String bufferName, byte[] buffer) {
        trace(bufferName, buffer, 0, (buffer != null) ? buffer.length : 0);
    }
    
    public void trace(String bufferName, char[] buffer) {
    }

    public void trace(String bufferName, String bufferStr) {
    }

    public void trace(String bufferName, StringBuffer bufferStr) {
    }

    public void call(Object[] objects) {
        call(null, objects);
    }

    /**
     * Uses an empty prefix, unlike parameter dumps, which use '> ' or '< '.
     */
    public void trace(String string, byte[] buf, int i, int c) {
        traceDump("", string,  buf, i, c);
    }
    
}
