/*
 * A drop action delegate that accepts any drop: run returns true without touching the source or
 * the target, and each new instance replaces the static instance that getInstance returns.
 */
package com.sonyericsson.sdkme.deviceexplorer.dnd;

import org.eclipse.ui.part.IDropActionDelegate;

/**
 * Drop action delegate that accepts every drop.
 */
public class SDKPluginDropAdapter implements IDropActionDelegate {

    private static SDKPluginDropAdapter instance = new SDKPluginDropAdapter();
    public static final String ID = "com_sonyericsson_file_drop_actions";

    public SDKPluginDropAdapter()
    {
        instance = this;
    }

    public boolean run(Object source, Object target)
    {
        return true;
    }

    public static SDKPluginDropAdapter getInstance()
    {
        return instance;
    }
}
