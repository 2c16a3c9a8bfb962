package com.sonyericsson.sdkme.io.bsd;

/**
 * Listens for Serial connection type Data going from Phone to PC.
 *
 */
final class SerialPhoneToPcListener implements DataListener {

    /** BsdConnectionManager whose proxy keeps up with transmited and
     * sent info. */
    private BsdConnectionManager owner;

    /** Constructor
     * @param p owner that controlls all the DataListeners */
    SerialPhoneToPcListener(final BsdConnectionManager p) {
        this.owner = p;
    }

    /** How many byte of data being received.
     * @param bytes
     */
    @Override
    public void onData(final int bytes) {
        // Phone-to-PC serial bytes count as received and mark the GUI busy; owner.proxy is read on
        // each call.
        this.owner.proxy.incrementBytesReceived(bytes);
        this.owner.proxy.eventReceiving();
    }
}
