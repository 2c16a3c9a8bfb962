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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to handle profiling of a MIDlet. Parses events sent by the profiler.
 */
public class EventParser {

    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    private Socket socketListener;
    private int socketTimeout;

    private static final int END_MARKER_1 = 0x0000;

    /**
     * Versions go over the wire as 16-bit shorts: 0x101 is version 1.1 and 0x102 is version 1.2.
     */
    private static final int PROTOCOL_VER_1_1 = 257; // 0x101
    private static final int PROTOCOL_VER_1_2 = 258; // 0x102


    /**
     * Connects as a client to a fixed local port, so the profiled MIDlet side must already be
     * listening.
     */
    private static final int PROFILING_PORT = 6086;
    private static final String HOST = "localhost";
    private static final String ROOT_NAME = "<root>";
    private static final String FILE_HEADER = "index\tparent\tdepth\tfunction name\tcount\tonly cycles\tonly msec\tonly %\tplus kids cycles"
        + "\tplus kids msec\tplus kids %\taverage msec\tmax msec\tinterrupt msec\tinterrupt count/debug";

    private int elementId = 0;

    /**
     * The root takes element id 0, so nodes created later are numbered from 1 in creation order.
     */
    TreeElement root = new TreeElement(elementId++, null, ROOT_NAME, 0);

    Map<Integer, String> methods;

    /**
     * Calls descend from currentNode, and oldNode is the node most recently returned from. Both
     * start at root, and parent stays null until the first call event.
     */
    private TreeElement currentNode = root;
    private TreeElement oldNode = root;
    private TreeElement parent;
    private Event previousEvent;
    private Logger logger;

    /**
     * Creates an instance of this class.
     */
    public EventParser() {
        this.methods = new HashMap<Integer, String>();
        try {
            // Read timeout in milliseconds from the "profiler.timeout" setting. A non-numeric
            // value falls back to the same 20000 ms default.
            socketTimeout = Integer.parseInt(Util.getConfigSetting("profiler.timeout", "20000"));
        } catch (NumberFormatException e) {
            socketTimeout = 20000;

        }
    }

    /**
     * Profiling is implemented by opening a socket connection and the starting the MIDlet
     * in profiling mode. After starting the app it is possible to send events over the
     * socket connection.
     * This method:<br>
     * 1. Opens a connection to localhost (TCP/IP). <br>
     * 2. Negotiates the protocol version. <br>
     * 3. Reads the method mappings. <br>
     * @return A map containing all method id and method name mappings.
     * @throws IOException
     */
    public Map<Integer, String> setUpProfilingConnection() throws IOException {
        // Order matters: the version handshake comes first on the stream, and the mappings must be
        // loaded before events are parsed, because tree nodes look up names by id.
        openConnection();
        negotiateProtocolVersion();
        readMethodMappings();
        return methods;
    }

    /**
     * Used to parse a profiling event sent over the open socket connection.
     * This method:<br>
     * 1. Reads the next event sent over the open socket connection.
     * (getNextEvent()) <br>
     * 2. Updates the method tree with new method information extracted from the event.
     * (updateMethodTree())
     * @throws IOException
     *
     */
    public void parseNextEvent() throws IOException {
        // A null event means the end marker was read.
        Event event = getNextEvent();
        if (event != null) {
            updateMethodTree(event);
        } else {
            log("Recived endmarker2, no more events to parse", 3);
        }
    }

    /**
     * Creates a file listing all the metrics and data from the profiling session.
     * @param file The file to write profiling data to.
     * @throws IOException
     */
    public void printMethodTreeToFile(File file) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
        try {
            bufferedWriter.write(FILE_HEADER + "\n");
            // The root is not written; its descendants are written depth-first, each parent before
            // its children.
            for (TreeElement treeElement : root.getChildren()) {
                printTreeElement(bufferedWriter, treeElement);
            }
            bufferedWriter.flush();
        } finally {
            bufferedWriter.close();
        }
    }

    /**
     * Closes all the profiling streams that were opened.
     */
    public void closeConnection() {
        // Each close has its own try, so a failing close still lets the remaining ones run.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                log("Error when closing profiler inputStream: "
                    + e.getMessage(), 3);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                log("Error when closing profiler outputStream: "
                    + e.getMessage(), 3);
            }
        }
        if (socketListener != null) {
            try {
                socketListener.close();
            } catch (IOException e) {
                log("Error when closing profiler socketListener: "
                    + e.getMessage(), 3);
            }
        }
        log("Closing connection: Streams closed", 3);
    }

    private void openConnection() throws IOException {
        log("Open connection: listening on socket. host=" + HOST + " port=" + PROFILING_PORT, 3);
        socketListener = new Socket(HOST, PROFILING_PORT);
        // The timeout applies to every later read on this socket. SocketTimeoutException is an
        // IOException, so callers see an expired wait as an IOException.
        socketListener.setSoTimeout(socketTimeout);
        log("Open connection: listening on socket. socketListener=" + socketListener, 3);
        inputStream = new DataInputStream(new BufferedInputStream(socketListener.getInputStream()));
        outputStream = new DataOutputStream(new BufferedOutputStream(socketListener.getOutputStream()));
    }

    private void negotiateProtocolVersion() throws IOException {
        log("Negotiating profiling protocol version...", 3);
        // The flush is required because the output is buffered. Without it the version never
        // leaves the buffer and readShort below waits until the timeout.
        outputStream.writeShort(PROTOCOL_VER_1_1);
        outputStream.flush();
        log("Sent: 0x" + Integer.toHexString(PROTOCOL_VER_1_1) + " (" + PROTOCOL_VER_1_1
            + ")", 3);

        short rsp = 0;
        try {
            // No reply within the timeout is reported as the MIDlet failing to start in profiling
            // mode.
            rsp = inputStream.readShort();
        }
        catch (SocketTimeoutException ste) {
            IOException ioException = new IOException("Starting MIDlet in Profiling mode failed: " + ste.getMessage());
            log(ioException, 3);
            throw ioException;
        }

        log("Recieved: 0x" + Integer.toHexString(rsp) + " (" + rsp + ")", 2);
        log("Recieved: " + rsp, 3);

        // Version 1.1 is proposed, and a reply of either 1.1 or 1.2 is accepted. Any other reply
        // ends the session.
        switch (rsp) {
            case PROTOCOL_VER_1_1:
            case PROTOCOL_VER_1_2:
                log("Negotiation of profiling protocol version succeded, protocol version: " + rsp,
                    3);
                break;
            default:
                IOException ioException = new IOException("Negotiating profiling protocol version number failed. "
                    + "Your device protocol version(" + rsp + ") doesn't support profiling.");
                log(ioException, 3);
                throw ioException;
        }
    }

    /**
     * Sends an exclusion list to the profiler, i.e a list of all methods that should be filtered
     * (not displayed in results, but still counted in parent elements).
     *
     * @param methodIds The ids of the methods to exclude.
     */
    public void sendExclusionList(List<Integer> methodIds) {
        try {
            log("# Sending exclusionList #", 3);
            log("empty", 3);
            for (Integer methodId : methodIds) {
                // Each id is truncated to 16 bits. The list from FilterDialog ends with 0, which
                // is written as the final short.
                outputStream.writeShort(methodId.shortValue());
            }
            outputStream.flush();
        } catch (IOException e) {
            log("Exception while sending exclusion list: error message=" + e.getMessage(), 3);
            e.printStackTrace();
        }
    }

    private Event getNextEvent() throws IOException {
        // Each event header is 16 bits: the top 3 bits are the event id and the low 13 bits the
        // bytecode increment (0..8191). Example: 0xC005 gives id 6 (ENTRY) and bcInc 5. The mask
        // also drops the sign-extended bits of the short, so eventId is always 0..7.
        short rec = inputStream.readShort();
        byte eventId = (byte) ((rec & 0xE000) >> 13);
        short bcInc = (short) (rec & 0x1FFF);
        // The method id is read as a signed short. Ids of 0x8000 and above become negative, the
        // same way readMethodMappings reads them, so the two stay consistent.
        short methodId = inputStream.readShort();
        byte[] buffer = new byte[4];

        Event nextEvent = null;
        // Ids 0 and 1 carry no time field; every other id is followed by a 4-byte time increment.
        // Ids 2 and 3 reach the Event constructor and throw IllegalArgumentException.
        if ((eventId == (byte) 0) || (eventId == (byte) 1)) {
            nextEvent = new Event(Byte.valueOf(eventId), bcInc, methodId, Long.valueOf(0));
        } else {
            // Read to next event
            int bytesToRead = 4;
            /*
             * The 4 bytes may arrive split across packets, so readFully waits for all
             * of them; end of stream throws an IOException.
             */
            inputStream.readFully(buffer, 0, bytesToRead);

            /*
             * Bytes are signed, so each one is masked to get its unsigned value (0..255).
             */
            int byte1 = 0xFF & buffer[0];
            int byte2 = 0xFF & buffer[1];
            int byte3 = 0xFF & buffer[2];
            int byte4 = 0xFF & buffer[3];

            // Big-endian assembly. When byte1 is 0x80 or more the int goes negative, and the long
            // mask restores 0..2^32-1. Example: FF FF FF FE gives 4294967294.
            long timeInc = ((byte1 << 24) | (byte2 << 16) | (byte3 << 8) | byte4) & 0x00000000FFFFFFFFL;

            /*
             * The last event will allways be a end marker, this code double checks that.
             */
            if ((rec == (short) 0xFFFF) && (timeInc == 0xFFFFFFFFL)) {
                // endmarkers
                nextEvent = null;
            } else {
                nextEvent = new Event(Byte.valueOf(eventId), bcInc, methodId, Long.valueOf(timeInc));
            }
        }
        return nextEvent;
    }

    void updateMethodTree(Event event) {
        switch (event.getEventType()) {
        case ENTRY:
            updateMethodTreeWithEntryEvent(event);
            break;
        case EXIT:
            updateMethodTreeWithExitEvent(event);
            break;
        case RETURNED:
            updateMethodTreeWithReturnedEvent(event);
            break;
        case INVOKE:
            updateMethodTreeWithInvokeEvent(event);
            break;

        case COUNT:
        case THREAD:
            log("unhandled event: "
                    + event.getEventType(), 3);
            break;
        default:
            throw new IllegalArgumentException("Unknown event( " + event + ") found while updating method tree.");
        }
        // Stored after handling, so each handler sees the event before the current one. COUNT and
        // THREAD events also replace it.
        previousEvent = event;
    }

    /**
     * Handles Entry event of a method, if it is a static call (no addition of new method node necessary).
     * if it is not a static call (i.e. a new method), a call to TreeUpdateWithMethodCall is performed.
     * @param event, The event to be handled
     */
    private void updateMethodTreeWithEntryEvent(Event event) {
        // On the first ENTRY, currentNode is root with id 0, and no mapped method has id 0 because
        // 0 ends the mapping list. The first condition is therefore true and previousEvent is
        // never read while still null. An INVOKE followed by an ENTRY of the same method counts as
        // one call: the node already exists, so only the time is added.
        if ((event.getMethodId() != currentNode.getMethodId())
            || !Event.EventType.INVOKE.equals(previousEvent.getEventType())) {
            updateTreeWithMethodCall(event);
        } else if ((event.getMethodId() == currentNode.getMethodId())
                && Event.EventType.INVOKE.equals(previousEvent.getEventType())) {
            currentNode.addTimeInMethod(event.getTimeInc());
            log("Dynamic to dynamic call. All data already saved when EvInvoke was parsed" + event.getMethodId(),
                1);
        }
    }

    /**
     * Handles Invoke event of a method.
     * If it is a dynamic to dynamic call, all data is already saved
     * if it is not a static call (i.e. a new method, a call to TreeUpdateWithMethodCall is performed.
     * @param event, The event to be handled
     */
    private void updateMethodTreeWithInvokeEvent(Event event) {

        // Mirror of the ENTRY case: an ENTRY followed by an INVOKE of the same method counts as
        // one call.
        if ((event.getMethodId() != currentNode.getMethodId())
                ||  !Event.EventType.ENTRY.equals(previousEvent.getEventType())) {
            updateTreeWithMethodCall(event);
        } else if ((event.getMethodId() == currentNode.getMethodId())
                && Event.EventType.ENTRY.equals(previousEvent.getEventType())) {
            currentNode.addTimeInMethod(event.getTimeInc());
            log("Dynamic to dynamic call. All data already saved when EvEntry was parsed" + event.getMethodId(),
                1);
        }
    }

    /**
     * Handles Exit event of a method.
     * If it is a dynamic to dynamic call, all data is already saved
     * if it is a static call (i.e. a new method), a call to TreeUpdateWithMethodReturn is performed.
     * @param event, The event to be handled
     */
    private void updateMethodTreeWithExitEvent(Event event) {

        String methodName = getMappedName(Integer.valueOf(event.getMethodId()));
        // Methods are compared by mapped name without arguments, so overloads with the same name
        // match. After a RETURNED, an EXIT of that method adds its time to the node just left
        // instead of moving up a second time.
        if (!methodName.equals(getMappedName(Integer.valueOf(oldNode.getMethodId())))
            || !(Event.EventType.RETURNED.equals(previousEvent.getEventType()))) {
            // Normal exit method call
            updateTreeWithMethodReturn(event);
        } else if (methodName.equals(getMappedName(Integer.valueOf(oldNode.getMethodId())))
                && (Event.EventType.RETURNED.equals(previousEvent.getEventType()))) {
            oldNode.addTimeInMethod(event.getTimeInc());
            log("Dynamic to dynamic call. All data already saved when ExitEntry was parsed"
                + event.getMethodId(), 1);
        }
    }

    /**
     * Handles Returned event of a method.
     * If it is a dynamic to dynamic call, all data is already saved,
     * if it is a static call (i.e. a new method), a call to TreeUpdateWithMethodReturn is performed.
     * @param event, The event to be handled
     */
    private void updateMethodTreeWithReturnedEvent(Event event) {

        String methodName = getMappedName(Integer.valueOf(event.getMethodId()));
        // An EXIT followed by a RETURNED for the method just left is treated as one return.
        if (!methodName.equals(getMappedName(Integer.valueOf(oldNode.getMethodId())))
                || !(Event.EventType.EXIT.equals(previousEvent.getEventType()))) {
            // Normal Return method call
            updateTreeWithMethodReturn(event);
        } else if (methodName.equals(getMappedName(Integer.valueOf(oldNode.getMethodId())))
                && (Event.EventType.EXIT.equals(previousEvent.getEventType()))) {
            // Dynamic to dynamic call
            oldNode.addTimeInMethod(event.getTimeInc());
            log("Dynamic to dynamic call. All data already saved when EvExit was parsed"
                + event.getMethodId(), 1);
        }
    }

    private void updateTreeWithMethodCall(Event event) {
        int methodID = event.getMethodId();
        long timeInc = event.getTimeInc();

        // Only the immediate caller is kept; on return, higher levels are recovered through
        // getParent.
        parent = currentNode;

        // Check if the LIST of parents children contains the methodID
        if (!parent.hasChild(methodID)) {
            // Not child, new down-stream method
            currentNode = new TreeElement(elementId++, parent, getMappedName(Integer.valueOf(methodID)), methodID);
            currentNode.addTimeInMethod(timeInc);
        } else {
            // Already a child, another call to the same method
            currentNode = parent.getChild(methodID);
            currentNode.increaseNumberOfCalls();
            currentNode.addTimeInMethod(timeInc);
        }
    }

    private void updateTreeWithMethodReturn(Event event) { // Use parents
        // The time of the return event is charged to the returning method before moving up.
        currentNode.addTimeInMethod(event.getTimeInc());
        oldNode = currentNode;
        // Parent is null only before the first call, or once a return has reached the root.
        // Further returns then stay at root.
        if (parent != null) {
            currentNode = parent;
            parent = currentNode.getParent();
        } else {
            // Should not occur
            log("CurrentNode set to <root>" + event.getMethodId(), 1);
            currentNode = root;
            parent = null;
            log("CurrentNode set to <root>" + event.getMethodId(), 1);
        }
    }

    /**
     * Writes the contents of a TreeElement and all it's descendants to file.
     * @param bufferedWriter
     * @param element
     * @throws IOException
     */
    private void printTreeElement(BufferedWriter bufferedWriter, TreeElement element) throws IOException {
        bufferedWriter.write(parseTreeElement(element) + '\n');
        for (TreeElement childElement : element.getChildren()) {
            printTreeElement(bufferedWriter, childElement);
        }
    }

    /**
     * Parses the information for one TreeElement, ie the statics connected to one method.
     * @param element
     * @return string containing element information.
     */
    String parseTreeElement(TreeElement element) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(element.getElementId());
        stringBuilder.append(" ");
        // Never null here, because the root is not printed and every other node is created with a
        // parent.
        stringBuilder.append(element.getParent().getElementId());
        stringBuilder.append(" ");
        stringBuilder.append(element.getDepth());
        stringBuilder.append(" ");
        stringBuilder.append(getMappedName(Integer.valueOf(element.getMethodId())));
        stringBuilder.append(" ");
        stringBuilder.append(element.getNbrOfCalls());
        stringBuilder.append(" ");
        stringBuilder.append(element.getTimeInMethod()); //only cycles
        stringBuilder.append(" ");
        stringBuilder.append(element.getTimeInMethod()); //only msec
        stringBuilder.append(" ");
        stringBuilder.append(0); //only %
        stringBuilder.append(" ");
        stringBuilder.append(element.getTotalTimeUsed()); //plus kids cycles
        stringBuilder.append(" ");
        stringBuilder.append(element.getTotalTimeUsed()); // plus kids msec
        stringBuilder.append(" ");
        // Five zero columns pad the row to the header's 15 columns.
        stringBuilder.append("0 0 0 0 0 "); //5 unused
        return stringBuilder.toString();
    }

    private void readMethodMappings() throws IOException {
        int methodID = 1;
        String methodName;
        log("Reading method mappings", 3);
        // Mappings arrive as a 16-bit id, a 16-bit byte length, then that many UTF-8 bytes. Id 0
        // ends the list.
        methodID = inputStream.readShort();
        while (methodID != 0) {
            short byteLength = inputStream.readShort();
            byte[] byteArray = new byte[byteLength];
            int bytesRead = 0;
            // A single read may return fewer bytes than asked, so reading continues until the
            // whole name has arrived.
            while (bytesRead != byteLength) {
                int bytesRemaining = byteLength - bytesRead;
                int bytesReadNow = inputStream.read(byteArray, bytesRead, bytesRemaining);
                if (bytesReadNow < 0) {
                    throw new EOFException("End of stream while reading method name");
                }
                bytesRead += bytesReadNow;
            }
            Charset utf8Charset = Charset.forName("UTF-8");
            CharBuffer charBuffer = utf8Charset.decode(ByteBuffer.wrap(byteArray));
            methodName = charBuffer.toString();
            // A repeated id replaces the earlier name.
            methods.put(Integer.valueOf(methodID), methodName);
            methodID = inputStream.readShort();
        }
        log("Done, " + methods.size(), 3);
    }

    /**
     * Returns null for an unmapped id. Otherwise the name is cut at the first '(', so "a.B.m(I)V"
     * gives "a.B.m".
     */
    private String getMappedName(Integer methodId) {
        String name = methods.get(methodId);
        if (name != null) {
            /* Remove argument-part from the method name */
            if (name.contains("(")) {
                name = name.substring(0, name.indexOf('('));
            }
        }
        return name;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Writes to log
     * @param message the message to be written
     * @param logLevel the log level
     */
    private void log(String message, int logLevel) {
        // Logging does nothing until setLogger has been called.
        if (logger != null) {
            logger.log(message, logLevel);
        }
    }

    /**
     * Writes an exception to log
     * @param throwable
     * @param logLevel the log level
     */
    private void log(Throwable throwable, int logLevel) {
        if (logger != null) {
            logger.log(throwable, logLevel);
        }
    }

}
