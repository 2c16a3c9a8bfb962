package com.sun.kvem.ktools;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the emulator toolkit's part in building and serving a MIDlet suite:
 * "build JAD API_CLASS_PATH" builds the project of bin/JAD for deployment (jar and jad);
 * "ota ARGS..." starts OTAServer with the server's own flags (-port, -https_port, -dir, -host).
 * java -Dtoolkit.home=HOME com.sun.kvem.ktools.KToolsDriver build|ota ...
 */
public class KToolsDriver {
    public static void main(String[] args) throws Exception {
        if (args[0].equals("build")) {
            new Build(new File(args[1]), args[2], true).build();
        } else {
            OTAServer.start(Arrays.copyOfRange(args, 1, args.length));
        }
    }
}
