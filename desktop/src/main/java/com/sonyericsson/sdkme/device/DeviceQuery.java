package com.sonyericsson.sdkme.device;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.exception.CommandException;

import java.io.Serializable;

/**
 * DeviceQuery.java
 * 
 * Contains interface which is used to query various device information.
 * 
 */
public final class DeviceQuery implements Serializable {
    
    private CommandSender tool = null;

    /**
     * Constructor.
     * 
     * @param session The DeviceSession.
     */
	public DeviceQuery(DeviceSession session) {
        this.tool = session.getTool();
    }

    /**
     * Proxies the command sent to the device.
     * 
     * @param command Command to proxy.
     * @return Response proxied response.
     * @throws CommandException Error for the case that the command could not be executed.
     */
    public SimpleNode execute(String command) throws CommandException {
        // Always sends the command with a null parameter list.
        return tool.send(command, null);
    }
}
