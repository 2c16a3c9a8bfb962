/*
 * Appends a chunk to the owner's logText and records it in textOnDisplay. The chunk is
 * textFromFile as read at construction. Nothing happens if the widget is already disposed.
 */
package com.sonyericsson.sdkme.common;

final class AppendTextTask implements Runnable {

    private LogViewer owner;
    private String chunk;
    /** Constructor
     * @param viewer object owning this inner class
     */
    AppendTextTask(LogViewer viewer) {
        owner = viewer;
        chunk = viewer.textFromFile;
    }

    public final void run() {
        if (!owner.logText.isDisposed()) {
            owner.textOnDisplay = chunk;
            owner.logText.append(owner.textOnDisplay);
        }
    }
}
