package com.sonyericsson.sdkme.plugin;

/**
 * Timer task started by showStatusMessage. A newer message raises the owner's token, so an older
 * timer finds a mismatch and leaves that message alone.
 */
final class MessageTimeoutTask implements Runnable {

    private SDKStatusLine owner;

    private long token = -1;

    /**
     * Creates a new message timeout task
     * 
     * @param window The action delegate the timer is for
     * @param messageToken The message token
     */
    public MessageTimeoutTask(final SDKStatusLine window, final long messageToken) {
        owner = window;
        token = messageToken;
    }

    @Override
    public final void run() {
        /*
         * Only fire if the currently set message is the same as the message this timer was started
         * for
         */
        if (this.token == owner.getMessageToken()) {
            owner.clearStatusMessage();
        }
    }

}
