/*
 * Pairs a name fragment with SignalMatchers: matchesName checks whether a port name contains the
 * fragment, and findPortNames collects the names of matchers whose computed state equals the
 * requested one.
 */
package com.sonyericsson.sdkme.proxy;

import java.util.ArrayList;
import java.util.List;

final class PortNameFilter {
    private String name;
    private SignalMatcher[] ports = null;

    PortNameFilter(String name, SignalMatcher[] ports) {
        this.name = name;
        this.ports = ports;
    }

    final boolean matchesName(String portName) {
        return portName.indexOf(this.name) != -1;
    }

    final String[] findPortNames(boolean[] flags, int state) {
        List names = new ArrayList();

        for (int index = 0; index < this.ports.length; ++index) {
            if (this.ports[index].computeState(flags) == state) {
                names.add(this.ports[index].name);
            }
        }

        // No match gives null, not an empty array.
        return names.size() == 0 ? null : (String[]) names.toArray(new String[0]);
    }
}
