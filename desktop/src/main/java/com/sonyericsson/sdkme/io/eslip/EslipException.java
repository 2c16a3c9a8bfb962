package com.sonyericsson.sdkme.io.eslip;

/** 
 * The EslipException class is used to inform the caller of errors with the ESLIP connection and
 * all of its subordinates.
 */
public class EslipException extends Exception
{
    /** Instantiates a new EslipException */
    public EslipException ()
    {
        super ();
    }

    /** param msg - Text message with details about the exception. */
    public EslipException (String msg)
    {
        super (msg);
    }
}
