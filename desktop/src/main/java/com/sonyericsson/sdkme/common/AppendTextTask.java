package com.sonyericsson.sdkme.common;

final class AppendTextTask implements Runnable {

    private LogViewer owner;
    private String chunk;
    /** Constructor
     * @param tar object owning this inner class
     */
    AppendTextTask(LogViewer tar) {
        owner = tar;
        chunk = tar.logPrefix;
    }

    public final void run() {
        // The append is skipped once the log widget is disposed, because SWT calls on a disposed
        // widget throw.
        if (!owner.logText.isDisposed()) {
            owner.logSuffix = chunk;
            owner.logText.append(owner.logSuffix);
        }
    }
}
