package com.evvador.dstk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program of the toolkit in its own JVM, as its users start it, with the test class path,
 * a working folder (where ./dstk.ini is found first) and DSTK_VAR set to that folder.
 */
public class TestSupport {

    public static class Result {
        public int exit;
        public String out;

        public String toString() {
            return "exit " + exit + ":\n" + out;
        }
    }

    public static File writeIni(File dir, String text) throws IOException {
        File ini = new File(dir, "dstk.ini");
        OutputStream out = new FileOutputStream(ini);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return ini;
    }

    public static Result run(File dir, String stdin, String main, String... args) throws Exception {
        return run(dir, stdin, new String[0], main, args);
    }

    /** Standard output and standard error come back together in out. */
    public static Result run(File dir, String stdin, String[] jvmOptions, String main, String... args)
            throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(Arrays.asList(jvmOptions));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        pb.environment().put("DSTK_VAR", dir.getAbsolutePath());
        // Native stand-ins (stubs/bin) are found on PATH, as the README puts them, and run the
        // toolkit's own programs on this class path.
        pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        Process p = pb.start();
        OutputStream in = p.getOutputStream();
        if (stdin != null) {
            in.write(stdin.getBytes("UTF-8"));
        }
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream pout = p.getInputStream();
        byte[] b = new byte[4096];
        for (int n; (n = pout.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        Result r = new Result();
        r.exit = p.waitFor();
        r.out = out.toString("UTF-8");
        return r;
    }
}
