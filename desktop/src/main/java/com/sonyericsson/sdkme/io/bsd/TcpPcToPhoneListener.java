package com.sonyericsson.sdkme.io.bsd;

/**
 * Listens for Tcp connection type data going PC to Phone.
 *
 */
final class TcpPcToPhoneListener implements DataListener {

    /** BsdServerSocket whose proxy keeps up with transmited and sent info. */
    private BsdServerSocket owner;

    /** Constructor
     * @param p owner that controlls all the DataListeners */
    TcpPcToPhoneListener(final BsdServerSocket p) {
        this.owner = p;
    }

    /** How many byte of data being sent.
     * @param bytes
     */
    @Override
    public void onData(final int bytes) {
        // PC-to-phone bytes count as sent and mark the GUI ready; owner.proxy is read on each
        // call, so it must be set before data flows.
        this.owner.proxy.incrementBytesSent(bytes);
        this.owner.proxy.eventSending();
    }
}
