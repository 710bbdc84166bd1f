// Stand-in for kotlin.collections.CollectionsKt (arrayListOf) under the obfuscated name the
// decompiled Java calls; forwards to kotlin-stdlib.
package c.j;

import java.util.ArrayList;
import kotlin.collections.CollectionsKt;

public final class h {
    private h() {
    }

    /** arrayListOf(vararg elements): a new mutable ArrayList holding the elements in order. */
    public static <T> ArrayList<T> a(T[] elements) {
        return CollectionsKt.arrayListOf(elements);
    }
}
