// Stand-in for kotlin.jvm.internal.Intrinsics under the obfuscated name the decompiled Java calls;
// each method forwards to kotlin-stdlib.
package app.util.collections;

import kotlin.jvm.internal.Intrinsics;

public final class f {
    private f() {
    }

    /** Intrinsics.checkNotNullParameter: throws if a non-null parameter is null. */
    public static void b(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    /** Intrinsics.checkNotNullExpressionValue: throws if a platform-call result is null. */
    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Intrinsics.areEqual: null-safe equals. */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
