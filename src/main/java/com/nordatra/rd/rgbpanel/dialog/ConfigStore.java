/*
 * Persists per-mode settings as JSON in config.json under the app's files directory. The
 * constructor loads the file into json and takes out the Fragments object, falling back to empty
 * objects when reading or parsing fails. getFragment returns a tag's stored object or builds
 * defaults through createDefaultFragment. putFragment writes a tag into both the fragments and
 * root objects in memory, and only save writes the root back to disk. ConfigKeys gives instance
 * access to the same key strings as the static getters.
 */
package com.nordatra.rd.rgbpanel.dialog;

import android.content.Context;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigStore {
    /**
     * Tag keys such as WHITE, RGB or EFFECT name entries inside the Fragments object. Keys such as
     * CCT, H, x or Speed name fields within one tag's settings.
     */
    private static String bKey = "B";
    private static String cctKey = "CCT";
    private static String cie1931Key = "CIE1931";
    private static String effectKey = "EFFECT";
    private static String fileName = "config.json";
    private static String fragmentsKey = "Fragments";
    private static String gKey = "G";
    private static String gelKey = "GEL";
    private static String gelTypeKey = "GEL";
    private static String gmKey = "GM";
    private static String hKey = "H";
    private static String hsiKey = "HSI";
    private static String iKey = "I";
    private static String indexKey = "Index";
    private static String intensityKey = "Intensity";
    public static final ConfigKeys keys = new ConfigKeys(null);
    private static String rKey = "R";
    private static String rgbKey = "RGB";
    private static String sKey = "S";
    private static String scriptKey = "SCRIPT";
    private static String selectionKey = "Selection";
    private static String speedKey = "Speed";
    private static String whiteKey = "WHITE";
    private static String xKey = "x";
    private static String yKey = "y";
    /**
     * The absolute path is built once in the constructor, and save writes to it.
     */
    private String filePath;
    /**
     * Maps each tag to its settings object. It can be a fresh object that is not yet attached to
     * json until the first putFragment.
     */
    private JSONObject fragments;
    private JSONObject json;

    public static final class ConfigKeys {

        private ConfigKeys() {
        }

        public ConfigKeys(DefaultConstructorMarker marker) {
            this();
        }

        public final String getWhiteKey() {
            return ConfigStore.getWhiteKey();
        }

        public final String getCie1931Key() {
            return ConfigStore.getCie1931Key();
        }

        public final String getHsiKey() {
            return ConfigStore.getHsiKey();
        }

        public final String getRgbKey() {
            return ConfigStore.getRgbKey();
        }

        public final String getGelKey() {
            return ConfigStore.getGelKey();
        }

        public final String getEffectKey() {
            return ConfigStore.getEffectKey();
        }

        public final String getXKey() {
            return ConfigStore.getXKey();
        }

        public final String getYKey() {
            return ConfigStore.getYKey();
        }

        public final String getCctKey() {
            return ConfigStore.getCctKey();
        }

        public final String getGmKey() {
            return ConfigStore.getGmKey();
        }

        public final String getIntensityKey() {
            return ConfigStore.getIntensityKey();
        }

        public final String getHKey() {
            return ConfigStore.getHKey();
        }

        public final String getSKey() {
            return ConfigStore.getSKey();
        }

        public final String getIKey() {
            return ConfigStore.getIKey();
        }

        public final String getRKey() {
            return ConfigStore.getRKey();
        }

        public final String getGKey() {
            return ConfigStore.getGKey();
        }

        public final String getBKey() {
            return ConfigStore.getBKey();
        }

        public final String getIndexKey() {
            return ConfigStore.getIndexKey();
        }

        public final String getGelTypeKey() {
            return ConfigStore.getGelTypeKey();
        }

        public final String getSpeedKey() {
            return ConfigStore.getSpeedKey();
        }

        public final String getSelectionKey() {
            return ConfigStore.getSelectionKey();
        }
    }

    /**
     * Throws IOException when the file is missing and cannot be created.
     */
    public ConfigStore(Context context) throws IOException {
        String text;
        Intrinsics.checkNotNullParameter(context, "context");
        File filesDir = context.getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir, "context.filesDir");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filesDir.getAbsolutePath());
        stringBuilder.append(File.separator);
        stringBuilder.append(fileName);
        this.filePath = stringBuilder.toString();
        File file = new File(this.filePath);
        // A newly created file is empty, so the parse below fails and json starts out empty.
        if (!file.exists()) {
            file.createNewFile();
        }
        try {
            text = FilesKt.readText(file, Charsets.UTF_8);
        } catch (Exception unused) {
            text = null;
        }
        // Any parse failure, including an empty file or text that is not a JSON object, leaves
        // json as an empty object. The next save then overwrites the file with only what was put
        // since.
        try {
            this.json = new JSONObject(text);
        } catch (Exception unused2) {
            this.json = new JSONObject();
        }
        JSONObject obj;
        try {
            // A missing or non-object Fragments entry gives a fresh empty map that is not yet
            // linked into json.
            obj = this.json.getJSONObject(fragmentsKey);
            Intrinsics.checkNotNullExpressionValue(obj, "json.getJSONObject(CLS_FRAG)");
        } catch (Exception unused3) {
            obj = new JSONObject();
        }
        this.fragments = obj;
    }

    public static final String getBKey() {
        return bKey;
    }

    public static final String getCctKey() {
        return cctKey;
    }

    public static final String getCie1931Key() {
        return cie1931Key;
    }

    public static final String getEffectKey() {
        return effectKey;
    }

    public static final String getGKey() {
        return gKey;
    }

    public static final String getGelKey() {
        return gelKey;
    }

    public static final String getGelTypeKey() {
        return gelTypeKey;
    }

    public static final String getGmKey() {
        return gmKey;
    }

    public static final String getHKey() {
        return hKey;
    }

    public static final String getHsiKey() {
        return hsiKey;
    }

    public static final String getIKey() {
        return iKey;
    }

    public static final String getIndexKey() {
        return indexKey;
    }

    public static final String getSelectionKey() {
        return selectionKey;
    }

    public static final String getIntensityKey() {
        return intensityKey;
    }

    public static final String getRKey() {
        return rKey;
    }

    public static final String getRgbKey() {
        return rgbKey;
    }

    public static final String getSKey() {
        return sKey;
    }

    public static final String getSpeedKey() {
        return speedKey;
    }

    public static final String getWhiteKey() {
        return whiteKey;
    }

    public static final String getXKey() {
        return xKey;
    }

    public static final String getYKey() {
        return yKey;
    }

    /**
     * Default settings for a tag; an unknown tag gives an empty object. Branches that set key
     * fall through to the shared put of 100. For example, WHITE gets CCT 6000, GM 0.0 and
     * Intensity 100.
     */
    public final JSONObject createDefaultFragment(String tag) {
        // JSONObject.put declares JSONException; it is rethrown unchecked.
        try {
            String key;
            Intrinsics.checkNotNullParameter(tag, "tag");
            JSONObject jSONObject = new JSONObject();
            if (Intrinsics.areEqual(tag, whiteKey)) {
                jSONObject.put(cctKey, 6000);
                key = gmKey;
                Double valueOf = Double.valueOf(0.0d);
                jSONObject.put(key, valueOf);
                key = intensityKey;
            } else if (!Intrinsics.areEqual(tag, cie1931Key)) {
                if (Intrinsics.areEqual(tag, hsiKey)) {
                    jSONObject.put(hKey, 0);
                    jSONObject.put(sKey, 0);
                    key = iKey;
                } else if (Intrinsics.areEqual(tag, rgbKey)) {
                    jSONObject.put(rKey, 0);
                    jSONObject.put(gKey, 0);
                    jSONObject.put(bKey, 0);
                    return jSONObject;
                } else if (Intrinsics.areEqual(tag, gelKey)) {
                    jSONObject.put(indexKey, 0);
                    jSONObject.put(intensityKey, 50);
                    jSONObject.put(gelTypeKey, 0);
                    return jSONObject;
                } else if (Intrinsics.areEqual(tag, effectKey) || Intrinsics.areEqual(tag, scriptKey)) {
                    jSONObject.put(indexKey, 0);
                    jSONObject.put(speedKey, 50);
                    key = intensityKey;
                } else {
                    return jSONObject;
                }
            } else {
                jSONObject.put(xKey, Double.valueOf(0.3d));
                jSONObject.put(yKey, Double.valueOf(0.3d));
                key = intensityKey;
            }
            jSONObject.put(key, 100);
            return jSONObject;
        } catch (Throwable thrown) {
            // sneakyThrow is declared to return an exception so that this throw statement ends the
            // method for the compiler. In practice sneakyThrow itself throws the original
            // Throwable.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the whole root object, fragments included, and replaces the file. Any write failure
     * returns false instead of throwing.
     */
    public final boolean save() {
        try {
            FilesKt.writeText(new File(this.filePath), this.json.toString(), Charsets.UTF_8);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public final boolean putFragment(String tag, JSONObject jsonObject) throws JSONException {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        // Blank tags such as "" or "  " are rejected and nothing changes.
        if (StringsKt.isBlank(tag)) {
            return false;
        }
        this.fragments.put(tag, jsonObject);
        // Putting fragments again links the map into json when the constructor had to create a
        // fresh one. Without this step, tags added to that map would never reach the file.
        this.json.put(fragmentsKey, this.fragments);
        return true;
    }

    public final JSONObject getFragment(String tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        JSONObject fragment;
        try {
            // A missing tag or a non-object value falls back to defaults. Those defaults are not
            // stored, so each call made before a putFragment builds a new object.
            fragment = this.fragments.getJSONObject(tag);
            Intrinsics.checkNotNullExpressionValue(fragment, "jsonOfFragments.getJSONObject(tag)");
        } catch (Exception unused) {
            fragment = createDefaultFragment(tag);
        }
        return fragment;
    }

    @Override
    public String toString() {
        String text = this.json.toString();
        Intrinsics.checkNotNullExpressionValue(text, "json.toString()");
        return text;
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked exception is rethrown
     * unchanged without the caller declaring it. The cast is erased and never fails.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
