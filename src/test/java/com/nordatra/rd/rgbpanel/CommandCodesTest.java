/*
 * Checks the 8-byte command layouts that CommandCodes.builder produces, and where copyInto places
 * a command inside a 128-byte packet. packetLayouts compares each builder call byte for byte with
 * an array made by bytes(). copyIntoBounds shows that a command goes to slot × 8, and that other
 * slot numbers, command lengths and packet sizes leave the packet as it was.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.nordatra.rd.rgbpanel.ble.CommandCodes;
import org.junit.Test;

/** The 8-byte command layouts of CommandCodes and copyInto's bounds. */
public class CommandCodesTest {
    /**
     * One shared builder serves every assertion, so each layout is checked on the same instance.
     */
    private static final CommandCodes.PacketBuilder B = CommandCodes.builder;

    /**
     * Each int is cast to its low 8 bits, so values above 127 can be written as plain ints: 200
     * becomes -56 and '1' becomes 49.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void packetLayouts() {
        assertArrayEquals(bytes('1', 200, 1, 2, 0, 0, 0, 0), B.buildCode1Packet((byte) 200, (byte) 1, (byte) 2));
        // CCT big-endian, GM -1..1 centred on 128 in steps of 0.01, intensity.
        assertArrayEquals(bytes('2', 0x0B, 0x28, 128, 80, 0, 0, 0), B.buildCode2Packet(2856, 0f, (byte) 80));
        // GM -1 gives 128 - 100 = 28 and GM +1 gives 128 + 100 = 228, so the full range stays
        // inside one unsigned byte.
        assertEquals((byte) 28, B.buildCode2Packet(2856, -1f, (byte) 0)[3]);
        assertEquals((byte) 228, B.buildCode2Packet(2856, 1f, (byte) 0)[3]);
        // -0.07 gives 128 - 7 = 121, so a small fraction still moves the byte by whole steps.
        assertEquals((byte) 121, B.buildCode2Packet(2856, -0.07f, (byte) 0)[3]);
        // x and y times 1000, truncated, big-endian.
        assertArrayEquals(bytes('3', 0x01, 0x38, 0x01, 0xF4, 100, 0, 0), B.buildCode3Packet(0.3127f, 0.5f, (byte) 100));
        // Hue 360 = 0x0168 takes bytes 1 and 2, followed by saturation and intensity.
        assertArrayEquals(bytes('4', 0x01, 0x68, 100, 50, 0, 0, 0), B.buildCode4Packet(360, (byte) 100, (byte) 50));
        // Codes 5 and 6 share one layout: an index byte at 1, x and y at 2 to 5, and intensity at
        // 6.
        assertArrayEquals(bytes('5', 7, 0x01, 0x38, 0x01, 0xF4, 90, 0), B.buildCode5Packet((byte) 7, 0.3127f, 0.5f, (byte) 90));
        assertArrayEquals(bytes('6', 7, 0x01, 0x38, 0x01, 0xF4, 90, 0), B.buildCode6Packet((byte) 7, 0.3127f, 0.5f, (byte) 90));
        assertArrayEquals(bytes('8', 3, 4, 5, 0, 0, 0, 0), B.buildCode8Packet((byte) 3, (byte) 4, (byte) 5));
    }

    @Test
    public void copyIntoBounds() {
        byte[] cmd = bytes(1, 2, 3, 4, 5, 6, 7, 8);
        byte[] pkt = new byte[128];
        // Slot 15 starts at 15 × 8 = 120, the last 8 bytes of the packet, and copyInto hands back
        // the same array it was given.
        assertSame(pkt, B.copyInto(pkt, 15, cmd));
        byte[] expected = new byte[128];
        System.arraycopy(cmd, 0, expected, 120, 8);
        assertArrayEquals(expected, pkt);

        // Slot 16 would start at 128, past the end; a 7-byte or a 9-byte command is not copied
        // either, so pkt still matches expected.
        B.copyInto(pkt, 16, bytes(9, 9, 9, 9, 9, 9, 9, 9));
        B.copyInto(pkt, 0, bytes(9, 9, 9, 9, 9, 9, 9));
        B.copyInto(pkt, 0, bytes(9, 9, 9, 9, 9, 9, 9, 9, 9));
        assertArrayEquals(expected, pkt);
        // A 127-byte packet stays all zero, even for slot 0.
        byte[] small = new byte[127];
        B.copyInto(small, 0, cmd);
        assertArrayEquals(new byte[127], small);
    }
}
