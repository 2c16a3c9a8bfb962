/*
 * Minimal SAX XMLReader that parses a small XML subset by hand: elements, double-quoted attributes
 * and text, with no declarations, comments, CDATA or entities recognised. parse turns the
 * InputSource into a PushbackReader, skips to the first '<', then alternates parseElement and
 * parseText. The readers beneath them consume characters and push back the one char that ends each
 * token. startElement and endElement keep tagStack, so tags must nest; they forward events to the
 * ContentHandler and stop the parse when the root closes. Every error is thrown as a
 * SAXParseException with an EmptyLocator, so no position is given.
 */
package com.sonyericsson.sdkme.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class XMLParser implements XMLReader {


  /**
   * Feature URIs this reader knows: namespaces starts on and can be toggled, while
   * namespace-prefixes is only recognised.
   */
  static String namespaceFeature = "http://xml.org/sax/features/namespaces";
  static String namespacePrefixFeature = "http://xml.org/sax/features/namespace-prefixes";
  /**
   * recognizedFeatures gates setFeature, namespaceFeatures lists the features it may change, and
   * coreFeatures holds the ones currently on.
   */
  HashSet recognizedFeatures = new HashSet();
  HashSet namespaceFeatures = new HashSet();
  HashSet coreFeatures = new HashSet();

  public XMLParser() {
    new Hashtable();

    recognizedFeatures.add(namespaceFeature);
    recognizedFeatures.add(namespacePrefixFeature);

    namespaceFeatures.add(namespaceFeature);

    coreFeatures.add(namespaceFeature);
  }

  /**
   * Must be set before parsing, since startElement, endElement and characters call it without a
   * null check.
   */
  ContentHandler handler = null;
  /**
   * Names of open elements, innermost on top; emptying it ends the parse.
   */
  Stack tagStack = new Stack();
  /**
   * Cleared when the root element closes, which stops the loop in parse.
   */
  boolean parsing = false;

  /**
   * Prefers the character stream. A byte stream is decoded with the platform default charset, and
   * any encoding named in the document is not used.
   */
  public final void parse(InputSource inSource) throws IOException, SAXException {
    // turn input source into a reader

    Reader reader = inSource.getCharacterStream();

    if (reader == null) {
      // fall back to the byte stream
      if (inSource.getByteStream() != null) {
        reader = new InputStreamReader(inSource.getByteStream());
      }
    }

    if (reader == null) {
      throw new SAXException("Unable to create reader to parse XML.");
    }

    // The default pushback buffer holds one char, so every unread in this class follows a read.
    PushbackReader pr = new PushbackReader(reader);

    // Reset on each call so one instance can parse again.
    parsing = false;
    tagStack.clear();
    int i = -1;
    char c = ' ';

    // skip to first tag, if any
    i = pr.read();

    parsing = true;

    // Anything before the first '<', such as leading whitespace, is skipped without being
    // reported.
    while ((i >= 0) && ((c = (char)i) != '<')) {
      i = pr.read();
    }

    // Empty input, or input without any '<', fails here.
    if (i < 0) {
      throw new SAXParseException("Unexpected end of Tag", new EmptyLocator());
    }

    // character at i is a '<' start of a tag
    pr.unread(c);

    // For "<a>hi</a>": parseElement starts a, parseText reports "hi", and parseElement ends a and
    // empties the stack. parsing then turns false, so nothing after the root's end tag is read.
    while (parsing) {
      parseElement(pr);
      // character data?
      if (parsing) {
        parseText(pr);
      }
    } // while parsing

  }

  /**
   * Reads '<' and peeks at one char: '/' means an end tag, end of data is an error, and anything
   * else is a start tag. The peeked char is pushed back for the tag parser.
   */
  private final void parseElement(PushbackReader pr) throws SAXException, IOException {
    // immediate data check: starts with '<' ?
    int i = pr.read();

    char c = (char)i; // should be '<'

    if (c != '<') {
      throw new SAXParseException("invalid tag start: " + c, new EmptyLocator());
    }

    i = pr.read();
    c = (char)i; // should follow '/' for end tag

    if (c == '/') {
      // back up since the closing tag parser expects the '/'
      pr.unread(c);
      // this is a closing tag
      parseEndTag(pr);
    } else if (i >= 0) {
      // this is a starting tag with i preceeding character
      pr.unread(c);
      parseStartTag(pr);
    } else {
      throw new SAXParseException("Unexpected end of Tag", new EmptyLocator());
    }
  }

  /**
   * For <x a="1"/>: name "x", attribute a = "1", then "/>" makes it report start and end at once;
   * a bare '>' reports the start only.
   */
  private final void parseStartTag(PushbackReader pr) throws SAXException, IOException {
    String tagName = readTagName(pr);
    Attributes attrs = readAttributes(pr);

    boolean immediateClose = false;
    char c = ' ';

    int i = pr.read();
    c = (char)i;

    if (c == '/') {
      i = pr.read();
      char c2 = (char)i;
      if (c2 == '>') {
        // this is an immediately closed tag
        immediateClose = true;
      } else {
        // Even whitespace is refused here, so "<x/ >" fails.
        throw new SAXParseException("nothing allowed between \"/\" and \">\" in empty tag", new EmptyLocator());
      }
    } else if (c == '>') {
      // that's it, we're at the end of the tag
    } else {
      throw new SAXParseException("illegal char at end of tag: " + c, new EmptyLocator());
    }

    // here we want to call handler's start tag thing w/ tag and attributes

    startElement(tagName, attrs);

    if (immediateClose) {
      endElement(tagName);
    }
  }

  /**
   * Whitespace may follow the name, as in "</x  >", but nothing else may.
   */
  private final void parseEndTag(PushbackReader pr) throws SAXException, IOException {
    int i = pr.read();
    char c = (char)i;
    // should be '/'
    if (c != '/') {
      throw new SAXParseException("invalid closing tag char: " + c, new EmptyLocator());
    }

    String tagName = readTagName(pr);

    skipWhitespace(pr);

    i = pr.read();
    c = (char)i; // should be '>'
    if (c != '>') {
      throw new SAXParseException("invalid tag end char: " + c, new EmptyLocator());
    }

    // here we want to call handler's end tag thing w/ name

    endElement(tagName);
  }

  /**
   * The name runs up to whitespace, '/' or '>', which is pushed back for the caller, so "<x/>"
   * gives "x". Only a leading whitespace or digit is rejected, and "</>" yields an empty name.
   */
  private final String readTagName(PushbackReader pr) throws SAXException, IOException {
    StringBuffer tagName = new StringBuffer();
    String out = null;

    int i = pr.read();
    char c = (char)i;

    if (i < 0) {
      throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
    }

    if (Character.isWhitespace(c)) {
      // nope, not a good name...
      throw new SAXParseException("whitespace not allowed between '<' and tag name", new EmptyLocator());
    }

    if (Character.isDigit(c)) {
      // nope, not a good name...
      throw new SAXParseException("tag name cannot start with a number", new EmptyLocator());
    }

    while ((!Character.isWhitespace(c)) && (c != '/') && (c != '>')) {
      tagName.append(c);
      i = pr.read();
      c = (char)i;

      if (i < 0) {
        throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
      }
    }

    pr.unread(c);

    out = tagName.toString();

    return out;
  }

  /**
   * Loops until the next non-space char is '/' or '>', which is left unread. Attributes keep
   * document order, repeated names are all added, and each one is typed CDATA with empty namespace
   * parts.
   */
  private final Attributes readAttributes(PushbackReader pr) throws SAXException, IOException {
    int i;
    char c;

    Attributes out = null;

    AttributesImpl attrs = new AttributesImpl();

    int idx = 0;

    // <arf a1="val1" a2="val2">moo</arf>
    //      ^----------------^

    while (true) {
      skipWhitespace(pr);

      i = pr.read();
      c = (char)i;

      if (i < 0) {
        throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
      }

      pr.unread(c);

      if ((c == '/') || (c == '>')) {
        break;
      }

      // parse an attribute and add it to the list.
      String attrName = readAttributeName(pr);
      // Together with the skip in readAttributeValue, this allows spaces around '=', as in a =
      // "1".
      skipWhitespace(pr);

      String val = readAttributeValue(pr);
      attrs.addAttribute("", attrName, "", "CDATA", val);

    }

    out = attrs;

    return out;
  }

  ;

  /**
   * Only whitespace or '=' ends the name, so a '>' or '/' met first becomes part of it.
   */
  private final String readAttributeName(PushbackReader pr) throws SAXException, IOException {
    String out = null;
    StringBuffer attrName = new StringBuffer();
    int i;
    char c;

    i = pr.read();
    c = (char)i;

    if (i < 0) {
      throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
    }

    while ((!Character.isWhitespace(c)) && (c != '=')) {
      attrName.append(c);
      i = pr.read();
      c = (char)i;
      if (i < 0) {
        throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
      }
    }
    pr.unread(c);
    out = attrName.toString();
    return out;
  }

  /**
   * Requires '=', optional whitespace, then a double-quoted value; single quotes are rejected. The
   * closing quote is consumed, and the text inside is kept as written, with no entity decoding.
   */
  private final String readAttributeValue(PushbackReader pr) throws SAXException, IOException {
    String out = null;
    StringBuffer attrValue = new StringBuffer();
    int i;
    char c;

    i = pr.read();
    c = (char)i;
    if (c != '=') {
      throw new SAXParseException("invalid attribute value syntax: \"" + c + "\"", new EmptyLocator());
    }

    skipWhitespace(pr);

    i = pr.read();
    c = (char)i;
    if (c != '"') {
      throw new SAXParseException("attribute values must start with \", not: " + c, new EmptyLocator());
    }

    i = pr.read();
    if (i < 0) {
      throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
    }

    c = (char)i;

    while (c != '"') {
      attrValue.append(c);
      i = pr.read();
      c = (char)i;
      if (i < 0) {
        throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
      }
    }

    out = attrValue.toString();

    return out;
  }

  /**
   * Collects raw text up to the next '<', which is pushed back. Whitespace is kept, and adjacent
   * tags give a zero-length call. End of data here is an error, since the root is still open.
   */
  private final void parseText(PushbackReader pr) throws SAXException, IOException {
    StringBuffer text = new StringBuffer();

    int i = pr.read();
    char c = (char)i;

    while ((c != '<') && (i >= 0)) {
      text.append(c);
      i = pr.read();
      c = (char)i;
    }

    if (i < 0) {
      throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
    }

    pr.unread(c);
    // stick text into tag

    char[] ch = new char[text.length()];
    text.getChars(0, text.length(), ch, 0);
    characters(ch);
  }


  /**
   * Leaves the first non-whitespace char to be read next; end of data is an error even after some
   * whitespace.
   */
  private final void skipWhitespace(PushbackReader pr) throws IOException, SAXException {
    int i;
    char c;

    i = pr.read();
    c = (char)i;
    if (i < 0) {
      throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
    }
    while (Character.isWhitespace(c)) {
      i = pr.read();
      c = (char)i;
      if (i < 0) {
        throw new SAXParseException("Unexpected end of data.", new EmptyLocator());
      }
    }

    pr.unread(c);

    return;
  }

  /**
   * Pushes before notifying; the tag is passed as the local name, with an empty namespace URI and
   * qualified name.
   */
  private final void startElement(String tagName, Attributes attList) throws SAXException {
    tagStack.size();
    tagStack.push(tagName);
    handler.startElement("", tagName, "", attList);
  }

  /**
   * Tags must nest, and the match ignores case, so "<A></a>" passes.
   */
  private final void endElement(String tagName) throws SAXException {
    // Reached when a document starts with a closing tag such as "</a>".
    if (tagStack.isEmpty()) {
      throw new SAXParseException("unexpected closing tag: \"" + tagName + "\"", new EmptyLocator());
    }
    String safeName = (String)tagStack.pop();
    if (!safeName.equalsIgnoreCase(tagName)) {
      throw new SAXParseException("tag mismatch: \"" + safeName + "\" with \"" + tagName + "\"", new EmptyLocator());
    }

    //here we call handler's end tag w/ name

    handler.endElement("", tagName, "");

    // Closing the outermost element ends the parse.
    if (tagStack.size() == 0) {
      finish();
    }
  }

  private final void finish() throws SAXException {
    parsing = false;
  }

  /**
   * Each text run is passed whole, in one call.
   */
  private final void characters(char[] text) throws SAXException {
    handler.characters(text, 0, text.length);
  }

  public final void setContentHandler(ContentHandler handler) {
    this.handler = handler;
  }


  /**
   * The id must be a URL string; the opened stream is closed even when parsing throws.
   */
  public final void parse(String systemId) throws IOException, SAXException {
    InputSource source = new InputSource(systemId);
    InputStream in = new URL(systemId).openStream();
    try {
      source.setByteStream(in);
      parse(source);
    } finally {
      in.close();
    }
  }

  public final ContentHandler getContentHandler() {
    return handler;
  }

  /**
   * Kept for getErrorHandler only: errors are thrown, never reported to it.
   */
  public final void setErrorHandler(ErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  public final ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  /**
   * The DTD handler and entity resolver are discarded, and both getters return null.
   */
  public final void setDTDHandler(DTDHandler dtdHandler) {
  }

  public final DTDHandler getDTDHandler() {
    return null;
  }

  public final void setEntityResolver(EntityResolver resolver) {
  }

  public final EntityResolver getEntityResolver() {
    return null;
  }

  /**
   * Recognized: the namespace features; only the namespaces feature may be set.
   */
  public final void setFeature(String name, boolean value)
      throws SAXNotRecognizedException, SAXNotSupportedException {
    // For example, namespace-prefixes is recognised but refused with SAXNotSupportedException.
    // Turning namespaces off removes it, so getFeature then returns false. Parsing does not
    // consult these flags.
    if (!recognizedFeatures.contains(name)) {
      throw new SAXNotRecognizedException("feature " + name + " not recognized");
    }
    if (!namespaceFeatures.contains(name)) {
      throw new SAXNotSupportedException("feature " + name + " not supported");
    }
    if (value) {
      coreFeatures.add(name);
    } else {
      coreFeatures.remove(name);
    }
  }

  /**
   * Unknown names give false instead of an exception.
   */
  public final boolean getFeature(String name) {
    return coreFeatures.contains(name);
  }

  /**
   * Both property methods always throw, whatever the name.
   */
  public final void setProperty(String name, Object value) throws SAXNotSupportedException {
    throw new SAXNotSupportedException("no properties: " + name);
  }

  public final Object getProperty(String name) throws SAXNotSupportedException {
    throw new SAXNotSupportedException("no properties: " + name);
  }

  /**
   * Written only by setErrorHandler and read only by getErrorHandler.
   */
  ErrorHandler errorHandler = null;
}
