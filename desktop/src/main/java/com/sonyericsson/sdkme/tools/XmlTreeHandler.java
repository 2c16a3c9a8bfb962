package com.sonyericsson.sdkme.tools;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.sonyericsson.sdkme.common.XmlNode;

/**
 * XmlTreeHandler, populates a tree of XmlNode objects.
 *
 * @see XmlNode
 */
public final class XmlTreeHandler extends DefaultHandler {

  XmlNode root = null;
  private Stack elementStack = new Stack();

  public XmlTreeHandler() {
  }

  /**
   * called at the beginning of an element.
   *
   * @see org.xml.sax.ContentHandler#startElement
   */
  public final void startElement(
      final String uri,
      final String localName,
      final String qName,
      final Attributes attributes) {

    // Names come from localName, which SAX fills only when the parser is namespace-aware.
    XmlNode newNode = new XmlNode(localName);
    for (int i = 0; i < attributes.getLength(); i++) {
      newNode.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
    }
    // The outermost element has no parent; every later element attaches to the one still open.
    if (!elementStack.isEmpty()) {
      XmlNode parent = (XmlNode) elementStack.peek();
      parent.addChild(newNode);
    }
    elementStack.push(newNode);
  }

  /**
   * called at the end of an element.
   *
   * @see org.xml.sax.ContentHandler#endElement
   */
  public final void endElement(final String uri, final String localName,
      final String qName) {
    XmlNode node = (XmlNode) elementStack.pop();
    // The stack empties only when the outermost element closes, so root stays null until then.
    if (elementStack.isEmpty()) { // Document ended
      root = node;
    }
  }

  /**
   * called at the beginning of the document.
   *
   * @see org.xml.sax.ContentHandler#startDocument
   */
  public final void startDocument() {
  }

  /**
   * called at the end of the document.
   *
   * @see org.xml.sax.ContentHandler#endDocument
   */
  public final void endDocument() {
  }

  /**
   * called for every chunk of character data inside
   * document.
   *
   * @see org.xml.sax.ContentHandler#characters
   */
  public final void characters(final char ch[], final int start,
      final int length) {
    // Character data is not stored, so text content never reaches the tree.
    elementStack.peek();
  }
}
