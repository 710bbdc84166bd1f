// Stand-in for kotlin.jvm.internal.DefaultConstructorMarker under the obfuscated name the
// decompiled Java uses: only a parameter type of the synthetic companion constructors (always
// passed null), so it can never be instantiated.
package app.util.collections;

public final class d {
    private d() {
    }
}
