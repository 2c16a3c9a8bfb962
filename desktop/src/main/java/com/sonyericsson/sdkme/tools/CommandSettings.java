/*
 * Holds the values parsed from the tool's command line. ArgumentParser fills it, and
 * validateDebugAddress adds kdwpHost and kdwpPort. kdwpPort stays -1 until validation runs,
 * serverMode starts true, and the other flags start false.
 */
package com.sonyericsson.sdkme.tools;

final class CommandSettings
{

    CommandSettings(UEITool ueitool)
    {
        super();
        command = null;
        classpathArg = null;
        device = null;
        finalArg = null;
        install = null;
        remove = null;
        run = null;
        force = false;
        kdwp = false;
        runJdwp = false;
        debugAddress = null;
        kdwpPort = -1;
        kdwpHost = null;
        serverMode = true;
        jdwpOption = null;
        transientMode = false;
        extraArgCount = 0;
    }

    String command;
    String classpathArg;
    String device;
    String finalArg;
    boolean force;
    String install;
    boolean kdwp;
    boolean runJdwp;
    String debugAddress;
    int kdwpPort;
    String kdwpHost;
    boolean serverMode;
    String jdwpOption;
    String remove;
    String run;
    boolean transientMode;
    public String arguments[];
    int extraArgCount;
}
