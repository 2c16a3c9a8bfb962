/*
 * Deletes the record store data of the midlet selected in the explorer by sending "rmsdelete" with
 * the midlet id. A refresh is requested only when the reply code is "0". Every reply that has a
 * code is passed on to setStatusFromCode.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;

import java.util.ArrayList;
import java.util.List;

public class RmsDeleteOperation extends AbstractOperation
{

    public RmsDeleteOperation()
    {
        super();

        // Starts at 0, so failed or rejected deletes trigger no refresh.
        this.refreshRequired = 0;
    }

    @Override
    public void execTask() {
        // Expects a midlet to be selected, because its id is read on the next lines without a
        // check.
        Midlet selectedMIDlet = plugin.getDeviceExplorerView().getSelectedMidlet();
        List<String> paramList = new ArrayList<String>();
        paramList.add(selectedMIDlet.getId());
        SimpleNode resultingNode = null;
        try
        {
            resultingNode = plugin.getCommandInterpreter().runCommand("rmsdelete", paramList);
        }
        catch(CommandException e)
        {
            plugin.getAssistant().log("error formatting rmsdelete command",3);
            plugin.getAssistant().log(e.toString(),3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
            // On either exception the user sees an error and refreshRequired stays 0.
            return;
        }
        catch (CommunicationException e)
        {
            plugin.getAssistant().log("Communication exception running rmsdelete command", 3);
            plugin.getAssistant().log(e.toString(), 3);
            plugin.showError(plugin.getAssistant().getResponseString("guitool.error.see_log"));
            return;
        }
        if(resultingNode != null)
        {
            String code = resultingNode.getAttribute("code");
            String info = resultingNode.getAttribute("info");
            if(code != null)
            {
                if(code.equalsIgnoreCase("0"))
                {
                    // Only success changes what the tree shows, so only success raises the refresh
                    // level to 3.
                    this.refreshRequired = 3;
                }
                plugin.setStatusFromCode("rmsdelete",code,info);
            }
        }
    }
}
