package com.sonyericsson.sdkme.common;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * XmlNode contains the data which represents an XML node, as well as all of its
 * children and content.
 * 
 */
public final class XmlNode {

    /**
     * The name of the XML tag this node represents (for example, "object" or
     * "object-data").
     */
    String tag;

    /** Contains all of the attributes contained on the XML node. **/
    private Hashtable attributes;

    /**
     * Ordered names of const XmlNode attributes.
     */
    private Vector attributeNames;

    /** Contains all of the child XML nodes contained in the XML node. **/
    Vector children;

    /** If this node contains any content (rather than just children). **/
    private byte[] content;

    /**
     * Constructor.
     * @param name The XML node name for example "object" or "object-data".
     */
    public XmlNode(final String name) {
        tag = null;
        attributes = new Hashtable();
        attributeNames = new Vector();
        children = new Vector();
        content = null;
        tag = name;
    }

    /**
     * Add a child node to the list of children for this node.
     * 
     * @param xn
     *            The child node to add to the list of children.
     */
    public final void addChild(final XmlNode xn) {
        children.add(xn);
    }

    /**
     * Get an Iterator containing the list of children for this node.
     * 
     * @return The Iterator containing the list of children for this node.
     */
    public final Iterator childIterator() {
        return children.iterator();
    }

    /**
     * Set the value of the attribute with the given name.
     * 
     * @param name
     *            The name of the attribute to set.
     * @param value
     *            The value to set the attribute to.
     */
    public final void setAttribute(final String name, final String value) {
        // The name is recorded only on the first call, so setting the same attribute again keeps
        // its original position and takes the last value.
        if (!attributeNames.contains(name)) {
            attributeNames.add(name);
        }
        attributes.put(name, value);
    }

    /**
     * Get the value of the given attribute.
     * 
     * @param name
     *            The name of the attribute to return.
     * @return The value associated with the given attribute name.
     */
    public final String getAttribute(final String name) {
        // Null for an attribute that was never set.
        return (String) attributes.get(name);
    }

    /**
     * Set the XML tag represented by this node.
     * 
     * @param tagName
     *            The XML tag represented by this node (such as "object" or
     *            "object-data").
     */
    public final void setTag(final String tagName) {
        tag = tagName;
    }

    /**
     * Get the XML tag represented by this node.
     * 
     * @return The XML tag represented by this node (such as "object" or
     *         "object-data").
     */
    public final String getTag() {
        return tag;
    }

    /**
     * Append the given content onto the current content for this node.
     * 
     * @param data
     *            The content to append to the existing content for this node.
     */
    public final void appendContent(final byte[] data) {
        // The first array is stored as is, without a copy. Each later call builds a new array
        // holding the old content followed by data.
        if (content == null) {
            content = data;
        } else {
            byte[] updatedContent = new byte[content.length + data.length];
            System.arraycopy(content, 0, updatedContent, 0, content.length);
            System
                    .arraycopy(data, 0, updatedContent, content.length,
                            data.length);
            content = updatedContent;
        }
    }

    /**
     * Get the current content associated with this node as a 8-bit byte array.
     * 
     * @param shortVersion
     *            if true, do not include the entire contents of the JAR file
     * @return The current content associated with this node.
     */
    public final byte[] serialize(final boolean shortVersion) {
        // Output is the start tag, then all children, then content, then the end tag, so text
        // mixed with children does not keep its original order. Tag, attribute values and content
        // are written unescaped, so they must already be valid XML.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        boolean singleNode = false;
        StringBuffer sb = null;
        Iterator it = null;
        byte[] serialization = null;

        // Write the start tag for the node.
        sb = new StringBuffer();
        sb.append('<');
        sb.append(tag);

        // Write the attributes associated with the node (if any).
        if (!attributes.isEmpty()) {
            // Iterates attributeNames so attributes appear in the order they were set.
            it = attributeNames.iterator();
            while (it.hasNext()) {
                String name = (String) it.next();
                sb.append(' ');
                sb.append(name);
                sb.append('=');
                sb.append('"');
                sb.append(getAttribute(name));
                sb.append('"');
            }
        }
        // Complete the start tag for this node.
        if (((content == null) || (content.length <= 0))
                && (children.isEmpty())) {
            // Self-closing only when there are no children and no content; a zero-length content
            // array counts as no content.
            sb.append('/');
            singleNode = true;
        }
        sb.append('>');

        // Add the start node to the output stream.
        try {
            // UTF-8 is a charset every Java platform must support, so the default-charset fallback
            // does not run in practice.
            serialization = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            serialization = sb.toString().getBytes();
        }
        os.write(serialization, 0, serialization.length);

        // Stop here if this is just a single node.
        if (singleNode) {
            return os.toByteArray();
        }

        // Write all children nodes (if there are any) to the output stream.
        it = children.iterator();
        while (it.hasNext()) {
            XmlNode xn = (XmlNode) it.next();
            serialization = xn.serialize(shortVersion);
            os.write(serialization, 0, serialization.length);
        }

        // Write the node contents to the output stream if there are any.
        if (content != null) {
            // In the short form, only a node whose tag is exactly "jar" (case matters) has its
            // content replaced by a placeholder.
            if (!shortVersion) {
                os.write(content, 0, content.length);
            } else {
                // report short version
                // only save jar url, not contents

                if (!"jar".equals(tag)) {
                    os.write(content, 0, content.length);
                } else {
                    String tmp = "jar data ...";
                    try {
                        serialization = tmp.getBytes("UTF-8");
                    } catch
                    (UnsupportedEncodingException e) {
                        serialization = tmp.getBytes();
                    }
                    os.write(serialization, 0, serialization.length);
                }
            }
        }

        // Create the end tag for the node.
        sb = new StringBuffer();
        sb.append('<');
        sb.append('/');
        sb.append(tag);
        sb.append('>');

        // Add the end tag to the output stream.
        try {
            serialization = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            serialization = sb.toString().getBytes();
        }
        os.write(serialization, 0, serialization.length);

        return os.toByteArray();
    }

    /**
     * Provide a string version of this node and all of its children.
     * 
     * @return String value that represents this node and all of its children.
     */
    @Override
    public final String toString() {
        // Uses the short form, so jar contents show as the placeholder. The bytes are decoded with
        // the platform default charset.
        return new String(serialize(true));
    }
}
