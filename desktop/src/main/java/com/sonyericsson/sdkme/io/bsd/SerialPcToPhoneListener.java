package com.sonyericsson.sdkme.io.bsd;

/**
 * Listens for Serial connection type data going from PC to Phone.
 *
 */
final class SerialPcToPhoneListener implements DataListener {

    /** BsdConnectionManager whose proxy keeps up with transmited and
     * sent info. */
    private BsdConnectionManager owner;

    /** Constructor
     * @param p owner that controlls all the DataListeners */
    SerialPcToPhoneListener(final BsdConnectionManager p) {
        this.owner = p;
    }

    /** How many byte of data being sent.
     * @param bytes
     */
    @Override
    public void onData(final int bytes) {
        // PC-to-phone serial bytes count as sent and mark the GUI ready; owner.proxy is read on
        // each call.
        this.owner.proxy.incrementBytesSent(bytes);
        this.owner.proxy.eventSending();
    }
}
