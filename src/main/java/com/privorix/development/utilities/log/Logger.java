package com.privorix.development.utilities.log;

import com.privorix.development.utilities.time.TimeUtilities;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes time-stamped lines to the log file opened last.
 */
public class Logger {
    private static PrintWriter out;

    /**
     * Opens the file for appending; later calls to log write to it.
     */
    public Logger(String fileName) throws IOException {
        synchronized (Logger.class) {
            if (out != null)
                out.close();
            out = new PrintWriter(new FileWriter(fileName, true), true);
        }
    }

    public static synchronized void log(String line) throws Exception {
        if (out == null)
            throw new Exception("No log file is open.");
        out.println(TimeUtilities.getTime("yyyy-MM-dd HH:mm:ss") + " - " + line);
    }
}
