package com.sonyericsson.sdkme.tools;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Tests of the tools against the running Connection Proxy and handset stand-in (HandsetRig). */
abstract class AgainstHandset
{
    static HandsetRig rig;

    @TempDir
    Path dir;

    @BeforeAll
    static void connect() throws Exception
    {
        rig = new HandsetRig();
    }

    @AfterAll
    static void disconnect() throws Exception
    {
        rig.close();
    }
}
