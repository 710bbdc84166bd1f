// Stand-in for kotlin.ranges.RangesKt (until) under the obfuscated name the decompiled Java
// calls; forwards to kotlin-stdlib.
package c.n;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class e {
    private e() {
    }

    /** from until to: the range from..to-1 (empty when to <= from). */
    public static IntRange d(int from, int to) {
        return RangesKt.until(from, to);
    }
}
