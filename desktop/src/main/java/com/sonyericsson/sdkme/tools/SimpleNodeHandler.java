/*
 * Builds a SimpleNode tree from SAX events: each element becomes a node named by its local name
 * that carries the element's attributes, and it is added as a child of the node on top of a stack.
 * Text content is ignored.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.SimpleNode;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler to build a SimpleNode tree from XML received from a device.
 */
public class SimpleNodeHandler extends DefaultHandler
{
    /**
     * Stays null until the outermost element's end tag is seen, so a parse that fails partway
     * leaves getNode returning null.
     */
    SimpleNode masterNode = null;
    Stack<SimpleNode> currentNodeStack = new Stack<SimpleNode>();

    public SimpleNode getNode()
    {
        return masterNode;
    }

    public void startElement(String uri, String localName, String qname,
            Attributes attributes)
    {
        SimpleNode currentNode;

        SimpleNode child = new SimpleNode(localName);

        for(int i = 0; i < attributes.getLength(); i++)
        {
            child.addAttribute(attributes.getLocalName(i), attributes
                    .getValue(i));
        }

        if(!currentNodeStack.isEmpty())
        {
            currentNode = currentNodeStack.peek();
            currentNode.addChild(child);
        }
        currentNodeStack.push(child);
    }

    public void endElement(String uri, String localName, String qname)
    {
        SimpleNode n;
        n = currentNodeStack.pop();
        // An empty stack after the pop means the node just closed is the outermost element, which
        // becomes the result.
        if(currentNodeStack.isEmpty())
        {
            masterNode = n;
        }
    }

    public void startDocument()
    {
    }

    public void endDocument()
    {
    }

    public void characters(char[] chars, int start, int length)
    {
        // Only reads the top of the stack; character data is never added to any node.
        SimpleNode currentNode = currentNodeStack.peek();
    }
}
