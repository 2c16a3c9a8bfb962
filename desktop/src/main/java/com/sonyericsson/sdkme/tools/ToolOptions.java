/*
 * Option flags: trace, verbose and checkSignature start true, dryRun and quiet start false, and
 * label starts null.
 */
package com.sonyericsson.sdkme.tools;

final class ToolOptions
{

    public boolean trace;
    public boolean verbose;
    public boolean checkSignature;
    public boolean dryRun;
    public boolean quiet;
    public String label;

    ToolOptions(Ejava ejava)
    {
        trace = true;
        verbose = true;
        checkSignature = true;
        dryRun = false;
        quiet = false;
        label = null;
    }
}
