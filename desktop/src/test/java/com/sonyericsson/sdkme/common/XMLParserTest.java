/*
 * Parses handset replies with XMLParser and a SimpleNodeHandler, then checks the names, attributes
 * and child order of the resulting SimpleNode tree. Text after the root element does not fail a
 * parse. A stray or mismatched closing tag raises SAXParseException, and the same parser can still
 * read the next reply.
 */
package com.sonyericsson.sdkme.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import com.sonyericsson.sdkme.tools.SimpleNodeHandler;

/** A handset reply read the way ProxyLauncher.receive reads it. */
public class XMLParserTest
{
    /** Reads a reply as ProxyLauncher.receive does. */
    public static SimpleNode read(String xml) throws Exception
    {
        XMLParser parser = new XMLParser();
        SimpleNodeHandler handler = new SimpleNodeHandler();
        parser.setContentHandler(handler);
        // The text is encoded as UTF-8 bytes, so the parser reads a byte stream; once the parse
        // ends, the handler holds the root node.
        parser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        return handler.getNode();
    }

    @Test
    void readsNestedReplyIntoSimpleNodes() throws Exception
    {
        // The text after </midlets> must not make the parse fail.
        SimpleNode root = read("<midlets><midlet name=\"Game\" id=\"3\"><entry id=\"1\" name=\"Start\"/>"
                + "<vendor name=\"Acme\"/></midlet></midlets>trailing bytes after the root");
        assertEquals("midlets", root.getName());
        SimpleNode midlet = root.getChildren().next();
        assertEquals("Game", midlet.getAttribute("name"));
        assertEquals("3", midlet.getAttribute("id"));
        // Children come back as an Iterator in document order: entry first, then vendor.
        Iterator<SimpleNode> children = midlet.getChildren();
        SimpleNode entry = children.next();
        assertEquals("entry", entry.getName());
        assertEquals("Start", entry.getAttribute("name"));
        assertEquals("Acme", children.next().getAttribute("name"));
    }

    /** A reply that opens with a closing tag is a parse error, and the parser reads the next reply. */
    @Test
    void strayClosingTagIsAParseErrorAndTheParserStaysUsable() throws Exception
    {
        XMLParser parser = new XMLParser();
        parser.setContentHandler(new SimpleNodeHandler());
        assertThrows(SAXParseException.class, () -> parser.parse(new InputSource(new StringReader("</reply>"))));
        // A closing tag that does not match the open element fails in the same way.
        assertThrows(SAXParseException.class, () -> parser.parse(new InputSource(new StringReader("<a><b></a>"))));
        // A new handler is set and the same parser is reused, so getNode returns only what this
        // parse built.
        SimpleNodeHandler handler = new SimpleNodeHandler();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new StringReader("<ok state=\"1\"/>")));
        assertEquals("ok", handler.getNode().getName());
        assertEquals("1", handler.getNode().getAttribute("state"));
    }
}
