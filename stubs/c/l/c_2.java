// Stand-in for kotlin.io.FilesKt (File.readText, File.writeText) under the obfuscated name the
// decompiled Java calls, in Kotlin's $default form; forwards to kotlin-stdlib.
package c.l;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import kotlin.io.FilesKt;

public final class c_2 {
    private c_2() {
    }

    /** File.readText(charset); bit0 of defaults means charset = UTF-8. marker is unused. */
    public static String a(File file, Charset charset, int defaults, Object marker) {
        if ((defaults & 1) != 0) charset = StandardCharsets.UTF_8;
        return FilesKt.readText(file, charset);
    }

    /** File.writeText(text, charset); bit1 of defaults means charset = UTF-8. marker is unused. */
    public static void a(File file, String text, Charset charset, int defaults, Object marker) {
        if ((defaults & 2) != 0) charset = StandardCharsets.UTF_8;
        FilesKt.writeText(file, text, charset);
    }
}
