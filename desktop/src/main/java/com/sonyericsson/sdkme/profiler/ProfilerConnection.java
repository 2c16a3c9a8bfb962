package com.sonyericsson.sdkme.profiler;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to communicate with profiler on device.
 * 
 */
public final class ProfilerConnection {
    /*
     * Connection
     */
    private Socket connection;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;

    /*
     * Profiling data
     */
    private int nodeCount = 0;
    /**
     * The root node takes id 0 and key 0, so nodeCount starts real nodes at id 1. The root itself
     * is never written to the report.
     */
    private TreeNode rootNode = new TreeNode(nodeCount++, null, 0);
    private TreeNode currentNode = rootNode;
    /**
     * Starts at the root so that the first RETURNED or EXIT event has a node whose name can be
     * compared.
     */
    private TreeNode lastExitedNode = rootNode;
    private Map<Integer, String> methodNames = new HashMap<Integer, String>();
    private EventRecord lastEvent;
    /**
     * Stays null until the first enterNode. exitNode treats null as "above the root" and falls
     * back to rootNode.
     */
    private TreeNode parentNode;

    private Logger logger;

    /**
     * Socket read timeout in ms, 20 seconds unless configured otherwise.
     */
    private int timeout;

    public ProfilerConnection() {
        super();
        try {
            // A non-numeric configured value falls back to the same 20 second default.
            timeout = Integer.parseInt(
                    Util.getConfigSetting("profiler.timeout", "20000"));
        } catch (NumberFormatException e) {
            timeout = 20000;
        }
    }

    /**
     * Establish the connection and negotiate the protocol version.
     * This must be called before using any other calls in this class.
     * 
     * @return Method name map used to map the invoke and entry nodes.
     * @throws IOException if there is any error while connecting or the
     *         protocol negotation fails.
     */
    public Map<Integer,String> connect() throws IOException {
        /*
         * Open connection
         */
        logMessage("Open connection: listening on socket."
                + " host=localhost"
                + " port=6086", 3);
        connection = new Socket("localhost", 6086);
        // Every blocking read on this socket throws SocketTimeoutException after this many ms of
        // silence. connect() rewraps it; readEvent() lets it through, since it is an IOException.
        connection.setSoTimeout(timeout);
        logMessage("Open connection: listening on socket. socketListener="
                + connection, 3);
        // Both streams are buffered, so nothing written reaches the device until flush() is
        // called.
        inputStream = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
        outputStream = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));

        logMessage("Negotiating profiling protocol version...", 3);
        // The version is written as two big-endian bytes, 0x0101.
        outputStream.writeShort(257);
        outputStream.flush();

        logMessage("Sent: 0x"
                + Integer.toHexString(257)
                + " (" + 257 + ")", 3);

        int recievedProfilingProtocolVersion;
        try {
            // The reply is a signed 16-bit value. Only a timeout gets the friendlier "Profiling
            // mode failed" message; other IOExceptions pass through unchanged.
            recievedProfilingProtocolVersion = inputStream.readShort();
        } catch (SocketTimeoutException e) {
            IOException ioEx = new IOException("Starting MIDlet in Profiling"
                    + " mode failed: " + e.getMessage());
            logException(ioEx, 3);
            throw ioEx;
        }

        logMessage("Recieved: 0x"
                + Integer.toHexString(recievedProfilingProtocolVersion)
                + " (" + recievedProfilingProtocolVersion + ")", 2);
        logMessage("Recieved: "
                + recievedProfilingProtocolVersion, 3);

        // Only replies 257 and 258 are accepted. Any other value aborts connect() before method
        // names are read.
        switch (recievedProfilingProtocolVersion) {
            case 257:
            case 258:
                logMessage("Negotiation of profiling protocol version succeded"
                        + ", protocol version: "
                        + recievedProfilingProtocolVersion, 3);
                break;
            default:
                IOException e = new IOException("Negotiating profiling protocol"
                        + " version number failed."
                        + " Your device protocol version("
                        + recievedProfilingProtocolVersion + ")"
                        + " doesn't support profiling.");
                logException(e, 3);
                throw e;
        }

        /*
         * Read method names
         */
        readMethodNames();
        // Returns the field itself, the same map that methodName() later reads.
        return methodNames;
    }

    /**
     * Reads an event and updates the current tree if any.
     *
     * @throws IOException if reading event fails.
     */
    public void readEvent() throws IOException {
        short rawEventHeader;
        short methodIndex;
        byte[] currentTimeStamp;
        short threadId;
        byte eventId;

        /*
         * Read data, timestamp, id and index.
         */
        rawEventHeader = inputStream.readShort();
        eventId = (byte) ((rawEventHeader & 0xe000) >> 13);
        threadId = (short) (rawEventHeader & 0x1fff);
        methodIndex = inputStream.readShort();
        currentTimeStamp = new byte[4];

        EventRecord newEvent;
        // Count and thread events carry no timestamp
        if (eventId == 0 || eventId == 1) {
            newEvent = new EventRecord(eventId, threadId, methodIndex, 0L);
        } else {
            // readFully waits for all 4 bytes; end of stream ends parsing with an IOException.
            inputStream.readFully(currentTimeStamp, 0, 4);

            // Big-endian unsigned 32-bit value. Bytes 00 00 01 2C give 300, and the final mask
            // keeps FF FF FF FF as 4294967295 rather than -1.
            long timestamp =
                (((currentTimeStamp[0] & 255) << 24)
                | ((currentTimeStamp[1] & 255) << 16)
                | ((currentTimeStamp[2] & 255) <<  8)
                | (currentTimeStamp[3] & 255)) & 0xffffffffL;

            // The end marker is header 0xFFFF (id 7, so a timestamp is read) followed by an
            // all-ones timestamp.
            if ((rawEventHeader & 0xFFFF) == 0xFFFF && timestamp == 0xffffffffL) {
                newEvent = null;
            } else {
                newEvent = new EventRecord(eventId, threadId, methodIndex, timestamp);
            }
        }

        // The end marker updates neither the tree nor lastEvent.
        if (newEvent == null) {
            /*
             * Null record. Indicates EOF.
             */
            logMessage("Recived endmarker2, no more events to parse", 3);
        } else {
            updateMethodTree(newEvent);

        }
    }

    /**
     * Updates the method tree with the current event.
     * @param currentEvent the current event to process
     * @throws IllegalArgumentException if currentEvent is unknown
     */
    private void updateMethodTree(EventRecord currentEvent) {
        // INVOKE/ENTRY and RETURNED/EXIT pairs for the same method are merged. The second event of
        // a pair only adds time to the node, instead of opening or closing another level.
        switch (currentEvent.getType()) {
            case INVOKE:
                if (currentEvent.getIndex() == currentNode.getKey()
                        && EventType.ENTRY.equals(lastEvent.getType())) {
                    /*
                     * Workaround: Sometimes the server sends 2
                     * events when entering the same node 2 times.
                     * Dynamic to dynamic call.
                     */
                    if (currentEvent.getIndex() == currentNode.getKey()
                            && EventType.ENTRY.equals(lastEvent.getType())) {
                        currentNode.addTime(currentEvent.getTimestamp());
                        logMessage("Dynamic to dynamic call. All data already"
                                 + " saved when EvEntry was parsed"
                                 + currentEvent.getIndex(), 1);
                     }
                } else {
                    enterNode(currentEvent);
                }
                break;
            case RETURNED:
                // Matching is by method name without its parameter list, against the last node
                // exited rather than the current one.
                if (methodName(currentEvent.getIndex())
                        .equals(methodName(lastExitedNode.getKey()))
                        && EventType.EXIT.equals(lastEvent.getType())) {
                    /*
                     * Workaround: Sometimes the server sends 2
                     * events when exiting the same node 2 times.
                     * Dynamic to dynamic call.
                     */
                    if (methodName(currentEvent.getIndex())
                            .equals(methodName(lastExitedNode.getKey()))
                            && EventType.EXIT.equals(lastEvent.getType())) {
                        lastExitedNode.addTime(currentEvent.getTimestamp());
                        logMessage("Dynamic to dynamic call. All data already"
                                 + " saved when EvExit was parsed"
                                 + currentEvent.getIndex(), 1);
                    }
                } else {
                    exitNode(currentEvent);
                }
                break;
            case ENTRY:
                if (currentEvent.getIndex() == currentNode.getKey()
                        && EventType.INVOKE.equals(lastEvent.getType())) {
                    /*
                     * Workaround: Sometimes the server sends 2
                     * events when entering the same node 2 times.
                     * Dynamic to dynamic call.
                     */
                    if (currentEvent.getIndex() == currentNode.getKey()
                            && EventType.INVOKE.equals(lastEvent.getType())) {
                        currentNode.addTime(currentEvent.getTimestamp());
                        logMessage("Dynamic to dynamic call. All data already"
                                 + " saved when EvInvoke was parsed"
                                 + currentEvent.getIndex(), 1);
                    }
                } else {
                    enterNode(currentEvent);
                }
                break;
            case EXIT:
                if (methodName(currentEvent.getIndex())
                        .equals(methodName(lastExitedNode.getKey()))
                        && EventType.RETURNED.equals(lastEvent.getType())) {
                    /*
                     * Workaround: Sometimes the server sends 2
                     * events when exiting the same node 2 times.
                     * Dynamic to dynamic call.
                     */
                    if (methodName(currentEvent.getIndex())
                            .equals(methodName(lastExitedNode.getKey()))
                            && EventType.RETURNED.equals(lastEvent.getType())) {
                        lastExitedNode.addTime(currentEvent.getTimestamp());
                        logMessage("Dynamic to dynamic call. All data already"
                                 + " saved when ExitEntry was parsed"
                                 + currentEvent.getIndex(), 1);
                    }
                } else {
                    exitNode(currentEvent);
                }
                break;
            case COUNT:
            case THREAD:
                /* No Action */
                logMessage("unhandled event: " + currentEvent.getType(), 3);
                break;
            default:
                throw new IllegalArgumentException("Unknown event( "
                        + currentEvent
                        + ") found while updating method tree.");
        }
        // Every handled event, COUNT and THREAD included, becomes lastEvent. An event arriving
        // between the two halves of a pair therefore prevents the merge.
        lastEvent = currentEvent;
    }

    /**
     * Write report into the file specified.
     *
     * @param outputFile File to write the report to.
     * @throws IOException if writing fails.
     */
    public void writeReport(File outputFile) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
        try {
            out.write("index\tparent\tdepth\tfunction name\tcount\tonly cycles\tonly msec\tonly %\tplus kids cycles\tplus kids msec\tplus kids %\taverage msec\tmax msec\tinterrupt msec\tinterrupt count/debug\n");

            // Only descendants of the root are written, so every written node has a non-null parent.
            for (TreeNode node : (Collection<TreeNode>) rootNode.getChildren()) {
                writeNode(out, node);
            }

            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Closes various resources that may be opened.
     */
    public void disconnect() {
        // Each close is attempted independently, so one failure does not leave the other resources
        // open.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                logMessage("Error when closing profiler inputStream: "
                        + e.getMessage(), 3);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                logMessage("Error when closing profiler outputStream: "
                        + e.getMessage(), 3);
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                logMessage("Error when closing profiler socketListener: "
                        + e.getMessage(), 3);
            }
        }

        logMessage("Closing connection: Streams closed", 3);
    }

    /**
     * Sends a list with method ids that should not be added to the tree.
     *
     * @param methodIdList The id's to be excluded.
     */
    public void sendExclusions(List<Integer> methodIdList) {
        try {
            /*
             * Send the exclusion ID list
             */
            logMessage("# Sending exclusionList #", 3);
            logMessage("empty", 3);
            // No count is written ahead of the ids. The list built by OkSelectionListener ends
            // with 0, which is the only terminator sent.
            for (Integer methodId : methodIdList) {
                // Ids are truncated to 16 bits; values above 32767 wrap negative.
                outputStream.writeShort(methodId.shortValue());
            }
            // An IOException here is logged and swallowed, so the caller cannot tell the
            // exclusions were not sent.
            outputStream.flush();
        } catch (IOException e) {
            logMessage("Exception while sending exclusion list: error message="
                    + e.getMessage(), 3);
            e.printStackTrace();
        }

    }

    /**
     * Enter a node .
     *
     * @param newEvent The current event.
     */
    private void enterNode(EventRecord newEvent) {
        int index = newEvent.getIndex();
        long timeStamp = newEvent.getTimestamp();

        /*
         * Move current node to parent node
         */
        parentNode = currentNode;

        /*
         * Execute only if the current Node does not
         * already contain a Child with the given Key index
         */
        if (parentNode.getChild(index) == null) {
            // Ids are handed out in creation order, which is the order the report uses for its
            // index column.
            int id = nodeCount++;
            methodName(index);
            currentNode = new TreeNode(id, parentNode, index);

            currentNode.addTime(timeStamp);
        } else {
            currentNode = parentNode.getChild(index);

            /*
             * Since each node represents a unique method call path, and
             * in JME calls are made sequentially, we can assume that
             * a node already in the tree with the same key is the
             * same method and can be grouped. We can not assume
             * that the same thing happens in java language.
             */
            currentNode.incrementCount();
            currentNode.addTime(timeStamp);
        }
    }

    /**
     * Exit a node.
     *
     * @param newEvent The current event.
     */
    private void exitNode(EventRecord newEvent) {
        // The exit timestamp goes to the node being left, before the pointers move up.
        currentNode.addTime(newEvent.getTimestamp());
        lastExitedNode = currentNode;
        // Moves up one level: the parent becomes current and the grandparent becomes parent. Once
        // the parent chain runs out, the next exit resets to the root.
        if (parentNode != null) {
            currentNode = parentNode;
            parentNode = currentNode.getParent();
        } else {
            logMessage("CurrentNode set to <root>" + newEvent.getIndex(), 1);
            currentNode = rootNode;
            parentNode = null;
            logMessage("CurrentNode set to <root>" + newEvent.getIndex(), 1);
        }
    }

    /**
     * Write the current TreeNode and recursively writes the child nodes.
     *
     * @param out The file write to write the Node to.
     * @param node The current node.
     * @throws IOException if writing node fails.
     */
    private void writeNode(BufferedWriter out, TreeNode node) throws IOException {
        StringBuilder line = new StringBuilder();

        /*
         * index
         * parent (calling method)
         * depth
         * function name (method name)
         * count
         * only cycles (counts)
         * only msec
         * only %
         * plus kids cycles (counts)
         * plus kids msec
         * plus kids %
         * average msec
         * max msec
         * interrupt msec
         * interrupt count/debug
         */
        line.append(node.getId());
        line.append(" ");
        // Safe only because the root is skipped, so every written node has a parent.
        line.append(node.getParent().getId());
        line.append(" ");
        line.append(node.getDepth());
        line.append(" ");
        line.append(methodName(node.getKey()));
        line.append(" ");
        line.append(node.getCount());
        line.append(" ");
        // The same node time fills both the "only cycles" and "only msec" columns.
        line.append(node.getTime());
        line.append(" ");
        line.append(node.getTime());
        line.append(" ");
        line.append("0");
        line.append(" ");
        // The same total time fills both "plus kids" columns.
        line.append(node.getTotalTime());
        line.append(" ");
        line.append(node.getTotalTime());
        line.append(" ");
        // Five fixed zero columns, ending with a trailing space before the newline.
        line.append("0 0 0 0 0 ");

        out.write(line.toString() + '\n');

        // Pre-order output: each node is written before its children.
        for (TreeNode childNode : (Collection<TreeNode>) node.getChildren()) {
            writeNode(out, childNode);
        }
    }

    /**
     * Reads method names from socket until an index of 0 is read.
     *
     * @throws IOException if reading method names fails.
     */
    private void readMethodNames() throws IOException {
        logMessage("Reading method mappings", 3);
        // Each record is a 2-byte index, a 2-byte length, then that many UTF-8 bytes. An index of
        // 0 ends the table, so 0 never names a method.
        short index = inputStream.readShort();
        while (index != 0) {
            short numOfBytesInString = inputStream.readShort();
            byte[] bytes = new byte[numOfBytesInString];
            int readData = 0;
            int currReaded = 0;
            // read() may return fewer bytes than asked, so it is repeated until the whole name is
            // in.
            while (readData != numOfBytesInString) {
                currReaded = inputStream.read(bytes, readData, numOfBytesInString - readData);
                if (currReaded < 0) {
                    throw new EOFException("End of stream while reading method name");
                }
                readData += currReaded;
            }
            Charset cs = Charset.forName("UTF-8");
            // Charset.decode replaces malformed UTF-8 sequences instead of throwing.
            CharBuffer cb = cs.decode(ByteBuffer.wrap(bytes));
            String methodName = cb.toString();

            // A repeated index overwrites the earlier name.
            methodNames.put((int) index, methodName);

            index = inputStream.readShort();
        }
        logMessage("Done, " + methodNames.size(), 3);
    }

    /**
     * Gives the method name of a given index.
     *
     * @param index Index of the method.
     * @return Name of the method without its parameter list.
     */
    private String methodName(Integer index) {
        // Returns null for an index absent from the table.
        String name = methodNames.get(index);

        // trim at the first parenthesis, leaving out the parameter list
        if (name != null && name.contains("(")) {
            // For example, "a.B.run(I)V" becomes "a.B.run", so overloads share one name.
            name = name.substring(0, name.indexOf('('));
        }

        return name;
    }

    /**
     * Set the logger to be used.
     *
     * @param logger Logger to used for all log/debug outputing.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Wrapper to print debug messages to the server console.
     *
     * @param message     Message to send to the console.
     * @param debugLevel  Debug level for this message.
     */
    private void logMessage(String message, int debugLevel) {
        // With no logger set, messages are silently dropped. MidletProfiler always sets null, so
        // connection logging is off there.
        if (logger != null) {
            logger.log(message, debugLevel);
        }
    }

    /**
     * Wrapper to print debug messages to the server console.
     *
     * @param exception   Exception to send to the console.
     * @param debugLevel  Debug level for this message.
     */
    private void logException(Throwable exception, int debugLevel) {
        if (logger != null) {
            logger.log(exception, debugLevel);
        }
    }
}
