/*
 * Wraps standard input and output in one lazily created shared instance that reads trimmed lines
 * and integers, retrying after read or parse errors, and mirrors printed text to the log4j logger.
 * Text from print collects in a buffer, and the next println logs it as one entry before its own
 * line.
 */
package dalrenex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public class Console {

    static final Logger LOGGER = Logger.getLogger(Console.class);
    private static Console instance;
    private BufferedReader in;
    private PrintStream out;
    StringBuilder logBuffer = new StringBuilder();
    /**
     * Largest buffer length flushed so far, used as the capacity of each fresh buffer; it starts
     * at the smallest int so the first flush of any non-empty buffer replaces it, e.g. a
     * 40-character prompt sets it to 40.
     */
    int logBufferSize = Integer.MIN_VALUE;

    private Console() {
        in = new BufferedReader(new InputStreamReader(System.in));
        out = System.out;
    }

    public int readInt() {
        String s = null;
        Integer i = null;
        // Loops until a line parses; an empty or non-numeric line such as "12a" is reported to the
        // log and to standard error, and another line is read.
        while (i == null) {
            try {
                s = readString();
                i = new Integer(s);
            } catch (NumberFormatException e) {
                LOGGER.error("error parsing \"" + s + '"', e);
                System.err.println("error parsing \"" + s + "\": " + e);
            }
        }
        return i;
    }

    public String readString() {
        String s = null;
        while (s == null) {
            try {
                s = in.readLine();
                // readLine returns null at end of stream, after which no answer can come, so this
                // throws instead of reading again.
                if (s == null) {
                    throw new NoSuchElementException("end of standard input");
                }
            } catch (IOException e) {
                LOGGER.error("error reading string", e);
                System.err.println("error reading string: " + e);
            }
        }
        return s.trim();
    }

    synchronized boolean flushLogBuffer() {
        if (logBuffer.length() > 0) {
            LOGGER.info(logBuffer);
            if (logBuffer.length() > logBufferSize) {
                logBufferSize = logBuffer.length();
            }
            logBuffer = new StringBuilder(logBufferSize);
            return true;
        }
        return false;
    }

    public void println(StringBuilder s) {
        flushLogBuffer();
        LOGGER.info(s);
        out.println(s);
    }

    public void println(String s) {
        flushLogBuffer();
        LOGGER.info(s);
        out.println(s);
    }

    public void print(String s) {
        logBuffer.append(s);
        out.print(s);
    }

    public void print(int i) {
        logBuffer.append(i);
        out.print(i);
    }

    public static Console getConsole() {
        if (instance == null) {
            instance = new Console();
        }
        return instance;
    }

    /**
     * The throwable goes only to the error log entry; the console and the following info entry get
     * the message alone.
     */
    void println(String s, Throwable t) {
        LOGGER.error(s, t);
        println(s);
    }
}
