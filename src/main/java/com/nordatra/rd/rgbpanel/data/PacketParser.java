/*
 * Validates a binary packet and splits its payload into 128-byte commands, all from the
 * constructor. parse reads a 16-byte big-endian header: a three-byte company field, a three-byte
 * model field, two version bytes, a 4-byte total length and a 4-byte checksum. It then checks that
 * the length matches, that the payload is a whole number of blocks and that the checksum agrees.
 * isValid reports the outcome and getCommands returns the blocks.
 */
package com.nordatra.rd.rgbpanel.data;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class PacketParser {
    private final int blockSize = 128;
    private ArrayList<byte[]> commands = new ArrayList();
    private String company = "";
    private int packetLength;
    private String model = "";
    private boolean valid;
    private String version = "";

    // Two's complement of the unsigned byte sum.
    private final int computeChecksum(byte[] bytes) {
        int sum = 0;
        for (byte value : bytes) {
            sum += value & 0xff;
        }
        // Since (int) 4294967295L is -1, this is ~sum + 1, which equals -sum. For example, payload
        // bytes that sum to 300 give -300.
        return (((int) 4294967295L) ^ sum) + 1;
    }

    private final boolean parse(byte[] bytes) {
        if (bytes.length < 16) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte[] name = new byte[3];
        buffer.get(name, 0, 3);
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "StandardCharsets.UTF_8");
        this.company = new String(name, charset);
        buffer.get(name, 0, 3);
        charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "StandardCharsets.UTF_8");
        this.model = new String(name, charset);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append((char) buffer.get());
        stringBuilder.append('.');
        stringBuilder.append((char) buffer.get());
        this.version = stringBuilder.toString();
        Intrinsics.checkNotNullExpressionValue(buffer, "buffer");
        this.packetLength = buffer.getInt();
        // A failed check here or below returns early but keeps any company, model and version
        // already read.
        if (this.packetLength != bytes.length) {
            return false;
        }
        int checksum = buffer.getInt();
        // For example, a 16-byte header followed by 256 payload bytes must declare length 272 and
        // yields two commands. An empty payload passes this test but is rejected below because it
        // produces no command.
        if (buffer.remaining() % this.blockSize != 0) {
            return false;
        }
        byte[] payload = new byte[buffer.remaining()];
        buffer.get(payload, 0, buffer.remaining());
        int computeChecksum = computeChecksum(payload);
        if (checksum != computeChecksum) {
            return false;
        }
        int length = payload.length / this.blockSize;
        for (int block = 0; block < length; block++) {
            int start = block * this.blockSize;
            // sliceArray over start until start+128 copies exactly one block, so each command is a
            // separate 128-byte array.
            byte[] command = ArraysKt.sliceArray(payload, RangesKt.until(start, this.blockSize + start));
            this.commands.add(command);
        }
        if (this.commands.size() == 0) {
            return false;
        }
        return true;
    }

    public PacketParser(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        this.valid = parse(bytes);
    }

    public final ArrayList<byte[]> getCommands() {
        return this.commands;
    }

    public final String getVersion() {
        return this.version;
    }

    public final boolean isValid() {
        return this.valid;
    }
}
