package com.sonyericsson.sdkme.common;

import java.io.IOException;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;

    /**
     * This class listen for all shell events for the LogViewer.  We are only
     * interested in listening for close events, so that we can hide the
     * shell, stop refreshing and close the log file.
     * @see ShellListener
     */
    final class LogViewerShellListener implements ShellListener {
        /**
         * The viewer whose shell, timer and log file this listener manages.
         */
        private LogViewer owner;


        /**
         * Sole constructor for this ShellListener.
         */
        LogViewerShellListener(LogViewer viewer) {
            owner = viewer;
        }

        /**
         * The shell has been minimized.
         * @param se A ShellEvent containing information about the
         * event that happened to this shell.
         */

        public final void shellIconified(ShellEvent se) {
        }

        /**
         * The shell has been maximized or restored from a minimization.
         * @param se A ShellEvent containing information about the
         * event that happened to this shell.
         */
        public final void shellDeiconified(ShellEvent se) {
        }

        /**
         * The shell has been deactivated.
         * @param se A ShellEvent containing information about the
         * event that happened to this shell.
         */
        public final void shellDeactivated(ShellEvent se) {
        }

        /**
         * The shell has been activated.
         * @param se A ShellEvent containing information about the
         * event that happened to this shell.
         */
        public final void shellActivated(ShellEvent se) {
        }

        /**
         * The shell has been closed.  This is the only method we're
         * actually interested in.  Cancel the close and hide the shell
         * instead, to allow faster reopening later; stop refreshing and
         * close the log file.
         * @param source A ShellEvent containing information about the
         * event that happened to this shell.
         */
        public final void shellClosed(ShellEvent source) {
            // Cancelling the close keeps the shell alive, so LogViewer.show can make it visible
            // again without rebuilding it.
            source.doit = false;
            LogViewer viewer = owner;
            // Refreshing stops before the file is closed, so timer ticks do not keep reading a
            // closed file.
            viewer.setRefreshing(false);
            try {
                // A close failure is ignored. show opens a fresh handle anyway.
                viewer.logFile.close();
            } catch (IOException e) {
                // oh, well
            }
            viewer.shell.setVisible(false);
        }

    }

// LogViewerShellListener
