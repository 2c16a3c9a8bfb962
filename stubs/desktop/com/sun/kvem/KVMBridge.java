package com.sun.kvem;

import com.sonyericsson.classrestriction.ClassRestriction;
import com.sun.kvem.environment.Debug;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the emulator toolkit's bridge to its native VM. runKVM runs no VM: it records the
 * executable and arguments, opens the window system through the device interface, takes the
 * device events until the power-off event (11, 3) or stopKVM, closes the window system and
 * returns 0. Like the VM, it first asks ClassRestriction for the device's restricted classes.
 */
public class KVMBridge {
    private static final KVMBridge bridge = new KVMBridge();
    private final Object limeLock = new Object();
    private KVMDeviceInterface deviceInterface;
    private volatile String[] lastArguments;
    private volatile boolean stopped;
    private volatile List<String> restrictedClasses;
    private static final Debug debug = Debug.create(KVMBridge.class);

    public static KVMBridge getBridge() {
        return bridge;
    }

    public Object getLimeLock() {
        return limeLock;
    }

    public void setKVMDeviceInterface(KVMDeviceInterface deviceInterface) {
        this.deviceInterface = deviceInterface;
    }

    /** The executable followed by the arguments of the last runKVM. */
    public String[] getLastArguments() {
        return lastArguments;
    }

    /** The restricted class names (a/b/C) the last runKVM got from ClassRestriction. */
    public List<String> getRestrictedClasses() {
        return restrictedClasses;
    }

    public int runKVM(String executable, String[] argv, String[] emulatorArgv) {
        String[] recorded = new String[argv.length + 1];
        recorded[0] = executable;
        System.arraycopy(argv, 0, recorded, 1, argv.length);
        stopped = false;
        DeviceEventManager events = DeviceEventManager.getInstance();
        events.clear();
        lastArguments = recorded;
        List<String> restricted = new ArrayList<>();
        int count = ClassRestriction.restrictListCreate();
        for (int i = 0; i < count; i++) {
            byte[] name = ClassRestriction.restrictListGet(i);
            restricted.add(new String(name, 0, name.length - 1));
        }
        ClassRestriction.restrictListDelete();
        restrictedClasses = restricted;
        debug.println(1, "Restricted classes: {0}", restricted);
        deviceInterface.initializeWindowSystem();
        while (!stopped) {
            int[] event = events.takeEvent(200);
            if (event != null && event[0] == 11 && event[1] == 3) {
                break;
            }
        }
        deviceInterface.finalizeWindowSystem();
        return 0;
    }

    public void stopKVM() {
        stopped = true;
    }
}
