package com.sonyericsson.sdkme.proxy;

import java.io.IOException;

/**
 * Provides the name of the connected phone.
 */
public interface ConnectedPhoneNameProvider {
    /**
     * Implementations report a failed lookup by IOException; callers must handle it.
     */
    public String getPhone() throws IOException;
}
