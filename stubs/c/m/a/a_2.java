// Stand-in for kotlin.jvm.functions.Function1 (a one-argument lambda) under the obfuscated name
// the decompiled Java implements.
package c.m.a;

public interface a_2 {
    Object a(Object value);
}
