/*
 * Builds fixed 8-byte command frames and packs them into 128-byte packets. Each build method puts
 * a one-byte code, read from the static fields, at index 0 and fills the following bytes from its
 * arguments, leaving the unused trailing bytes zero. copyInto places a frame into one of sixteen
 * 8-byte slots of a larger packet, and toHex renders any byte array as hex. The single
 * PacketBuilder instance is reached through the static builder field.
 */
package com.nordatra.rd.rgbpanel.ble;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CommandCodes {
    public static final class PacketBuilder {
        public final byte getCode8() {
            return CommandCodes.getCode8();
        }

        public final String toHex(byte[] bytes) {
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            // A limit of -1 means no truncation, so every byte appears. "%02x" prints a Byte as
            // two lowercase hex digits and shows negative bytes unsigned, so {1, -1} becomes
            // "01ff".
            return ArraysKt.joinToString(bytes, "", "", "", -1, "...", new Function1<Byte, CharSequence>() {
                @Override
                public CharSequence invoke(Byte value) {
                    String format = String.format("%02x", value);
                    Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(\"%02x\", it)");
                    return format;
                }
            });
        }

        // Copies an 8-byte command into slot "offset" (0..15) of a 128-byte packet.
        public final byte[] copyInto(byte[] pkt, int offset, byte[] cmd) {
            Intrinsics.checkNotNullParameter(pkt, "pkt");
            Intrinsics.checkNotNullParameter(cmd, "cmd");
            // Other lengths, or an offset above 15, leave pkt untouched, and the same array is
            // returned whenever the method completes. Example: offset 3 writes cmd into pkt[24]
            // through pkt[31].
            if(pkt.length == 128 && cmd.length == 8) {
                if(offset <= 15) {
                    int startIndex = offset * 8;

                    for(int i = 0, length = cmd.length; i < length; ++i) {
                        pkt[startIndex + i] = cmd[i];
                    }
                }
            }

            return pkt;
        }

        public final byte[] buildCode1Packet(byte colorType, byte hue, byte saturation) {
            // Bytes 4 to 7 stay zero.
            byte[] pkt = new byte[8];
            pkt[0] = this.getCode1();
            pkt[1] = colorType;
            pkt[2] = hue;
            pkt[3] = saturation;
            return pkt;
        }

        public final byte[] buildCode2Packet(int panelNumber, float greyPercent, byte channelStatus) {
            // The percentage is shifted by 1, scaled by 100, rounded to the nearest integer and
            // offset by 28, and only the low 8 bits are kept. Example: greyPercent 0.5 gives
            // rint(150.0) = 150; adding 28 gives 178, which is sent as 0xB2.
            int value2 = (int)(float)Math.rint((greyPercent + 1) * 100.0F) + 28;
            byte[] pkt = new byte[8];
            pkt[0] = this.getCode2();
            // The panel number is sent big-endian in two bytes, so only its low 16 bits survive;
            // 300 becomes 0x01, 0x2C.
            pkt[1] = (byte)(panelNumber >> 8 & 255);
            pkt[2] = (byte)(panelNumber & 255);
            pkt[3] = (byte)value2;

            pkt[4] = channelStatus;
            return pkt;
        }

        // Coordinates are sent as big-endian 16-bit values scaled by 1000.
        public final byte[] buildCode3Packet(float xCoord, float yCoord, byte rgbMask) {
            float scale = 1000;
            // The cast truncates toward zero. Example: xCoord 0.3127 gives about 312.7, so 312 =
            // 0x0138 is sent as 0x01, 0x38. Values of 65.536 or more lose their high bits.
            int xValue = (int)(xCoord * scale);
            int yValue = (int)(yCoord * scale);
            byte[] pkt = new byte[8];
            pkt[0] = this.getCode3();
            pkt[1] = (byte)(xValue >> 8 & 255);
            pkt[2] = (byte)(xValue & 255);
            pkt[3] = (byte)(yValue >> 8 & 255);
            pkt[4] = (byte)(yValue & 255);
            pkt[5] = rgbMask;
            return pkt;
        }

        public final byte[] buildCode4Packet(int panelNumber, byte rgbValue, byte ctValue) {
            byte[] pkt = new byte[8];
            pkt[0] = this.getCode4();
            pkt[1] = (byte)(panelNumber >> 8 & 255);
            pkt[2] = (byte)(panelNumber & 255);
            pkt[3] = rgbValue;
            pkt[4] = ctValue;
            return pkt;
        }

        /**
         * Uses the same coordinate scaling as buildCode3Packet, but puts a one-byte panel number
         * first and a dimming byte at index 6; byte 7 stays zero.
         */
        public final byte[] buildCode5Packet(byte panelNumber, float X, float Y, byte dimming) {
            float scale = 1000;
            int xValue = (int)(X * scale);
            int yValue = (int)(Y * scale);
            byte[] pkt = new byte[8];
            pkt[0] = this.getCode5();
            pkt[1] = panelNumber;
            pkt[2] = (byte)(xValue >> 8 & 255);
            pkt[3] = (byte)(xValue & 255);
            pkt[4] = (byte)(yValue >> 8 & 255);
            pkt[5] = (byte)(yValue & 255);
            pkt[6] = dimming;
            return pkt;
        }

        /**
         * Same layout as buildCode5Packet; only the code byte at index 0 differs.
         */
        public final byte[] buildCode6Packet(byte panelNumber, float X, float Y, byte dimming) {
            byte[] pkt = new byte[8];
            float scale = 1000;
            int xValue = (int)(X * scale);
            int yValue = (int)(Y * scale);
            pkt[0] = getCode6();
            pkt[1] = panelNumber;
            pkt[2] = (byte)(xValue >> 8 & 255);
            pkt[3] = (byte)(xValue & 255);
            pkt[4] = (byte)(yValue >> 8 & 255);
            pkt[5] = (byte)(yValue & 255);
            pkt[6] = dimming;
            return pkt;
        }

        /**
         * Fills indices 0 to 3 with the code, the heartbeat and the two data bytes; the rest stay
         * zero.
         */
        public final byte[] buildCode8Packet(byte heartbeat, byte data1, byte data2) {
            byte[] pkt = new byte[8];
            pkt[0] = this.getCode8();
            pkt[1] = heartbeat;
            pkt[2] = data1;
            pkt[3] = data2;
            return pkt;
        }

        public final byte getCode1() {
            return CommandCodes.getCode1();
        }

        public final byte getCode2() {
            return CommandCodes.getCode2();
        }

        public final byte getCode3() {
            return CommandCodes.getCode3();
        }

        public final byte getCode4() {
            return CommandCodes.getCode4();
        }

        public final byte getCode5() {
            return CommandCodes.getCode5();
        }

        public final byte getCode6() {
            return CommandCodes.getCode6();
        }

        /**
         * Private, so the instance created in the static initializer and stored in builder is the
         * only one.
         */
        private PacketBuilder() {
        }
    }


    /**
     * The code bytes have no setters and are assigned only in the static initializer below.
     */
    private static byte code8;
    public static final CommandCodes.PacketBuilder builder;
    private static byte code5;
    private static byte code6;
    private static byte code4;
    private static byte code1;
    private static byte code3;
    private static byte code2;


    public static final byte getCode1() {
        return code1;
    }

    public static final byte getCode2() {
        return code2;
    }

    public static final byte getCode3() {
        return code3;
    }

    public static final byte getCode4() {
        return code4;
    }

    public static final byte getCode5() {
        return code5;
    }

    public static final byte getCode6() {
        return code6;
    }

    public static final byte getCode8() {
        return code8;
    }


    static {
        // The builder is created before the codes are assigned. This is harmless because its
        // constructor reads nothing and its getters read the static fields at call time.
        PacketBuilder packetBuilder = new PacketBuilder();
        builder = packetBuilder;
        code1 = (byte)49;
        code2 = (byte)50;
        code3 = (byte)51;
        code4 = (byte)52;
        code5 = (byte)53;
        code6 = (byte)54;
        code8 = (byte)56;

    }
}
