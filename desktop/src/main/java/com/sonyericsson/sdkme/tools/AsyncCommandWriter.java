/*
 * Sends one serialized XML command to the device over an already connected socket in 256-byte
 * chunks, reporting progress to an optional listener. It then parses the device's XML reply and
 * passes it to the listener's handleResult. The constructor prepares the bytes and streams, and
 * run does the writing and reading. run closes the socket through the owning ProxyConnection on
 * every path it takes. Failures become status nodes with code 60 for I/O errors and 61 for parse
 * errors.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.XMLParser;
import com.sonyericsson.sdkme.common.XmlNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Write a command asynchronously to the device.
 */
final class AsyncCommandWriter implements Runnable {

    private ToolListener listener;
    private int chunkSize;
    private Socket socket;
    private OutputStream output;
    private InputStream input;
    private byte[] data;
    /**
     * Offset of the next byte to send within data; it starts at 0 and reaches data.length when
     * everything has been sent.
     */
    private int written;
    private ProxyConnection owner;

    /**
     * Serializes the command once, up front. If the output stream cannot be obtained, the
     * constructor returns early and leaves output null, and run reports that as status code 60.
     */
    AsyncCommandWriter(final ProxyConnection proxyConnection, final XmlNode command,
                                                                                      final int commandId, final int cmdLength,
                                                                                      final ToolListener someListener, final Socket cmdSocket,
                                                                                      final Logger logger) {

        this.owner = proxyConnection;
        this.written = 0;
        owner.assistant.logger.log("AsyncCommandWriter: Start", -1);
        this.chunkSize = 256;
        this.listener = someListener;
        this.socket = cmdSocket;
        owner.assistant.logger.log("AsyncCommandWriter: get the bytes of the command...",
                                                                                  -1);
        this.data = command.serialize(false);
        owner.assistant.logger.log("AsyncCommandWriter: No. of bytes for the command..." + data.length,
                                                                                  -1);

        try {
            this.output = socket.getOutputStream();
        } catch (IOException e) {
            owner.assistant.logger.log("couldn't open output stream on proxy socket", 3);
            owner.assistant.logger.log(e.toString(), 3);
            return;
        }
        try {
            this.input = socket.getInputStream();
        } catch (IOException e) {
            owner.assistant.logger.log("couldn't open input stream from proxy socket", 3);
            owner.assistant.logger.log(e.toString(), 3);
            return;
        }
    }

    @Override
    public void run() {

        if (output == null) {
            XmlNode failed = new XmlNode("status");
            failed.setAttribute("code", "60");
            owner.closeSocket(socket);
            if (listener != null) {
                listener.handleResult(failed);
            }
            return;
        }

        // Sends full chunks while more than chunkSize bytes remain, then sends the remainder. The
        // chunkSize > 0 test keeps the loop from spinning without progress.
        int bytesLeft = data.length - written;
        while (bytesLeft > 0 && chunkSize > 0) {

            try {
                if (bytesLeft > chunkSize) {
                    // write a chunk
                    output.write(data, written, chunkSize);
                    written += chunkSize;
                } else if (bytesLeft > 0) {
                    // write the last piece
                    output.write(data, written, bytesLeft);
                    written += bytesLeft;
                }
                output.flush();

                // Scaled to 99 so that 100 is kept for a finished exchange. For 600 bytes, the
                // writes of 256, 256 and 88 bytes report 42, 84 and 99.
                double progress = ((double) written) / ((double) data.length);
                if (listener != null) {
                    listener.setProgress((int) (progress * 99));
                }
            } catch (IOException e) {
                owner.assistant.logger.log("couldn't write to proxy socket", 3);
                owner.assistant.logger.log(e.toString(), 3);
                // signal the failure as negative progress
                if (listener != null) {
                    listener.setProgress(-1);
                    listener.isCancelled();
                }
                break;
            }

            bytesLeft = data.length - written;
        }

        // A cancelled command closes the socket without reading a reply or calling handleResult.
        if (listener != null && listener.isCancelled()) {
            owner.closeSocket(socket);
            return;
        }

        if (listener != null) {
            listener.showMessage("Reading response...");
        }

        owner.assistant.logger.log("Collecting response from AsyncCommandWriter. ", 0);

        // read the response
        XmlNode status = null;

        try {
            XMLReader xmlReader = new XMLParser();
            XmlTreeHandler treeHandler = new XmlTreeHandler();
            xmlReader.setContentHandler(treeHandler);
            owner.assistant.logger.log("Parsing the response from device with the XML Reader.",
                                                                                    0);
            // newDecoder reports malformed UTF-8 as an error instead of replacing it, so bad bytes
            // make the parse fail.
            Charset charset = Charset.forName("UTF-8");
            xmlReader.parse(new InputSource(new InputStreamReader(input, charset.newDecoder())));
            // root holds the top element that the tree handler built from the reply.
            status = treeHandler.root;
            owner.assistant.logger.log("Response was parsed OK: " + status.toString(), 1);
        } catch (SAXException e) {
            owner.assistant.logger.log("couldn't parse response from device", 3);
            owner.assistant.logger.log(e.toString(), 3);
            status = new XmlNode("status");
            status.setAttribute("code", "61");
        } catch (IOException e) {
            owner.assistant.logger.log("couldn't read from proxy socket", 3);
            owner.assistant.logger.log(e.toString(), 3);
            status = new XmlNode("status");
            status.setAttribute("code", "60");
        } finally {
            // reset for the next command
            owner.closeSocket(socket);
            // The listener receives a status here even after a read or parse failure, and only
            // after the socket has been closed.
            if (listener != null) {
                listener.handleResult(status);
            }
        }
        // done with command
        if (listener != null) {
            // 100 marks the whole exchange as finished and is sent only after handleResult.
            listener.setProgress(100);
        }
    }
}
