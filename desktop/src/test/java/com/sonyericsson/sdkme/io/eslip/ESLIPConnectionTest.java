/*
 * Checks that ESLIPConnection carries segments whole in both directions. The fixture maps the
 * interfaces SLIP1 and SLIP2 to the two ends of a NullModemRelay. Connection one sends two
 * segments to two, and two sends one segment back. Each receiveSegment returns segments in the
 * order they were sent. Everything is closed in finally, even when an assertion fails.
 */
package com.sonyericsson.sdkme.io.eslip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.proxy.SdkHomeFixture;

import standin.serial.NullModemRelay;

/** SLIP segments over two TCP comm ports joined by a null-modem relay, as TestESLIPConnection runs. */
class ESLIPConnectionTest
{
    @Test
    void segmentsWithReservedBytesArriveIntactBothWays() throws Exception
    {
        // The relay's two ports are read back with getPort1 and getPort2 and written into the
        // proxy.tcpcommport entries, so each interface name leads to one side of the relay.
        NullModemRelay relay = new NullModemRelay(0, 0);
        relay.start();
        SdkHomeFixture sdk = new SdkHomeFixture("proxy.tcpcommport.1=SLIP1,127.0.0.1," + relay.getPort1(),
                "proxy.tcpcommport.2=SLIP2,127.0.0.1," + relay.getPort2());
        SerialParameters parameters = new SerialParameters();
        parameters.setInterfaceName("SLIP1");
        ESLIPConnection one = new ESLIPConnection(parameters);
        // The one parameters object is renamed between the two constructor calls, so each
        // connection is built while it names that connection's own interface.
        parameters.setInterfaceName("SLIP2");
        ESLIPConnection two = new ESLIPConnection(parameters);
        try
        {
            one.openConnection();
            two.openConnection();

            // 0xc0, 0xdb, 0xdc and 0xdd are SLIP's END, ESC, ESC_END and ESC_ESC bytes, which must
            // be escaped on the way out and restored on the way in; with i % 6 the 128-byte
            // segment cycles through the table 21 times plus two bytes.
            byte[] reserved = { (byte) 0xc0, (byte) 0xdb, (byte) 0xdc, (byte) 0xdd, 0x21, (byte) 0xde };
            byte[] segment = new byte[128];
            for (int i = 0; i < segment.length; i++)
            {
                segment[i] = reserved[i % reserved.length];
            }
            byte[] highValues = new byte[128];
            for (int i = 0; i < highValues.length; i++)
            {
                // Fills 0x80 through 0xff, values that are negative as Java bytes.
                highValues[i] = (byte) (i + 128);
            }
            // The last byte is ESC, so its escape must come right before the frame's END.
            byte[] endsWithEscape = { 1, 2, (byte) 0xdb };

            one.sendSegment(segment, segment.length);
            one.sendSegment(highValues, highValues.length);
            two.sendSegment(endsWithEscape, endsWithEscape.length);

            byte[] rcv = new byte[SerialParameters.maxSegSizeToInt(parameters.getMaximumSegmentSize())];
            // receiveSegment returns the length it wrote into rcv, and copyOf cuts the buffer to
            // that length before comparing.
            assertArrayEquals(segment, Arrays.copyOf(rcv, two.receiveSegment(rcv)));
            assertArrayEquals(highValues, Arrays.copyOf(rcv, two.receiveSegment(rcv)));
            assertArrayEquals(endsWithEscape, Arrays.copyOf(rcv, one.receiveSegment(rcv)));
        }
        finally
        {
            one.closeConnection();
            two.closeConnection();
            relay.close();
            sdk.close();
        }
    }
}
