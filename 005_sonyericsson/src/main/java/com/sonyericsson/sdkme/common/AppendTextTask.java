package com.sonyericsson.sdkme.common;

final class AppendTextTask implements Runnable {

    private LogViewer owner;
    /** Constructor
     * @param tar object owning this inner class
     */
    AppendTextTask(LogViewer tar) {
        owner = tar;
    }

    public final void run() {
        // The append is skipped once the log widget is disposed, because SWT calls on a disposed
        // widget throw.
        if (!owner.logText.isDisposed()) {
            owner.logSuffix = owner.logPrefix;
            owner.logText.append(owner.logSuffix);
        }
    }
}
