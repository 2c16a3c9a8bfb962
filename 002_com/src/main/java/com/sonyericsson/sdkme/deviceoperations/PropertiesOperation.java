/*
 * Looks up the application selected in the device explorer, asks the device for its details by jar
 * name, parses the reply and formats name, vendor, version and status into lines that
 * getPropertiesText returns. Every failure returns early and leaves the text untouched, so it
 * stays null on a fresh operation.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView;
import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.tools.Application;
import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;

/** 
 * Fetches the details of the application selected in the device explorer
 * and builds the properties text from them.
 */

public final class PropertiesOperation extends DeviceOperation
{
  /**
   * Read only through getPropertiesText, which gives a useful value only after execute has
   * succeeded.
   */
  private String propertiesText = null;
  
  public PropertiesOperation()
  {
    super.mode = 3;
  }

  protected final void execute()
  {
    DeviceExplorerView detView = DeviceExplorerView.getDefault();
    Application app = detView.getSelectedMidlet();
    
    if (app == null)
    {
      plugin.log("properties command called with no selected midlet", 0);
      return;
    }

    Response res = fetchDetails(app.getJarName());
    // fetchDetails returns null only after it has already logged and shown the error, so nothing
    // more is reported here.
    if (res == null) return;
    
    // The parsed reply replaces the selected application, so the text reflects the device's answer
    // rather than the explorer's entry.
    app = AppUtils.parseApplication(res);
    
    if (app == null)
    {
      plugin.showFaultyResponse(res);
      return;
    }
    StringBuffer b = new StringBuffer();
    b.append(detView.getResourceStrings().getString("common.midlet.name")).append(": ").append(app.getName()).append("\n");
    b.append(detView.getResourceStrings().getString("common.midlet.vendor")).append(": ").append(app.getVendor()).append("\n");
    b.append(detView.getResourceStrings().getString("common.midlet.version")).append(": ").append(app.getVersion()).append("\n");
    // The status value is labeled as the RMS entry and followed by the bytes unit string.
    b.append(detView.getResourceStrings().getString("guitool.properties.rms")).append(": ").append(app.getStatus())
    .append(" ").append(detView.getResourceStrings().getString("guitool.properties.bytes")).append("\n");
    propertiesText = b.toString();
  }
  
  /**
   * @return the text of the properties command, to be displayed.
   */
  public final String getPropertiesText()
  {
    return propertiesText;
  }
  
  /**
   * Sends "details" with the jar name as its single argument; either exception is logged and shown
   * to the user, then null is returned.
   */
  private final Response fetchDetails(String jarName)
  {
    ArrayList args = new ArrayList();
    args.add(jarName);
    Response res = null;
    try
    {
      res = plugin.getCommandInterpreter().sendCommand("details", args);
    }
    catch (CommunicationException e)
    {
      plugin.log("communication exception for details command", 3);
      plugin.log(e.toString(), 3);
      plugin.showError(plugin.getAssistant().getString("guitool.error.see_log"));
    }
    catch (CommandException e)
    {
      plugin.log("command exception formatting details command", 3);
      plugin.log(e.toString(), 3);
      plugin.showError(plugin.getAssistant().getString("guitool.error.see_log"));
    }
    
    return res;
  }

}
