package com.evvador.dstk.utils.process;

/**
 * Receives the output of a command line by line.
 */
public interface LogDevice {

    void log(String line);
}
