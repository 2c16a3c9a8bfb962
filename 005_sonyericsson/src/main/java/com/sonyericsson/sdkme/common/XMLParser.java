package com.sonyericsson.sdkme.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashSet;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Minimal XMLReader that reads elements, attributes and character data and
 * reports them to a ContentHandler.
 */
public class XMLParser implements XMLReader {
    /**
     * Feature URIs. Namespaces is recognized, supported and on by default. Namespace-prefixes is
     * recognized but not supported, so setting it throws SAXNotSupportedException.
     */
    private static String namespaceFeature =
            "http://xml.org/sax/features/namespaces";
    private static String namespacePrefixesFeature =
            "http://xml.org/sax/features/namespace-prefixes";

    // feature keys for features known, supported and active in this XMLReader.
    private HashSet recognizedFeatures = new HashSet();
    private HashSet supportedFeatures = new HashSet();
    private HashSet activeFeatures = new HashSet();

    /**
     * Must be set before parse. It is called with no null check once the first tag is read.
     */
    private ContentHandler contentHandler = null;
    private ErrorHandler errorHandler = null;

    private LineNumberReader lineReader;
    /**
     * Names of the open elements, innermost on top. It is empty before the root start tag and
     * again after the root closes.
     */
    private Stack elementStack = new Stack();
    // used to store the element stack.

    private boolean parsing = false;

    /**
     * Sets up the XMLReader with default support for SAX Features.
     */
    public XMLParser() {
        // Only the namespaces feature starts active. getFeature reports false for everything else.
        recognizedFeatures.add(namespaceFeature);
        recognizedFeatures.add(namespacePrefixesFeature);
        supportedFeatures.add(namespaceFeature);
        activeFeatures.add(namespaceFeature);
    }

    /**
     * @see org.xml.sax.XMLReader#parse
     * @param systemID java.lang.String
     */
    @Override
    public void parse(String systemID) throws IOException, SAXException {
        InputStream in = new URL(systemID).openStream();
        try {
            InputSource source = new InputSource(systemID);
            source.setByteStream(in);
            parse(source);
        } finally {
            in.close();
        }
    }

    /**
     * @see org.xml.sax.XMLReader#parse
     * @param input the source to read the XML from
     */
    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        // A character stream takes priority. A byte stream is always decoded as UTF-8, and the
        // input's declared encoding is overwritten to match.
        Reader r = null;
        // 0K, try to get a reader from the input.
        r = input.getCharacterStream();
        if (r == null) {
            // if we don't have a reader, and we have a stream, read it in
            // as UTF-8.
            if (input.getByteStream() != null) {
                input.setEncoding("UTF-8");
                r = new InputStreamReader(input.getByteStream(), "UTF-8");
            }
        }
        if (r == null) {
            // we cannot read from nothing!
            throw new SAXException("Unable to create reader to parse XML.");
        }
        // ok, now we have a Reader object.  wrap it in a line number reader
        // so we can provide feedback and a pushback reader so we can
        // look one char ahead.
        lineReader = new LineNumberReader(r);
        // The PushbackReader keeps its default one-char buffer, so every helper below unreads at
        // most one char. A second unread before a read would throw IOException.
        PushbackReader reader = new PushbackReader(lineReader);
        // and get started on the parse.
        int i = -1;
        char c = 0;
        // reset parsing flag and element stack.
        parsing = false;
        elementStack.clear();
        // first find the first element.
        i = reader.read();
        debugLog("parsing read: i=" + i, 0);
        // we have started parsing.
        parsing = true;
        // find the <, but die on end of data.
        c = (char) i;
        // Anything before the first '<' is discarded and never reported as characters.
        while (i >= 0 && c != '<') {
            i = reader.read();
            c = (char) i;
        }

        // Empty input, or input with no '<', fails here.
        if (i < 0) {
            throw new SAXParseException("Unexpected end of Tag while parsing xml",
                                        currentLocator());
        }
        debugLog("parse unread: i=" + i + " c=" + c, 0);
        // The '<' is pushed back so that every loop pass starts by reading its own '<'.
        reader.unread(c);
        // Each pass handles one tag, then the text up to the next '<'. closeTag clears the flag
        // when the root element closes.
        while (parsing) {
            String tagName;
            Attributes atts;
            i = reader.read();
            c = (char) i;
            debugLog("parse read tag1: i=" + i + " c=" + c, 0);
            if (c != '<') {
                throw new SAXParseException("invalid tag start: " + c,
                                            currentLocator());
            }
            i = reader.read();
            char tagChar = (char) i;
            debugLog("parse read tag2: i=" + i + " c=" + tagChar, 0);
            switch (tagChar) {
                case '/':
                    // reset tag name.  end of reference to these
                    // members until next while loop iteration.
                    debugLog("parse read tag(closing tag): i=" + i + " c=" + tagChar, 0);
                    // The '/' is put back and read again, so the closing-tag branch consumes it in
                    // the same way as the check below.
                    reader.unread(tagChar);
                    if ((c = (char) reader.read()) != '/') {
                        throw new SAXParseException("invalid closing " +
                                                    "tag char: " + c,
                                                    currentLocator());
                    }
                    // A closing tag is a name, optional whitespace, then '>'. No attributes are
                    // allowed.
                    tagName = readTagName(reader);
                    skipWhitespace(reader);
                    if ((c = (char) reader.read()) != '>') {
                        throw new SAXParseException("invalid tag end " +
                                "char: " + c, currentLocator());
                    }
                    closeTag(tagName);
                    break;
                default:
                    if (i < 0) {
                        debugLog("parse read tag(failure): i=" + i + " c=" + tagChar, 0);

                        throw new SAXParseException("Unexpected end of Tag while reading xml tag",
                                                    currentLocator());
                    }
                    // reset tag name and attribute list.  reference to
                    // them ends at end of case.
                    reader.unread(tagChar);

                    tagName = readTagName(reader);
                    atts = readAttributes(reader);

                    // assume false until we hit a / followed by a > 
                    boolean emptyTag = false;
                    // readAttributes returns only when the next char is '/' or '>'. So "/>" marks
                    // an empty tag and ">" a normal one.
                    switch (c = (char) reader.read()) {
                        case '/':
                            if ((c = (char) reader.read()) != '>') {
                                throw new SAXParseException("nothing allowed between " + "\"/\" and \">\" in " + "empty tag", currentLocator());
                            }
                            emptyTag = true;
                            break;
                        case '>':
                            // normal tag end.  nothing to do.
                            break;
                        default:
                            throw new SAXParseException("illegal char at end of " + "tag: " + c, currentLocator());
                    }
                    String startTagName = tagName;
                    Attributes startTagatts = atts;
                    // startDocument fires when the root start tag is read, once per parse, because
                    // the loop stops when the stack empties again.
                    if (elementStack.size() == 0) {
                        contentHandler.startDocument();
                    }
                    elementStack.push(startTagName);  // local for clarity
                    // Only the local name is passed. Namespace URI and qualified name are always
                    // empty, whatever features are set.
                    contentHandler.startElement("", startTagName, "",
                                                startTagatts);
                    // if we had an empty tag, it also means we're down the
                    // element stack one.
                    if (emptyTag) {
                        // "<a/>" reports startElement then endElement at once. For the root
                        // element, this also ends the document.
                        closeTag(tagName);
                    }
            }
            // After the root closes, nothing more is read, so trailing data is ignored.
            if (parsing) {
                readCharacters(reader);
            }
        }
    }

    /**
     * A tag name is every char up to whitespace, '/' or '>'. It must not start with whitespace or
     * a digit. The terminator is left unread; for "item id=" the result is "item" with the space
     * pushed back.
     */
    private String readTagName(PushbackReader r) throws IOException,
                                                        SAXParseException {
        StringBuffer tagName = new StringBuffer();

        int i = -1;
        char c = 0;
        // read in the tag name.

        i = r.read();
        c = (char) i;
        if (i < 0) {
            throw new SAXParseException("Unexpected end of data.", currentLocator());
        }
        if (Character.isWhitespace(c)) {
            throw new SAXParseException("whitespace not allowed between '<' and tag name", currentLocator());
        }
        if (Character.isDigit(c)) {
            throw new SAXParseException("tag name cannot start with a number", currentLocator());
        }

        while (!Character.isWhitespace(c) && c != '/' && c != '>') {
            // top of loop invariant: c is initialized.
            tagName.append(c);
            i = r.read();
            c = (char) i;
            if (i < 0) {
                throw new SAXParseException("Unexpected end of data.",
                                            currentLocator());
            }
        }
        // c is the whitespace, slash or '>' after the name; put it back.
        r.unread(c);
        return tagName.toString();
    }

    /*
    * Reads in the attributes for the current tag if any.
    */
    private Attributes readAttributes(PushbackReader r) throws IOException, SAXParseException {

        // Accepts name="value" pairs separated by whitespace. All are typed CDATA, with only the
        // local name set. A repeated name is added again, not replaced.
        AttributesImpl atts = new AttributesImpl();

        while (true) {
            // add all attributes to the list.  throws exception if it cannot
            // read the attributes.
            // skip whitespace, read in att name, skip whitespace, "=",
            // skip whitespace, "\"", att val, "\"".

            // skip this whitespace now *before* we read the next char below,
            // because we can't unread more than one char.
            skipWhitespace(r);

            // if we're at the end of the tag, we're done.
            int i = r.read();
            char c = (char) i;

            if (i < 0) {
                throw new SAXParseException("Unexpected end of data.",
                                            currentLocator());
            }
            // The peeked char is pushed back so the caller's switch reads the same '/' or '>'.
            r.unread(c);
            if (c == '/' || c == '>') {
                return atts;
            }

            String attName = readAttributeName(r);

            skipWhitespace(r);

            String attValue = readAttributeValue(r);

            atts.addAttribute("", attName, "", "CDATA", attValue);
        }
    }

    /**
     * A name ends at whitespace or '='. If '=' comes first, the name is empty.
     */
    private String readAttributeName(PushbackReader r) throws IOException,
                                                              SAXParseException {
        StringBuffer attNameBuffer = new StringBuffer();

        // read in the attribute name.
        int i = r.read();
        char c = (char) i;
        if (i < 0) {
            throw new SAXParseException("Unexpected end of data.",
                                        currentLocator());
        }
        while (!Character.isWhitespace(c) && c != '=') {
            attNameBuffer.append(c);

            i = r.read();
            c = (char) i;
            if (i < 0) {
                throw new SAXParseException("Unexpected end of data.",
                                            currentLocator());
            }
        }
        // c is the char past the att name; put it back.
        r.unread(c);
        return attNameBuffer.toString();
    }

    /**
     * Expects '=', optional whitespace, then a double quote. Single quotes are rejected, and a
     * value cannot contain '"'. At end of stream, (char) -1 fails the '=' test and is reported as
     * bad syntax.
     */
    private String readAttributeValue(PushbackReader r) throws IOException,
                                                               SAXParseException {
        // read in the equals sign and the opening quote.
        char c = (char) r.read();
        if (c != '=') {
            throw new SAXParseException("invalid attribute value " +
                                        "syntax: \"" + c + "\"",
                                        currentLocator());
        }

        skipWhitespace(r);

        c = (char) r.read();
        if (c != '"') {
            throw new SAXParseException("attribute values must start with " + "\", not: " + c, currentLocator());
        }

        StringBuffer attValBuffer = new StringBuffer();

        // The value is raw text with no entity decoding. 'a="x y"' yields "x y" and 'a=""' yields
        // "".
        int i = r.read();
        if (i < 0) {
            throw new SAXParseException("Unexpected end of data.",
                                        currentLocator());
        }
        c = (char) i;
        // read up to the closing quote, which is consumed.
        while (c != '"') {
            attValBuffer.append(c);

            i = r.read();
            c = (char) i;
            if (i < 0) {
                throw new SAXParseException("Unexpected end of data.",
                                            currentLocator());
            }
        }
        return attValBuffer.toString();
    }

    /**
     * Reads the character data up to the next '<' and passes it to the
     * content handler.
     * 
     * @param r PushbackReader
     */
    private void readCharacters(PushbackReader r) throws IOException,
                                                         SAXException {
        // Text is passed raw, with no entity decoding. Whitespace between tags is reported too,
        // and adjacent tags produce a zero-length characters call.
        StringBuffer characters = new StringBuffer();

        int i = r.read();
        char c = (char) i;
        while (c != '<' && i >= 0) {
            // loop invariant: c is the current valid character.
            characters.append(c);

            i = r.read();
            c = (char) i;
        }
        // check for end of stream.  this means the document ended before
        // the next tag.
        if (i < 0) {
            throw new SAXParseException("Unexpected end of data.",
                                        currentLocator());
        }
        // back up one so the '<' is read again as the next tag start.
        r.unread(c);
        char[] ch = new char[characters.length()];
        characters.getChars(0, characters.length(), ch, 0);
        contentHandler.characters(ch, 0, ch.length);
    }

    /**
     * Unlike a plain skip, reaching end of stream here is an error. The first non-whitespace char
     * is left unread.
     */
    private void skipWhitespace(PushbackReader r) throws IOException,
                                                         SAXParseException {
        int i = r.read();
        char c = (char) i;
        if (i < 0) {
            throw new SAXParseException("Unexpected end of data.",
                                        currentLocator());
        }
        // fast forward to char that isn't whitespace. till end of stream.
        while (Character.isWhitespace(c)) {
            i = r.read();
            c = (char) i;
            if (i < 0) {
                throw new SAXParseException("Unexpected end of data.",
                                            currentLocator());
            }
        }
        // already read one char too far.
        r.unread(c);
    }

    /**
     * closeTag
     * 
     * @param tag String
     */
    private void closeTag(String tag) throws SAXException {
        if (elementStack.isEmpty()) {
            throw new SAXParseException("unexpected closing tag: \"" + tag + "\"",
                                        currentLocator());
        }
        String currentTagName = (String) elementStack.pop();
        // check the tag name.
        if (!currentTagName.equalsIgnoreCase(tag)) {
            throw new SAXParseException("tag mismatch: \"" +
                                        currentTagName +
                                        "\" with \"" + tag + "\"",
                                        currentLocator());
        }

        contentHandler.endElement("", tag, "");
        // Closing the root ends the document and stops the parse loop.
        if (elementStack.size() == 0) {
            contentHandler.endDocument();
            parsing = false;
        }
    }

    /**
     * @see org.xml.sax.XMLReader#setContentHandler
     * @param contentHandler org.xml.sax.ContentHandler
     */
    @Override
    public void setContentHandler(ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    /**
     * @see org.xml.sax.XMLReader#getContentHandler
     */
    @Override
    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    /**
     * @see org.xml.sax.XMLReader#setDTDHandler
     * @param handler org.xml.sax.DTDHandler
     */
    @Override
    public void setDTDHandler(DTDHandler handler) {
    }

    /**
     * @see org.xml.sax.XMLReader#getDTDHandler
     */
    @Override
    public DTDHandler getDTDHandler() {
        return null;
    }

    /**
     * @see org.xml.sax.XMLReader#setEntityResolver
     * @param resolver org.xml.sax.EntityResolver
     */
    @Override
    public void setEntityResolver(EntityResolver resolver) {
    }

    /**
     * @see org.xml.sax.XMLReader#getEntityResolver
     */
    @Override
    public EntityResolver getEntityResolver() {
        return null;
    }

    /**
     * @see org.xml.sax.XMLReader#setErrorHandler
     * @param handler org.xml.sax.ErrorHandler
     */
    @Override
    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    /**
     * @see org.xml.sax.XMLReader#getErrorHandler
     */
    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * @see org.xml.sax.XMLReader#setFeature
     */
    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        // Unknown names fail first with SAXNotRecognizedException. Known but unsupported ones,
        // such as namespace-prefixes, fail with SAXNotSupportedException.
        if (!recognizedFeatures.contains(name)) {
            throw new SAXNotRecognizedException("feature " +
                                                name + " not recognized");
        }
        if (!supportedFeatures.contains(name)) {
            throw new SAXNotSupportedException("feature " +
                                               name + " not supported");
        }
        if (value) {
            activeFeatures.add(name);
        } else {
            if (activeFeatures.contains(name)) {
                activeFeatures.remove(name);
            }
        }
    }

    /**
     * @see org.xml.sax.XMLReader#getFeature
     * @param name java.lang.String
     */
    @Override
    public boolean getFeature(String name) {
        // Never throws. Unknown names simply report false.
        return activeFeatures.contains(name);
    }

    /**
     * @see org.xml.sax.XMLReader#getProperty
     * @param name java.lang.String
     */
    @Override
    public Object getProperty(String name) throws SAXNotSupportedException {
        // No properties exist, so every name is refused.
        throw new SAXNotSupportedException(
                "you must have mistaken me for a real parser");
    }

    /**
     * @see org.xml.sax.XMLReader#setProperty
     * @param name java.lang.String
     * @param value java.lang.Object
     */
    @Override
    public void setProperty(String name, Object value)
            throws SAXNotSupportedException {
        throw new SAXNotSupportedException(
                "you must have mistaken me for a real parser");
    }

    /**
     * currentLocator
     * 
     * @return Locator
     */
    private Locator currentLocator() {
        // Only valid during parse, when lineReader is set. LineNumberReader counts line
        // terminators read so far, so errors on the first line report 0.
        return new LineLocator(lineReader.getLineNumber());
    }

    /**
     * Logs a trace message; the value argument is not used.
     *
     * @param string
     * @param value
     */
    private static void debugLog(String string, int value) {
        // The value argument is ignored, and every message goes out at level 0.
        Logger.getLogger().log(string, 0);
    }


}
