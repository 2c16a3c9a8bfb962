/*
 * Checked exception with no message, thrown when opening a bridge fails.
 */
package com.sonyericsson.sdkme.io.bridge;

public final class BridgeException extends Exception {
}
