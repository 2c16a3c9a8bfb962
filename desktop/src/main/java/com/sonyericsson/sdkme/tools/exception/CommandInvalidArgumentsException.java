package com.sonyericsson.sdkme.tools.exception;

/**
 * Besides the command name, it carries a type code, which should be GENERAL, INVALID_STREAM or
 * INVALID_FILE. The code never checks this.
 */
public class CommandInvalidArgumentsException extends CommandException {
    private static final long serialVersionUID = -357332976730382763L;

    public static final int GENERAL = 0;
    public static final int INVALID_STREAM = 1;
    public static final int INVALID_FILE = 2;

    String specialName = null;
    String name = null;
    /**
     * Stays GENERAL when the one-argument constructor is used.
     */
    int type = GENERAL;

    public CommandInvalidArgumentsException(String name) {
        this(name, GENERAL);
    }

    /**
     * No message reaches the superclass, so getMessage() is null and details travel only in name,
     * type and specialName.
     */
    public CommandInvalidArgumentsException(String name, int type) {
        this.type = type;
        this.name = name;
    }

    /**
     * Set an extra name for the invalid argument.
     *
     * @param name
     *      An extra name for the invalid argument.
     */
    public void setSpecialName(String name) {
        // specialName stays null until this is called.
        specialName = name;
    }

    /**
     * Get the extra name for the invalid argument.
     *
     * @return
     *      The extra name for the invalid argument.
     */
    public String getSpecialName() {
        return specialName;
    }

    /**
     * Get the current command name
     *
     * @return
     *      The current command name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the current exception type
     *
     * @return
     *      The current exception type
     */
    public int getType() {
        return type;
    }
}
