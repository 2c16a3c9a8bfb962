/*
 * Sends the "pause" command through the plugin's command interpreter and applies the reply: its
 * code and info update the status, then the code decides how the plugin's MIDlet state changes. A
 * communication or command failure is logged, shown as a see-log error and ends the operation.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;

/** 
 * Device operation that pauses the running MIDlet.
 */

public final class PauseOperation extends DeviceOperation
{
  public PauseOperation()
  {
    super.mode = 3;
  }
  
  protected final void execute()
  {
    Response res = null;
    ArrayList args = null;
    try
    {
      res = plugin.getCommandInterpreter().sendCommand("pause", args);
    }
    catch (CommunicationException e)
    {
      plugin.log("communication exception formatting pause command", 3);
      plugin.log(e.toString(), 3);
      plugin.showError(plugin.getAssistant().getString("guitool.error.see_log"));
      // Returning here matters because res is still null, so the reply handling below must not
      // run.
      return;
    }
    catch (CommandException e)
    {
      plugin.log("command exception formatting pause command", 3);
      plugin.log(e.toString(), 3);
      plugin.showError(plugin.getAssistant().getString("guitool.error.see_log"));
      return;
    }

    String code = res.getValue("code");
    String info = res.getValue("info");
    
    plugin.setStatusFromCode("pause",code, info);
    
    // Code "0" sets MIDlet state 1 and code "5" clears the running MIDlet; any other code only
    // changes the status set above.
    if (code.equalsIgnoreCase("0"))
      plugin.setMidletState(1);
    else if (code.equalsIgnoreCase("5"))
      plugin.setRunningMidlet(null);
       
  }
}
