package com.sonyericsson.sdkme.resourcemonitor.presentation;

/**
 * Represents a setting for a resource: a color and an enabled flag.
 */
public final class ColorSetting {
    /**
     * Null until setColor is called, while a new setting starts enabled.
     */
    private ResourceColor color;
    private boolean enabled = true;

    public final void setColor( ResourceColor color ) {
        this.color = color;
    }

    public final ResourceColor getColor() {
        return color;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

}
