/*
 * Prints the phone's memory to the phone output console. A silent memory operation reads total and
 * free memory, then a heading, a newline and the formatted figures are written in info style.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.plugin.DeviceOutputConsole;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

/**
 * Simply displays the used/free memory.
 * 
 */
public class MemoryOperation extends AbstractOperation {

    public MemoryOperation()
    {
        // A value of 0 means run skips the whole refresh step after this operation.
        refreshRequired = 0;
    }

    @Override
    protected void execTask()
    {
        SilentMemoryOperation silentOperation = new SilentMemoryOperation();
        silentOperation.execTask();
        SDKPlugin
                .getInstance()
                .getPhoneOutputConsole()
                .addText(
                        SDKPlugin.getInstance().getResourceString(
                                "common.memory.name"), DeviceOutputConsole.STYLE_INFO);

        SDKPlugin.getInstance().getPhoneOutputConsole().addText("\n", DeviceOutputConsole.STYLE_INFO);

        SDKPlugin
                .getInstance()
                .getPhoneOutputConsole()
                .addText(
                        plugin.getAssistant().formatMemory(
                                silentOperation.getTotalMemory(),
                                silentOperation.getFreeMemory()), DeviceOutputConsole.STYLE_INFO);
    }
}
