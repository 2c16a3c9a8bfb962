/*
 * Part of the handset stand-in (standin.handset): the handset's side of SSTCP control port 5.
 * A handset answers each ping of the PC (PSH, port 5 to 5) with ACK+PSH, and answers AT commands
 * as plain text on the line. It sits in this package because SerialSocketController's port
 * listeners and its ESLIP connection are package-private.
 */
package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;

public class HandsetControlChannel extends RcvSegmentListener {

    private final SerialSocketController ctrl;
    private final SSTCPDataSegment reply = new SSTCPDataSegment(16, 1);

    private HandsetControlChannel(SerialSocketController ctrl) {
        this.ctrl = ctrl;
    }

    /** Takes over control port 5 of the handset's controller. */
    public static void install(SerialSocketController ctrl) {
        ctrl.addPortListener(new HandsetControlChannel(ctrl), 5, 5);
    }

    /** Sends text on the handset's line as it is, outside SLIP framing. */
    public static void sendText(SerialSocketController ctrl, String text) throws IOException {
        ctrl.getESLIPConnection().injectData(text.getBytes("US-ASCII"));
    }

    @Override
    SSTCPDataSegment receiveDataSegment(SSTCPDataSegment seg) {
        if (seg.isPSH() && !seg.isACK()) {
            synchronized (reply) {
                reply.reset();
                reply.setACK(true);
                reply.setPSH(true);
                reply.setSourcePort(5);
                reply.setDestinationPort(5);
                reply.setSequenceNumber(0);
                reply.setAcknowledgeNumber(0);
                reply.setTotalLength();
                reply.setWindow(0);
                reply.setCheckSum(0);
                reply.setCheckSum(reply.calculateCheckSum());
                try {
                    ctrl.getESLIPConnection().sendSegment(reply.getData(), reply.getTotalLength());
                } catch (IOException e) {
                    // the link is gone; the demux ends the session
                }
            }
        }
        return seg;
    }
}
