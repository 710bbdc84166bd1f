package com.nordatra.rd.rgbpanel.data;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Packet layout, big-endian: 3 bytes company, 3 bytes model, 2 version bytes, 4-byte total length,
 * 4-byte checksum. A payload of whole 128-byte blocks follows.
 */
public final class PacketParser {
    private final int blockSize = 128;
    private ArrayList<byte[]> commands = new ArrayList();
    private String company = "";
    private int packetLength;
    private String model = "";
    private boolean valid;
    private String version = "";

    // Two's complement of the unsigned byte sum.
    private final int computeChecksum(byte[] bArr) {
        int sum = 0;
        for (byte value : bArr) {
            sum += value & 0xff;
        }
        // (int) 4294967295L is -1, so this is ~sum + 1, i.e. -sum. Bytes 0x01 and 0xFF sum to 256
        // and give -256.
        return (((int) 4294967295L) ^ sum) + 1;
    }

    private final boolean parse(byte[] bArr) {
        // 16 is the header size, 3+3+2+4+4.
        if (bArr.length < 16) {
            return false;
        }
        ByteBuffer order = ByteBuffer.wrap(bArr).order(ByteOrder.BIG_ENDIAN);
        byte[] bArr2 = new byte[3];
        order.get(bArr2, 0, 3);
        Charset charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "StandardCharsets.UTF_8");
        this.company = new String(bArr2, charset);
        order.get(bArr2, 0, 3);
        charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "StandardCharsets.UTF_8");
        this.model = new String(bArr2, charset);
        StringBuilder stringBuilder = new StringBuilder();
        // Each version byte becomes one char, so bytes '1' and '2' give "1.2".
        stringBuilder.append((char) order.get());
        stringBuilder.append('.');
        stringBuilder.append((char) order.get());
        this.version = stringBuilder.toString();
        Intrinsics.checkNotNullExpressionValue(order, "buffer");
        this.packetLength = order.getInt();
        // The length field must count the whole array, header included.
        if (this.packetLength != bArr.length) {
            return false;
        }
        int i = order.getInt();
        // The checksum covers only the payload after the header, never the header itself.
        if (order.remaining() % this.blockSize != 0) {
            return false;
        }
        byte[] bArr3 = new byte[order.remaining()];
        order.get(bArr3, 0, order.remaining());
        int computeChecksum = computeChecksum(bArr3);
        if (i != computeChecksum) {
            return false;
        }
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append(PacketParser.class.getSimpleName());
        stringBuilder2.append(" -> parse");
        String stringBuilder3 = stringBuilder2.toString();
        StringBuilder stringBuilder4 = new StringBuilder();
        stringBuilder4.append("company: ");
        stringBuilder4.append(this.company);
        stringBuilder4.append(", model: ");
        stringBuilder4.append(this.model);
        stringBuilder4.append(", version:");
        stringBuilder4.append(this.version);
        stringBuilder4.append(", packetLen:");
        stringBuilder4.append(this.packetLength);
        stringBuilder4.append(", bytesize:");
        stringBuilder4.append(bArr.length);
        stringBuilder4.append(", cksum: ");
        stringBuilder4.append(i);
        stringBuilder4.append(", _cksum:");
        stringBuilder4.append(computeChecksum);
        stringBuilder4.append(", remaining:");
        stringBuilder4.append(bArr3.length);
        String str = stringBuilder4.toString();
        // Splits the payload into consecutive 128-byte commands; a 256-byte payload gives two.
        int length = bArr3.length / this.blockSize;
        for (int i2 = 0; i2 < length; i2++) {
            int i3 = this.blockSize;
            int i4 = i2 * i3;
            byte[] a = ArraysKt.sliceArray(bArr3, RangesKt.until(i4, i3 + i4));
            this.commands.add(a);
        }
        // A packet of exactly 16 bytes passes the checks above but has no commands, so it is
        // invalid.
        if (this.commands.size() == 0) {
            return false;
        }
        i = this.commands.get(0)[1];
        byte[] bArr4 = (byte[]) this.commands.get(0);
        Intrinsics.checkNotNullExpressionValue(bArr4, "cmds[0]");
        charset = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(charset, "StandardCharsets.UTF_8");
        StringsKt.trim(new String(ArraysKt.sliceArray(bArr4, RangesKt.until(4, 24)), charset)).toString();
        this.commands.clone();
        return true;
    }

    /**
     * Company, model and version are set before any check can fail. getVersion may therefore be
     * filled even when isValid is false.
     */
    public PacketParser(byte[] bArr) {
        Intrinsics.checkNotNullParameter(bArr, "bytes");
        this.valid = parse(bArr);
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
