/*
 * Empty abstract base type with no members of its own.
 */
package com.sonyericsson.sdkme.proxy;

public abstract class ProxyBase {
}
