package com.sonyericsson.sdk.dhcp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;

/**
 * Test helper, run inside a network namespace: the DHCP client of a network interface that asks
 * the SDK service for its address. Usage: HandsetDhcpClient &lt;hardware address hex&gt; &lt;tries&gt;.
 * Prints "OFFER a.b.c.d" and "ACK a.b.c.d"; exits 0 after the ACK, 1 when no answer came.
 */
public class HandsetDhcpClient {

    public static void main(String[] args) throws Exception {
        int tries = Integer.parseInt(args[1]);
        try (DatagramSocket socket = new DatagramSocket(DHCPConstants.BOOTP_REPLY_PORT)) {
            socket.setBroadcast(true);
            socket.setSoTimeout(1000);
            DHCPPacket offer = null;
            // A DHCP client repeats its DISCOVER until a server answers.
            for (int i = 0; offer == null && i < tries; i++) {
                offer = exchange(socket, request(args[0], DHCPConstants.DHCPDISCOVER), DHCPConstants.DHCPOFFER);
            }
            if (offer == null) {
                System.exit(1);
            }
            System.out.println("OFFER " + offer.getYiaddr().getHostAddress());
            DHCPPacket request = request(args[0], DHCPConstants.DHCPREQUEST);
            request.setOptionAsInetAddress(DHCPConstants.DHO_DHCP_REQUESTED_ADDRESS, offer.getYiaddr());
            request.setOptionAsInetAddress(DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER,
                    offer.getOptionAsInetAddr(DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER));
            DHCPPacket ack = exchange(socket, request, DHCPConstants.DHCPACK);
            if (ack == null) {
                System.exit(1);
            }
            System.out.println("ACK " + ack.getYiaddr().getHostAddress());
        }
    }

    private static DHCPPacket request(String mac, byte type) {
        DHCPPacket packet = new DHCPPacket();
        packet.setOp(DHCPConstants.BOOTREQUEST);
        packet.setHtype(DHCPConstants.HTYPE_ETHER);
        packet.setHlen((byte) 6);
        packet.setXid(mac.hashCode());
        packet.setChaddrHex(mac);
        packet.setDHCPMessageType(type);
        return packet;
    }

    /** Sends the packet to the broadcast address and waits a second for the answer of the given type. */
    private static DHCPPacket exchange(DatagramSocket socket, DHCPPacket packet, byte answerType) throws Exception {
        byte[] data = packet.serialize();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("255.255.255.255"),
                DHCPConstants.BOOTP_REQUEST_PORT));
        DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
        long end = System.currentTimeMillis() + 1000;
        try {
            while (System.currentTimeMillis() < end) {
                socket.receive(received);
                DHCPPacket answer = DHCPPacket.getPacket(received);
                if (answer.getOp() == DHCPConstants.BOOTREPLY && answer.getXid() == packet.getXid()
                        && answer.getDHCPMessageType() == answerType) {
                    return answer;
                }
            }
        } catch (SocketTimeoutException e) {
            // no answer this time
        }
        return null;
    }
}
