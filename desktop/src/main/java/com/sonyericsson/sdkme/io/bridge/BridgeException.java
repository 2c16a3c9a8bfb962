package com.sonyericsson.sdkme.io.bridge;

/**
 * Base class for bridge exceptions.
 * 
 */
public class BridgeException extends Exception {

    /**
     * A fixed serialVersionUID keeps the serialized form stable when the class changes.
     */
    private static final long serialVersionUID = 1377209685318514451L;
}
