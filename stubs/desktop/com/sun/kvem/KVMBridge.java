package com.sun.kvem;

/**
 * Stand-in for the emulator toolkit's bridge to its native VM. runKVM runs no VM: it records the
 * executable and arguments, opens the window system through the device interface, takes the
 * device events until the power-off event (11, 3) or stopKVM, closes the window system and
 * returns 0.
 */
public class KVMBridge {
    private static final KVMBridge bridge = new KVMBridge();
    private final Object limeLock = new Object();
    private KVMDeviceInterface deviceInterface;
    private volatile String[] lastArguments;
    private volatile boolean stopped;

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

    public int runKVM(String executable, String[] argv, String[] emulatorArgv) {
        String[] recorded = new String[argv.length + 1];
        recorded[0] = executable;
        System.arraycopy(argv, 0, recorded, 1, argv.length);
        stopped = false;
        DeviceEventManager events = DeviceEventManager.getInstance();
        events.clear();
        lastArguments = recorded;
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
