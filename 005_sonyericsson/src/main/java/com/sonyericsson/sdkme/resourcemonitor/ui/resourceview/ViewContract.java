package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.ui.model.ModelObserver;

/**
 * A view that observes model events.
 */
public interface ViewContract extends ModelObserver {
}
