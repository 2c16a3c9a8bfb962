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
 * This is a naive implementation of the SAX XMLReader interface.
 */
public class XMLParser implements XMLReader
{
    // local statics
    //
    public static final char tagStartChar      = '<';
    /**
     * Only what the read methods accept is recognized: elements, attributes with double-quoted
     * values, and text. Entity references reach the handler unexpanded, and namespace URIs and
     * qualified names are passed as empty strings.
     */
    public static final char tagEndChar        = '>';
    public static final char closingTagChar    = '/';
    public static final char attrNameValSepChar= '=';
    public static final char attrValDelimChar  = '"';
    public static final String defaultAttrType = "CDATA";

    // feature constants
    //
    static String namespaceFeature             = "http://xml.org/sax/features/namespaces";
    static String namespacePrefixFeature       = "http://xml.org/sax/features/namespace-prefixes";
    
    // feature vars
    //
    HashSet<String> knownFeatures     = new HashSet<String>();
    /**
     * knownFeatures holds the names setFeature recognizes, supportedFeatures the ones it lets
     * change, and features the ones currently on. namespace-prefixes is recognized but cannot be
     * set.
     */
    HashSet<String> supportedFeatures = new HashSet<String>();
    HashSet<String> features          = new HashSet<String>();

    // handlers
    //
    ContentHandler contentHandler = null;
    ErrorHandler   errorHandler   = null;

    // state vars
    //
    Stack<String>  tagStack       = new Stack<String>();
    boolean        reading        = false;

    /**
     * Kept so that createLocator can report input line numbers in parse errors.
     */
    private LineNumberReader linenoReader;

    /**
     * Constructs an XMLParser.
     */
    public XMLParser()
    {
        knownFeatures.add(namespaceFeature);
        knownFeatures.add(namespacePrefixFeature);

        supportedFeatures.add(namespaceFeature);
        features.add(namespaceFeature);
    }

    // XMLReader ======================================================
    //
    /**
     * Parses the document at systemId, which could be a
     * relative URL. This is the easy way to parse:
     * users don't need to worry about creating an InputSource
     * object.
     *
     * @param systemId the relative URL to a suitable xml file.
     */
    @Override
    public void parse(String systemId)
        throws IOException, SAXException
    {
        InputStream in = new URL(systemId).openStream();
        try
        {
            InputSource source = new InputSource(systemId);
            source.setByteStream(in);
            parse(source);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Reads in the XML document specified by <code>source</code> and
     * sends callbacks for opening/closing tags to ContentHandler.
     *
     * @param source the source to read the document from.
     */
    @Override
    public void parse(InputSource source)
        throws IOException, SAXException
    {
        LineNumberReader reader;
        PushbackReader   r;

        // needed for debugging parse errors
        Reader readerToWrap = null;
        readerToWrap = source.getCharacterStream();
        // A character stream takes precedence. A byte stream is always decoded as UTF-8, whatever
        // encoding the InputSource or the document declares.
        if ((readerToWrap == null) && (source.getByteStream() != null))
        {
            // use UTF-8 per XML spec
            source.setEncoding("UTF-8");
            readerToWrap = new InputStreamReader(source.getByteStream(), "UTF-8");
        }
        if (readerToWrap == null)
        {
            throw new SAXException("Unable to create reader to parse XML.");
        }
        reader = new LineNumberReader(readerToWrap);
        linenoReader = reader;
        // The pushback buffer holds one character. Every method pushes back at most one character
        // before the next read, and that rule must hold when editing the readers below.
        r = new PushbackReader(reader);
        
        int i = 0;
        char c;
        reading =false;
        tagStack.clear();
        
        i = r.read();
        log("parsing read: i=" + i, 0);
        reading = true;
        
        // skip everything before the first tag start
        c = (char)i;
        // Anything before the first '<' is discarded. Input that is empty or has no '<' throws.
        while ( i >= 0 && c != tagStartChar )
        {
            i = r.read();
            c = (char)i;
        } ;

        if (i < 0)
        {
            throw new SAXParseException("Unexpected end of Tag while parsing xml", createLocator());
        }
            
        // push back last char to start reading data
        //
        log("parse unread: i=" + i + " c=" + c, 0);
        r.unread(c);
            
        // read until the root element is closed or a failure happens
        //
        while (reading)
        {
            readTag(r);
            // readChars throws at end of data, so the input must close the root element before it
            // ends.
            if (reading == true) readChars(r);
        }
    }

    private void readTag(PushbackReader r)
      throws SAXException, IOException
    {
        // read the tag
        int i = r.read();
        char c = (char)i;
        
        log("parse read tag1: i=" + i + " c=" + c, 0);
        if (c != tagStartChar)
        {
            throw new SAXParseException("invalid tag start: " + c,createLocator());
        }
  
        i = r.read();
        c = (char)i;
        log("parse read tag2: i=" + i + " c=" + c, 0);

        if (c == closingTagChar)
        {
            log("parse read tag(closing tag): i=" + i + " c=" + c, 0);
            // The '/' is pushed back because readClosingTag reads and checks it itself.
            r.unread(c);
            readClosingTag(r);
        }
        else
        {
            if (i < 0)
            {
                log("parse read tag(failure): i=" + i + " c=" + c, 0);
                throw new SAXParseException("Unexpected end of Tag while reading xml tag", createLocator());
            }
          
            // not a closing tag; push back and read opening tag
            r.unread(c);
            readOpeningTag(r);           
        }
    }

    private void readOpeningTag(PushbackReader r)
        throws SAXException, IOException
    {
        // read tag name
        String tagName = readTagName(r);

        // now we read in zero or more attributes
        // but first, ignore whitespace.
        Attributes attributes = readForAttributes(r);

        // check for empty tag closure
        char c;
        boolean emptyTag = false;
        
        // readForAttributes stops only at '/' or '>', so one of those comes next. "<a/>" gives
        // startElement followed at once by endElement.
        c = (char)r.read();
        if (c == closingTagChar)
        {
            c = (char)r.read();
            if (c != tagEndChar)
            {
                throw new SAXParseException("nothing allowed between \"" + closingTagChar + "\" and \"" +tagEndChar + "\" in empty tag",createLocator());
            }
            emptyTag = true;
        }
        else if (c != tagEndChar)
        {
            throw new SAXParseException("illegal char at end of tag: " + c,createLocator());
        }
            
        // Finally, send the event and we're done.
        startTagEvent(tagName,attributes);
        if (emptyTag)
        {
            endTagEvent(tagName);
        }
    }

    private void readClosingTag(PushbackReader r)
        throws SAXException, IOException
    {
        // read closing tag char
        char c = (char)r.read();
        if (c != closingTagChar)
        {
            throw new SAXParseException("invalid closing tag char: " + c,createLocator());                                       
        }

        // Whitespace is allowed before '>' but not between "</" and the name, which readTagName
        // rejects.
        String tagName = readTagName(r);
        
        // read close tag
        // ignore whitespace
        //
        ignoreWhitespace(r);
            
        // read end of closing tag
        //
        c = (char)r.read();
        if (c != tagEndChar)
        {
            throw new SAXParseException("invalid tag end char: " + c,createLocator());                                       
        }
        
        // else successfully parsed end tag
        //
        endTagEvent(tagName);
    }

    private String readTagName(PushbackReader r)
        throws SAXException, IOException
    {
        StringBuffer sb = new StringBuffer();

        // read first char
        //
        int i = r.read();
        char c = (char)i;
        if (i < 0)
        {
            throw new SAXParseException("Unexpected end of data.",createLocator());                                       
        }
        if (Character.isWhitespace(c))
        {
            throw new SAXParseException("whitespace not allowed between '" + tagStartChar + "' and tag name",createLocator());                                       
        }
        // Only a leading digit is refused. The name runs up to whitespace, '/' or '>', so "<a>"
        // gives "a".
        if (Character.isDigit(c))
        {
            throw new SAXParseException("tag name cannot start with a number",createLocator());                                       
        }

        // read rest of tag name up to whitespace, '/' or '>'
        //
        while (!Character.isWhitespace(c) && c != closingTagChar && c != tagEndChar)
        {
            sb.append(c);
            i = r.read();
            c = (char)i;
            if (i < 0)
            {
                throw new SAXParseException("Unexpected end of data.",createLocator());                                       
            }
        }
            
            
        // push back first ender char to start reading attributes
        //
        r.unread(c);
        return (sb.toString());                           
    }

    private Attributes readForAttributes(PushbackReader r)
        throws SAXException, IOException
    {
        AttributesImpl attributes = new AttributesImpl();
        
        // Attributes are read until '/' or '>'. Duplicate names are not checked; each one is
        // appended.
        while (true)
        {
            ignoreWhitespace(r);
                
            // check for more attributes
            //
            int i = r.read();
            char c = (char)i;
            if (i < 0)
            {
                throw new SAXParseException("Unexpected end of data.",createLocator());                                       
            }
            r.unread(c);
            if (c == closingTagChar || c == tagEndChar)
            {
                break;
            }
            
            // read attribute name
            //
            String name = readAttributeName(r);
            
            // ignore whitespace
            //
            ignoreWhitespace(r);

            // read the attribute value
            //
            String value = readAttributeValue(r);

            // successfully parsed attribute
            //
            attributes.addAttribute("",name,"",defaultAttrType,value);
        }
        return attributes;
    }

    private String readAttributeName(PushbackReader r)
        throws SAXException, IOException
    {
        StringBuffer name = new StringBuffer();

        // read first char
        //
        int i = r.read();
        char c = (char)i;
        if (i < 0)
        {
            throw new SAXParseException("Unexpected end of data.",createLocator());                                       
        }

        // read rest of name up to whitespace or name/val delimiter
        //
        while (!Character.isWhitespace(c) && c!=attrNameValSepChar)
        {
            name.append(c);
            i = r.read();
            c = (char)i;
            if (i < 0)
            {
                throw new SAXParseException("Unexpected end of data.",createLocator());                                       
            }
        }
        // push back name val delimiter
        //
        r.unread(c);
        return (name.toString());                   
    }

    private String readAttributeValue(PushbackReader r)
        throws SAXException, IOException
    {
        // End of data casts to a character that is not '=', so it is reported as a syntax error.
        char c = (char)r.read();
        if (c != attrNameValSepChar)
        {
            throw new SAXParseException("invalid attribute value syntax: \"" + c + "\"",createLocator());
        }

        // ignore whitespace
        //
        ignoreWhitespace(r);

        // read attribute value delimiter
        //
        c = (char)r.read();
        if (c != attrValDelimChar)
        {
            throw new SAXParseException("attribute values must start with \"" + attrValDelimChar + "\", not: " + c,createLocator());
        }

        // read rest of value up to attrValDelimChar
        //
        StringBuffer value = new StringBuffer();
        
        int i = r.read();
        if (i < 0)
        {
            throw new SAXParseException("Unexpected end of data.",createLocator());                                       
        }
        c = (char)i;

        // The value is taken raw up to the next '"'. It cannot contain '"', and newlines or entity
        // references are kept as written.
        while (c != attrValDelimChar)
        {
            value.append(c);
            i = r.read();
            c = (char)i;
            if (i < 0)
            {
                throw new SAXParseException("Unexpected end of data.",createLocator());                           
            }
        }

        // successfully parsed attribute value
        //
        return (value.toString());
    }

    private void readChars(PushbackReader r)
      throws SAXException, IOException
    {
        StringBuffer sb = new StringBuffer();
        int i = r.read();
        char c = (char)i;
        
        // All text up to the next '<' goes out in a single characters call. It can be empty, e.g.
        // between "</a><b>", and whitespace-only text is delivered too.
        while ( c!= tagStartChar && i >= 0)
        {
            sb.append(c);
            i = r.read();
            c = (char)i;
        }

        if (i < 0)
        {
            throw new SAXParseException("Unexpected end of data.",createLocator());                           
        }

        r.unread(c);

        char[] ret = new char[sb.length()];
        sb.getChars(0, sb.length(), ret, 0);
        
        charactersEvent(ret);
    }

    /**
     * End of data here always throws, even after whitespace, so callers never see end of data from
     * this method.
     */
    private void ignoreWhitespace(PushbackReader r)
        throws IOException, SAXException
    {
        int i = r.read();
        char c = (char)i;
        if (i < 0)
        {
            throw new SAXParseException("Unexpected end of data.",createLocator());                           
        }
        while (Character.isWhitespace(c))
        {
            i = r.read();
            c = (char)i;
            if (i < 0)
            {
                throw new SAXParseException("Unexpected end of data.",createLocator());                           
            }
        }
        r.unread(c);
    }

    // XMLReader callbacks ==================================================
    //

    private void startTagEvent(String tagName, Attributes attrs)
        throws SAXException
    {
        // if starting root, send startDocumentEvent() event
        //
        if (tagStack.size() == 0)
        {
            startDocumentEvent();
        }

        tagStack.push(tagName);
        // A content handler must be set before parsing; handler calls here do not check for null.
        contentHandler.startElement("",tagName,"",attrs);
    }

    private void endTagEvent(String tagName)
        throws SAXException
    {
        // Names are compared ignoring case, so "<A></a>" matches. endElement reports the closing
        // tag's spelling.
        if (tagStack.isEmpty())
        {
            throw new SAXParseException("tag mismatch: no open tag for \"" + tagName + "\"",createLocator());
        }
        String lastOpen = tagStack.pop();
        if (!lastOpen.equalsIgnoreCase(tagName))
        {
            throw new SAXParseException("tag mismatch: \"" + lastOpen + "\" with \"" + tagName + "\"",createLocator());               
        }

        contentHandler.endElement("",tagName,"");
            
        // See if we need to finish up
        if (tagStack.size() == 0)
        {
            endDocumentEvent();
        }
    }

    private void startDocumentEvent()
        throws SAXException
    {
        contentHandler.startDocument();
    }

    private void endDocumentEvent()
        throws SAXException
    {
        contentHandler.endDocument();
        // Clearing reading ends the loop in parse.
        reading=false;
    }
        
    private void charactersEvent(char[] chars)
      throws SAXException
    {
        contentHandler.characters(chars, 0, chars.length);
    }
    
    // Handlers ================================================================
    //            

    @Override
    public void setContentHandler(ContentHandler ch)
    {
        contentHandler = ch;
    }

    /**
     * This method returns the currently registered
     * {@link ContentHandler} for this parser.
     *
     * @return the {@link ContentHandler} that is currently
     * registered for this parser.
     */
    @Override
    public ContentHandler getContentHandler()
    {
        return(contentHandler);
    }
    
    /**
     * Stored only for getErrorHandler. Errors are thrown as SAXParseException and never reported
     * through this handler.
     */
    @Override
    public void setErrorHandler(ErrorHandler eh)
    {
        errorHandler = eh;
    }

    /**
     * This method returns the currently registered
     * {@link ErrorHandler} for this parser.
     *
     * @return the {@link ErrorHandler} that is currently
     * registered for this parser.
     */
    @Override
    public ErrorHandler getErrorHandler()
    {
        return(errorHandler);
    }

    // Unsupported ==============================================================
    //
    
    @Override
    public void setDTDHandler(DTDHandler dh){}

    /**
     * @return null
     */
    @Override
    public DTDHandler getDTDHandler()
    {
        return null;
    }

    @Override
    public void setEntityResolver(EntityResolver er){}

    /**
     * @return null
     */
    @Override
    public EntityResolver getEntityResolver()
    {
        return null;
    }
    
    /**
     * Sets the state of a feature. The feature name has
     * to be a fully-qualified URL.
     *
     * @param name the URL of the feature
     * @param value the new state of the feature
     *
     * @exception SAXNotRecognizedException if the feature in question is not
     * known to SAX.
     * @exception SAXNotSupportedException if the feature in question is known,
     * but not available to this parser.
     */
    @Override
    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        if (!knownFeatures.contains(name))
        {
            throw new SAXNotRecognizedException("feature " + name + " not recognized");
        }

        if (!supportedFeatures.contains(name))
        {
            throw new SAXNotSupportedException("feature " + name + " not supported");
        }

        if (value)
        {
            features.add(name);
        }
        else
        {
            if (features.contains(name))
            {
                features.remove(name);
            }
        }
    }

    /**
     * Returns the state of a feature. The feature name has
     * to be a fully-qualified URL.
     *
     * @param name the URL of the feature
     * @return the current state of the feature
     */
    @Override
    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Unrecognized names return false here rather than throwing.
        return(features.contains(name));
    }
    
  
    /**
     * We don't support property settings.
     */
    @Override
    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        throw(new SAXNotSupportedException("you must have mistaken me for a real parser"));
    }

    /**
     * We don't support property settings.
     */
    @Override
    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        throw(new SAXNotSupportedException("you must have mistaken me for a real parser"));
    }

    private Locator createLocator()
    {
        // getLineNumber counts the line terminators read so far, starting at 0.
        return new LocatorImpl(linenoReader.getLineNumber());
    }

	private void log(String message, int logLevel)
	{
		Logger.getLogger().log(message,logLevel);
	}
}
