// Stand-in for kotlin.collections.ArraysKt (sliceArray, joinToString on ByteArray) under the
// obfuscated name the decompiled Java calls; forwards to kotlin-stdlib.
package c.j;

import c.m.a.a_2;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class b_2 {
    private b_2() {
    }

    /** ByteArray.sliceArray(indices): a copy of the bytes at the indices in the range. */
    public static byte[] a(byte[] bytes, IntRange indices) {
        return ArraysKt.sliceArray(bytes, indices);
    }

    /**
     * ByteArray.joinToString with Kotlin's $default convention: each argument whose bit is set in
     * defaults is replaced by Kotlin's default (bit0 separator ", ", bit1 prefix "", bit2 postfix
     * "", bit3 limit -1, bit4 truncated "...", bit5 transform null). marker is unused.
     */
    public static String a(byte[] bytes, CharSequence separator, CharSequence prefix,
                           CharSequence postfix, int limit, CharSequence truncated,
                           a_2 transform, int defaults, Object marker) {
        if ((defaults & 1) != 0) separator = ", ";
        if ((defaults & 2) != 0) prefix = "";
        if ((defaults & 4) != 0) postfix = "";
        if ((defaults & 8) != 0) limit = -1;
        if ((defaults & 16) != 0) truncated = "...";
        if ((defaults & 32) != 0) transform = null;
        Function1<Byte, CharSequence> fn = null;
        if (transform != null) {
            final a_2 t = transform;
            fn = b -> (CharSequence) t.a(b);
        }
        return ArraysKt.joinToString(bytes, separator, prefix, postfix, limit, truncated, fn);
    }
}
