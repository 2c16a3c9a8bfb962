package com.sonyericsson.sdkme.deviceoperations;

/**
 * This operation does not execute any commands but is used for operations that
 * only require refreshing.
 *
 *
 */
public class RefreshOperation extends AbstractOperation
{


    /**
     * Refresh operation that refreshes everything
     */
    public RefreshOperation(boolean startup)
    {
        // Passes the startup flag to the base class and always requests refresh level 1.
        super(startup);
        this.refreshRequired = 1;
    }


    /**
     * Refresh operation with the given refresh level
     */
    public RefreshOperation(int refreshType)
    {
        super();
        // The caller picks the level; no range check is done here.
        this.refreshRequired = refreshType;
    }

    /**
     * doesn't execute any tasks, just refreshes the device explorer view
     *
     *
     */
    @Override
    protected void execTask() {
    }
}
