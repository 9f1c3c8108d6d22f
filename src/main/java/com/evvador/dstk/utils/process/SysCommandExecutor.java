package com.evvador.dstk.utils.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs an external command, captures its standard output (and copies each line to the output log
 * device when one is set) and returns its exit code. Standard error is read and dropped.
 */
public class SysCommandExecutor {

    private String workingDirectory;

    private LogDevice outputLogDevice;

    private StringBuffer commandOutput = new StringBuffer();

    /** null runs the command in the current directory. */
    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setOutputLogDevice(LogDevice logDevice) {
        this.outputLogDevice = logDevice;
    }

    public int runCommand(String[] cmd) throws Exception {
        Process process = Runtime.getRuntime().exec(cmd, null,
                (workingDirectory != null) ? new File(workingDirectory) : null);
        process.getOutputStream().close();
        Thread err = startReader(process.getErrorStream(), new StringBuffer(), null);
        Thread out = startReader(process.getInputStream(), commandOutput, outputLogDevice);
        int exitCode = process.waitFor();
        out.join();
        err.join();
        return exitCode;
    }

    private Thread startReader(final InputStream in, final StringBuffer buffer, final LogDevice device) {
        Thread t = new Thread() {
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line).append('\n');
                        if (device != null) {
                            device.log(line);
                        }
                    }
                } catch (IOException e) {
                    // The process has gone; what was read is kept.
                }
            }
        };
        t.start();
        return t;
    }

    public String getCommandOutput() {
        return commandOutput.toString();
    }
}
