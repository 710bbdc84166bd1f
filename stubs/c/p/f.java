// Stand-in for kotlin.text.StringsKt (trim, isBlank) under the obfuscated name the decompiled
// Java calls; forwards to kotlin-stdlib.
package c.p;

import kotlin.text.StringsKt;

public final class f {
    private f() {
    }

    /** CharSequence.trim(): drops leading and trailing whitespace. */
    public static CharSequence e(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** CharSequence.isBlank(): true when empty or only whitespace. */
    public static boolean a(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
