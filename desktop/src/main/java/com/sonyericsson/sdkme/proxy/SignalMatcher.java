/*
 * Names a port and holds, per flag position, a mode that turns that flag into a state;
 * computeState folds all those states into one.
 */
package com.sonyericsson.sdkme.proxy;

final class SignalMatcher {
    String name;
    private int[] modes;

    SignalMatcher(String name, int[] modes) {
        this.name = name;
        this.modes = modes;
    }

    /**
     * flags must have at least as many entries as modes, or indexing fails.
     */
    final int computeState(boolean[] flags) {
        // 3 is the neutral value, so no modes or only neutral states yield 3.
        int result = 3;

        int state;
        for (int index = 0; index < this.modes.length; ++index) {
            state = 3;
            switch (this.modes[index]) {
                case 1:
                    state = flags[index] ? 1 : 2;
                    break;
                case 2:
                    state = flags[index] ? 2 : 1;
                    break;
                case 3:
                    state = flags[index] ? 3 : 4;
                    break;
                case 4:
                    state = flags[index] ? 4 : 3;
                    break;
                case 5:
                    state = 3;
            }

            // 4 is absorbing, and two differing non-neutral states also give 4; modes {1, 2} with
            // flags {true, true} give 1 then 2, so the result is 4.
            if (state == 4 || result == 4) {
                result = 4;
            } else if (state != 3) {
                if (result == 3) {
                    result = state;
                } else if (result != state) {
                    result = 4;
                }
            }
        }

        return result;
    }
}
