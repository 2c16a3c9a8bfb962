/*
 * Callback interface whose update constants are powers of two, each a single distinct bit.
 */
package com.ixvoza.system;

public interface PhoneStateListener {
    int UPDATE_ADDRESSBOK = 1;
    int UPDATE_RECEIVE_MAILBOX = 2;
    int UPDATE_SEND_MAILBOX = 4;

    void phoneStateUpdated(int state);
}
