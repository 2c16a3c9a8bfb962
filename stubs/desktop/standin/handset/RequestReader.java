/*
 * Part of the handset stand-in: reads one request element of the tools' XML command protocol
 * from a stream into a SimpleNode, the way the handset's agent takes it. An element with a size
 * attribute holds that many raw bytes (the jad and jar of an install).
 */
package standin.handset;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import com.sonyericsson.sdkme.common.SimpleNode;

class RequestReader {

    private final PushbackInputStream in;

    RequestReader(InputStream in) {
        this.in = new PushbackInputStream(in, 1);
    }

    /** Reads the next element; null at the end of the stream. */
    SimpleNode read() throws IOException {
        int c = skipSpace();
        if (c == -1) {
            return null;
        }
        if (c != '<') {
            throw new IOException("Request does not start with '<'");
        }
        return element();
    }

    /** Reads an element whose '<' has been read. */
    private SimpleNode element() throws IOException {
        SimpleNode node = new SimpleNode(token("/> \t\r\n"));
        while (true) {
            int c = skipSpace();
            if (c == '/') {
                expect('>');
                return node;
            }
            if (c == '>') {
                break;
            }
            in.unread(c);
            String name = token("= \t\r\n");
            expect('=');
            int quote = skipSpace();
            node.addAttribute(name, until(quote));
        }
        String size = node.getAttribute("size");
        if (size != null) {
            byte[] data = new byte[Integer.parseInt(size)];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n == -1) {
                    throw new EOFException("Request ended inside <" + node.getName() + ">");
                }
                off += n;
            }
            node.addData(data);
        }
        while (true) {
            int c = skipSpace();
            if (c != '<') {
                throw new IOException("Unexpected " + (c == -1 ? "end" : "'" + (char) c + "'") + " in <" + node.getName() + ">");
            }
            c = in.read();
            if (c == '/') {
                until('>');
                return node;
            }
            in.unread(c);
            node.addChild(element());
        }
    }

    private int skipSpace() throws IOException {
        int c;
        do {
            c = in.read();
        } while (c == ' ' || c == '\t' || c == '\r' || c == '\n');
        return c;
    }

    private String token(String stops) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && stops.indexOf(c) < 0) {
            b.write(c);
        }
        if (c != -1) {
            in.unread(c);
        }
        return b.toString("UTF-8");
    }

    private String until(int end) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != end) {
            if (c == -1) {
                throw new EOFException("Request ended early");
            }
            b.write(c);
        }
        return b.toString("UTF-8");
    }

    private void expect(int want) throws IOException {
        int c = skipSpace();
        if (c != want) {
            throw new IOException("Expected '" + (char) want + "'");
        }
    }
}
