/*
 * Checks the shared CommandIntelligence against the argument rules for stop and details, and its
 * refusal of unknown command names. checkCommand validates a name and its arguments, and
 * assembleCommand builds the node that would be sent.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.exception.CommandDoesNotExistException;
import com.sonyericsson.sdkme.tools.exception.CommandInvalidArgumentsException;

/** The command rules that Ejava and the watchdog's "ejava stop" rest on. */
class CommandIntelligenceTest
{
    private final CommandIntelligence commands = CommandIntelligence.getInstance();

    @Test
    void stopWithoutArgumentIsAcceptedAndBecomesStopAll() throws Exception
    {
        // stop with no argument passes the check. The assembled node then has no instance
        // attribute, which is the stop-all form.
        commands.checkCommand("stop", Collections.<String>emptyList());
        SimpleNode stopAll = commands.assembleCommand(new ArrayList<String>(Arrays.asList("stop")));
        assertEquals("stop", stopAll.getName());
        assertEquals(null, stopAll.getAttribute("instance"));
        // A numeric instance id is accepted as well.
        commands.checkCommand("stop", Arrays.asList("3"));
    }

    @Test
    void wrongInputIsRefused()
    {
        // "*" is not taken as a wildcard but refused as an invalid argument. details needs its id.
        // An unknown name gets a different exception type from bad arguments.
        assertThrows(CommandInvalidArgumentsException.class, () -> commands.checkCommand("stop", Arrays.asList("*")));
        assertThrows(CommandInvalidArgumentsException.class, () -> commands.checkCommand("details", Collections.<String>emptyList()));
        assertThrows(CommandDoesNotExistException.class, () -> commands.checkCommand("fly", Collections.<String>emptyList()));
    }
}
