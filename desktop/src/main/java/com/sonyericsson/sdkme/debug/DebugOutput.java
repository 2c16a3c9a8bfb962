package com.sonyericsson.sdkme.debug;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * An extension to PrintStream that prints a timestamp before each println. 
 */
public class DebugOutput extends PrintStream {

    /**
     * Create a DebugOutput instance, a PrintStream extension used for debug
     * output. When this object is created it calls the base class
     * constructor of PrintStream.
     * 
     * @param out the output stream for this debug output, typically System.out
     */
    public DebugOutput(OutputStream out) {
        super(out);
    }
    
    /**
     * Create a DebugOutput instance, a PrintStream extension used for
     * debug output.
     * Both arguments are sent to the {@link java.lang.PrintStream} base
     * class constructor.
     * If autoFlush is false the output must be flushed before the program
     * exits.
     * 
     * @param out the output stream for the debug output, typically System.out
     * @param autoFlush the output stream flush characteristics
     */
    public DebugOutput(OutputStream out, boolean autoFlush) {

        super(out, autoFlush);
    }   
    /**
     * Print the line with a timestamp prefix. This method substitutes for
     * PrintStream.println(String s).
     * 
     * @param x A String object to print
     */
    public void println(String x) {
        // Only println(String) adds the timestamp prefix. The other print and println overloads
        // are inherited unchanged.
        printTimeStamp(); 
        super.println(x);
    }

    /**
     * Print a time stamp for the current time, followed by the milliseconds
     * in parentheses, e.g. "Mon Jan 01 12:00:00 CET 2007 (042): ".
     */
    private void printTimeStamp() {
        // Get current time
        long timeInMillis = System.currentTimeMillis();
        // The date and the milliseconds come from one clock reading, so both describe the same
        // instant. Adding 1000 and then dropping the first digit pads the milliseconds to three
        // digits. For example, 42 ms becomes 1042 and prints as 042.
        Date now = new Date(timeInMillis);
        // Get milliseconds from timeInMillis use 1000 as offset
        Integer millis = new Integer((int) (timeInMillis % 1000) + 1000);
        // Print timestamp, strip leading 1000 offset
        print(now + " (" + millis.toString().substring(1) + "): ");
    }
}
