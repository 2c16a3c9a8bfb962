/*
 * Builds an in-memory element tree and serializes it to XML bytes. Each node holds a name,
 * attributes kept in insertion order, child nodes, and raw byte content that can be appended in
 * chunks. toXML writes the opening tag, then each child recursively, then the content, then the
 * closing tag. toString uses the same walk in a mode that replaces the content of nodes named jar
 * with a short placeholder.
 */
package com.sonyericsson.sdkme.common;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SimpleNode
{
    String name = null;
    /**
     * The table gives lookup by name, while attributeNames keeps the insertion order used for
     * output, since a Hashtable keeps no order.
     */
    Hashtable<String,String> attributes = new Hashtable<String,String>();
    Vector<String> attributeNames = new Vector<String>();
    Vector<SimpleNode> childNodes = new Vector<SimpleNode>();
    byte[] data = null;

    public SimpleNode(String name)
    {
        this.name = name;
    }

    public void addChild(SimpleNode child)
    {
        childNodes.add(child);
    }

    public Iterator<SimpleNode> getChildren()
    {
        return childNodes.iterator();
    }

    public void addAttribute(String name, String value)
    {
        // Adding a name twice lists it twice while the table keeps only the last value, so adding
        // a=1 and then a=2 makes toXML write a="2" a="2".
        attributeNames.add(name);
        attributes.put(name, value);
    }

    public Iterator<String> getAttributes()
    {
        return attributeNames.iterator();
    }

    public String getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Vector<String> getAttributeNames()
    {
        // Returns the vector itself, so a caller's changes to it affect later output.
        return attributeNames;
    }

    public void setName(String n)
    {
        name = n;
    }

    public String getName()
    {
        return name;
    }

    public void addData(byte[] chunk)
    {
        // The first chunk is kept by reference, so later changes to that array show through. Each
        // later chunk is copied with the existing bytes into a new array of the combined length;
        // for example, 3 bytes and then 2 bytes give a 5-byte array.
        if (data == null)
        {
            data = chunk;
        }
        else
        {
            byte[] newdata = new byte[data.length + chunk.length];
            System.arraycopy(data, 0, newdata, 0, data.length);
            System.arraycopy(chunk, 0, newdata, data.length, chunk.length);
            data = newdata;
        }
    }

    public byte[] getData()
    {
        return data;
    }

    // Default toXML() calls the real toXML(arg) with
    // printOutput == false.
    //
    public byte[] toXML()
    {
        return toXML(false);
    }

    public byte[] toXML(boolean printOutput)
    {
        ByteArrayOutputStream bytes =
            new ByteArrayOutputStream();

        StringBuffer opening = new StringBuffer();
        opening.append('<');
        opening.append(name);
        // Names and values are written verbatim between double quotes, in the order they were
        // added.
        if (!attributes.isEmpty())
        {
            Iterator<String> i = getAttributes();
            while (i.hasNext())
            {
                String attr = i.next();
                opening.append(' ');
                opening.append(attr);
                opening.append('=');
                opening.append('"');
                opening.append(getAttribute(attr));
                opening.append('"');
            }
        }

        boolean closed = false;
        // A node with no content bytes and no children becomes a self-closing tag such as <a
        // x="1"/>.
        if ((data == null || data.length <= 0) &&
            childNodes.isEmpty())
        {
            opening.append('/');
            closed = true;
        }
        opening.append('>');
        byte[] openingBytes;
        try {
            // Tag text is encoded as UTF-8, while content bytes are written exactly as stored.
            openingBytes = opening.toString().getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {
            openingBytes = opening.toString().getBytes();
        }
        bytes.write(openingBytes, 0, openingBytes.length);

        // Never need to write out children or data
        // if we just wrote out a single tag.
        if (closed)
        {
            return bytes.toByteArray();
        }

        // Children are written before the node's own content, so in mixed content the content
        // always follows the last child.
        Iterator<SimpleNode> c = childNodes.iterator();
        while (c.hasNext())
        {
            SimpleNode child = c.next();
            // The printOutput flag is passed down, so a jar node at any depth is shortened in
            // debug output.
            byte[] childXML = child.toXML(printOutput);
            bytes.write(childXML, 0, childXML.length);
        }

        // data with "jar" not needed for debug logging.
        //
        if (data != null)
        {
            // Normal output writes the content as is; debug output does the same except for nodes
            // named jar, which get placeholder text instead.
            if (!printOutput) // Normal
            {
                bytes.write(data, 0, data.length);
            }
            else if (!"jar".equals(name)) // Debug
            {
                bytes.write(data, 0, data.length);
            }
            else // Debug
            {
                String text = "jar data ...";
                byte[] tempBytes;
                try {
                    tempBytes = text.getBytes("UTF-8");
                } catch(UnsupportedEncodingException uee) {
                    tempBytes = text.getBytes();
                }
                bytes.write(tempBytes, 0, tempBytes.length);
            }
        }

        StringBuffer closing = new StringBuffer();
        closing.append('<');
        closing.append('/');
        closing.append(name);
        closing.append('>');
        byte[] closingBytes;
        try {
            closingBytes = closing.toString().getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {
            closingBytes = closing.toString().getBytes();
        }
        bytes.write(closingBytes, 0, closingBytes.length);
        return bytes.toByteArray();
    }


    // This version of the toXML() method makes a shorter
    // string to not print the .jar file itself.  MUCH
    // easier on the eyes when trying to read through
    // the logs.
    //
    public String toString()
    {
        return new String(toXML(true));
    }
}
