package com.sonyericsson.sdkme.resourcemonitor.a.d;

/**
 * Represents a setting for a resource: a color and an enabled flag.
 */
public final class ColorSetting {
    /**
     * Null until setColor is called, while a new setting starts enabled.
     */
    private Color2 color;
    private boolean enabled = true;

    public final void setColor( Color2 color ) {
        this.color = color;
    }

    public final Color2 getColor() {
        return color;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

}
