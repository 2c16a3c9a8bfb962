/*
 * Resolves UI texts from one resource bundle, loaded once when the class initializes.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized texts of the resource view.
 */
public final class Messages {

    private Messages() {
    }

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.sonyericsson.sdkme.resourcemonitor.gui.view.messages");

    public static String getString(final String key) {
        try {
            return bundle.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key does not throw; key Foo comes back as !Foo!, which makes the gap
            // visible in the UI.
            return '!' + key + '!';
        }
    }
}
