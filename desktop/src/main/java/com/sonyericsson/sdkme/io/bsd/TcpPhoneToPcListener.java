package com.sonyericsson.sdkme.io.bsd;

/**
 * Listens for Tcp connection type data going from Phone to PC.
 *
 */
final class TcpPhoneToPcListener implements DataListener {

    /** BsdServerSocket whose proxy keeps up with transmited and sent info. */
    private BsdServerSocket owner;

    /** Constructor
     * @param p owner that controlls all the DataListeners */
    TcpPhoneToPcListener(final BsdServerSocket p) {
        this.owner = p;
    }

    /** How many byte of data being received.
     * @param bytes
     */
    @Override
    public void onData(final int bytes) {
        // Phone-to-PC bytes count as received and mark the GUI busy; owner.proxy is read on each
        // call.
        this.owner.proxy.incrementBytesReceived(bytes);
        this.owner.proxy.eventReceiving();
    }
}
