package com.sonyericsson.sdkme.tools.exception;

/**
 * An exception thrown when a command does not exist.
 *
 */
public class CommandDoesNotExistException extends CommandException {
    private static final long serialVersionUID = 5806821218527232405L;
    String name = null;

    /**
     * getMessage() stays null because no message is passed to the superclass, so callers must read
     * the command name through getName().
     */
    public CommandDoesNotExistException(String name) {
        this.name = name;
    }

    /**
     * Return the name of the invalid command
     * @return
     *      The name of the invalid command
     */
    public String getName() {
        return name;
    }

}
