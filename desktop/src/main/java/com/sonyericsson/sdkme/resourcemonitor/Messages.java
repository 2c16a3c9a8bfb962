package com.sonyericsson.sdkme.resourcemonitor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is used to fetch internationalized resource strings.
 *
 */
public final class Messages {

    /**
     * The bundle is loaded once, when the class is initialized.
     */
    private static final ResourceBundle bundle = ResourceBundle
    .getBundle("com.sonyericsson.sdkme.resourcemonitor.messages");

    private Messages() {
        // Don't instantiate this class
    }

    /**
     * @param key The key in the resource bundle to get the message for.
     * @return The message that the given key refers to in the resource bundle.
     */
    public static String getString(final String key) {
        try {
            return bundle.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key returns the key between exclamation marks, e.g. "!Title!", so
            // untranslated text shows instead of failing.
            return "!" + key + "!";
        }
    }
}
