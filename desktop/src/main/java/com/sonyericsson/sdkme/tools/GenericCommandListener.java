package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SimpleNode;

/**
 * An implementation of <code>CommandListener</code> which gives
 * a reasonably useful implementation for <code>percentDone()</code>
 * and <code>setResultNode()</code>. Synchronized methods are provided
 * for reading the values.
 *
 */
public class GenericCommandListener implements CommandListener {
    /**
     * Written and read only under this object's lock, via the synchronized methods.
     */
    double percentDone;
    SimpleNode result;

    public GenericCommandListener () {
    }

    /**
     * Never cancels, and setMessage ignores what it gets.
     */
    public boolean isCancelled () {
        return false;
    }

    public void setMessage (String message) {
    }

    public synchronized void percentDone (int percent) {
        percentDone = percent;
    }

    public synchronized void setResultNode (SimpleNode node) {
        result = node;
    }

    public synchronized double getPercentDone () {
        return percentDone;
    }
    
    public synchronized SimpleNode getResult () {
        return result;
    }
}
