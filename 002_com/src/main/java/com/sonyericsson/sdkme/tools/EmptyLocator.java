package com.sonyericsson.sdkme.tools;

import org.xml.sax.Locator;

/**
 * Passed to every SAXParseException the parser throws; it carries no position.
 */
final class EmptyLocator implements Locator {
}
