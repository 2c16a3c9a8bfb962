/*
 * Classifies a signal reading by which port lists were supplied, and renders it as text. The
 * constructor derives state from the three lists: only connected ports gives 1, only disconnected
 * ports gives 2, and any other mix, including all null, gives 3. toString prints CONNECTED or
 * DISCONNECTED for the first two states; for state 3 it lists each signal flag by name, then the
 * source and every non-null port list.
 */
package com.sonyericsson.sdkme.proxy;

/**
 * Represents a signal state together with the ports it may belong to.
 */
public final class SignalState {
    private static final String[] SIGNAL_NAMES = {
        "CTS", "DSR", "RING", "CD"
    };

    private String source;

    private boolean[] signals;

    /**
     * Ports that may be connected.
     */
    private String[] connectedPorts = null;

    /**
     * Ports that may be disconnected.
     */
    private String[] disconnectedPorts = null;

    /**
     * Ports whose state is ambiguous.
     */
    private String[] ambiguousPorts = null;

    /**
     * The signal state: 1 connected, 2 disconnected, 3 ambiguous.
     */
    public int state;

    SignalState(String source, boolean[] signals, String[] connectedPorts,
            String[] disconnectedPorts, String[] ambiguousPorts) {
        this.source = source;
        this.signals = signals;
        this.connectedPorts = connectedPorts;
        this.disconnectedPorts = disconnectedPorts;
        this.ambiguousPorts = ambiguousPorts;

        // For example, connected and disconnected lists that are both non-null give state 3, not
        // 1.
        if (connectedPorts != null && disconnectedPorts == null
            && ambiguousPorts == null) {
            state = 1;
        } else if (connectedPorts == null && disconnectedPorts != null
            && ambiguousPorts == null) {
            state = 2;
        } else {
            state = 3;
        }
    }

    /**
     * Return true if the state is Ambiguous.
     *
     * @return true if Ambiguous.
     */
    public final boolean isAmbiguous() {
        return state == 3;
    }

    /**
     * Convert the signal state to a printable form.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        String s = "INVALID";
        // state is public and can change after construction; any value other than 1, 2 or 3 prints
        // INVALID.
        switch (state) {
            case 1:
                s = "CONNECTED";
                break;
            case 2:
                s = "DISCONNECTED";
                break;
            case 3:
                // Flags are named by position from SIGNAL_NAMES, so signals must hold at most four
                // flags in CTS, DSR, RING, CD order. Flags {true, false, false, true} from source
                // x with connected ports a and b print as signal(CTS=true, DSR=false, RING=false,
                // CD=true) from x maybe connected(a, b).
                StringBuffer sbuff = new StringBuffer();
                sbuff.append("signal(");
                for (int i = 0; i < signals.length; ++i) {
                    if (i > 0) {
                        sbuff.append(", ");
                    }
                    sbuff.append(SIGNAL_NAMES[i]);
                    sbuff.append("=");
                    sbuff.append(signals[i]);
                }
                sbuff.append(") from ");
                sbuff.append(source);
                sbuff.append(" maybe");
                if (connectedPorts != null) {
                    sbuff.append(" ");
                    appendPortList(sbuff, "connected", connectedPorts);
                }
                if (disconnectedPorts != null) {
                    sbuff.append(" ");
                    appendPortList(sbuff, "disconnected", disconnectedPorts);
                }
                if (ambiguousPorts != null) {
                    sbuff.append(" ");
                    appendPortList(sbuff, "ambigous", ambiguousPorts);
                }
                s = sbuff.toString();
                break;
        default:
                break;
        }
        return s;
    }

    /**
     * Appends the description followed by the names, comma-separated in parentheses, as in
     * connected(a, b); an empty array gives connected().
     */
    private static void appendPortList(StringBuffer sbuff, String description,
            String[] portNames) {
        sbuff.append(description);
        sbuff.append("(");
        for (int i = 0; i < portNames.length; ++i) {
            if (i > 0) {
                sbuff.append(", ");
            }
            sbuff.append(portNames[i]);
        }
        sbuff.append(")");
    }
}
