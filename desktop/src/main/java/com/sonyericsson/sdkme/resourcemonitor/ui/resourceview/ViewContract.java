package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.gui.model.ModelListener;

/**
 * A view that observes model events.
 */
public interface ViewContract extends ModelListener {
}
