/*
 * Builds firmware packets by hand and checks which ones PacketParser accepts. Each packet is a
 * 16-byte header (eight ASCII bytes, then a big-endian int length and an int checksum, as
 * ByteBuffer writes them) followed by the payload. The one-argument packet helper makes a valid
 * packet, and each test breaks a single field and expects isValid() to turn false.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;

import com.nordatra.rd.rgbpanel.data.PacketParser;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

/** The firmware image rules that app info and the firmware update rest on. */
public class PacketParserTest {
    private static byte[] payload(int blocks) {
        byte[] p = new byte[128 * blocks];
        // Starting at 0x80 gives bytes with the high bit set, so signed and unsigned sums differ:
        // the first byte counts as 128 unsigned but -128 signed.
        for (int i = 0; i < p.length; i++) p[i] = (byte) (i * 7 + 0x80);
        return p;
    }

    private static int unsignedSum(byte[] p) {
        int sum = 0;
        for (byte b : p) sum += b & 0xff;
        return sum;
    }

    private static byte[] packet(byte[] payload, int length, int checksum) {
        return ByteBuffer.allocate(16 + payload.length).put("NRDRGB12".getBytes(StandardCharsets.US_ASCII))
                .putInt(length).putInt(checksum).put(payload).array();
    }

    private static byte[] packet(byte[] payload) {
        // Valid defaults: the length covers the whole array, e.g. 16 + 128 = 144 for one block,
        // and the checksum plus the unsigned payload sum makes zero.
        return packet(payload, 16 + payload.length, -unsignedSum(payload));
    }

    @Test
    public void lengthFieldMustCountTheWholeArray() {
        byte[] p = payload(1);
        assertTrue(new PacketParser(packet(p)).isValid());
        // 128 leaves out the header and 145 is one byte too many against the required 144; the
        // 15-byte array is shorter than the header itself.
        assertFalse(new PacketParser(packet(p, p.length, -unsignedSum(p))).isValid());
        assertFalse(new PacketParser(packet(p, 17 + p.length, -unsignedSum(p))).isValid());
        assertFalse(new PacketParser(new byte[15]).isValid());
    }

    @Test
    public void checksumIsTheNegatedUnsignedSumOfThePayloadOnly() {
        byte[] p = payload(2);
        int signedSum = 0;
        for (byte b : p) signedSum += b;
        byte[] header = Arrays.copyOf(packet(p), 16);
        assertFalse(new PacketParser(packet(p, 16 + p.length, 1 - unsignedSum(p))).isValid());
        // This payload's signed sum differs from its unsigned one because of its high-bit bytes,
        // so using the signed sum must fail.
        assertFalse(new PacketParser(packet(p, 16 + p.length, -signedSum)).isValid());
        // The extra term is the unsigned sum of a valid packet's own 16 header bytes, so a
        // checksum that also covers the header is rejected.
        assertFalse(new PacketParser(packet(p, 16 + p.length, -unsignedSum(p) - unsignedSum(header))).isValid());
    }

    @Test
    public void payloadSplitsIntoWhole128ByteBlocksAndHeaderGivesVersion() {
        byte[] p = payload(2);
        PacketParser parser = new PacketParser(packet(p));
        assertTrue(parser.isValid());
        assertEquals("1.2", parser.getVersion());
        assertEquals(2, parser.getCommands().size());
        assertArrayEquals(Arrays.copyOfRange(p, 0, 128), parser.getCommands().get(0));
        assertArrayEquals(Arrays.copyOfRange(p, 128, 256), parser.getCommands().get(1));

        // 200 bytes is one full block plus 72, and the helper still writes a matching length and
        // checksum, so only the whole-block rule can reject it.
        byte[] partial = Arrays.copyOf(p, 200);
        assertFalse(new PacketParser(packet(partial)).isValid());
        assertFalse(new PacketParser(packet(new byte[0])).isValid());
    }
}
