package com.sonyericsson.sdkme.io.eslip;

public interface Stoppable
{
    /** Call to stop this object. */
    void shutdown ();
}
