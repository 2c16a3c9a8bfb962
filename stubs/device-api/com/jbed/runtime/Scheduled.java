/*
 * Stand-in, signature only: the handset VM's scheduled task that a Thread is built from.
 * No served API jar holds it; the device API names it only as a type, so it has no members.
 */
package com.jbed.runtime;

public class Scheduled
{
}
