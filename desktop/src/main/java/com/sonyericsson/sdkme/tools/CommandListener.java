package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SimpleNode;

/**
 * Listener used by the {@link CommandSender#send(String, java.util.List, CommandListener)}
 * method.
 * */
public interface CommandListener {
    /**
     * Used to report how much of the send operation is performed.
     *
     * @param section the amount of work done, in percent
     */
    void percentDone(int section);
    
    /**
     * Used to set a message on the information label in the GUI.
     * 
     * @param message to display
     */
    void setMessage(String message);

    /**
     * Used to give the resulting SimpleNode to the caller
     * 
     * @param node the resulting SimpleNode
     */
    void setResultNode(SimpleNode node);

    /**
     * Tells if the command is cancelled or not.
     *
     * @return true if the command is cancelled, false otherwise
     */
    boolean isCancelled();
}
