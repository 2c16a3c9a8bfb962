/*
 * Queries device memory through a MemoryOperation and writes three things to the device output
 * console: a heading, a line break, and the total and free values formatted by the tool assistant.
 */
package com.sonyericsson.sdkme.operation;

import com.sonyericsson.sdkme.plugin.DeviceOutputConsole;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

/**
 * Handles the memory report operation.
 */
public final class MemoryReportOperation extends DeviceOperation {

    /**
     * Creates a memory report operation.
     */
    public MemoryReportOperation() {
        super();
        mode = 0;
    }

    @Override
    protected void doRefresh() {
        MemoryOperation memory = new MemoryOperation();
        // If the memory query fails, MemoryOperation shows the error and the report is still
        // written, with total and free both 0.
        memory.doRefresh();

        SDKPlugin.getInstance().getPhoneOutputConsole().addText(
                SDKPlugin.getInstance().getResourceString("common.memory.name"),
                DeviceOutputConsole.STYLE_INFO);
        SDKPlugin.getInstance().getPhoneOutputConsole().addText("\n", DeviceOutputConsole.STYLE_INFO);
        SDKPlugin.getInstance().getPhoneOutputConsole().addText(
                plugin.getAssistant().
                formatMemory(
                        memory.getTotal(),
                        memory.getFree()), DeviceOutputConsole.STYLE_INFO);
    }
}
