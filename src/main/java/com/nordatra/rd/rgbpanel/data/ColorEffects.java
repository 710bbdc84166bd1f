/*
 * Holds a fixed list of eight effect entries shared across the process, each pairing a drawable
 * resource ID with a string resource ID. The list is built once when the class loads. Both the
 * static getEffects and the accessor object's getEffects return that same mutable ArrayList, so a
 * change one caller makes to it is seen by every other caller.
 */
package com.nordatra.rd.rgbpanel.data;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.nordatra.rd.rgbpanel.R;

import java.util.ArrayList;

public final class ColorEffects {
    /**
     * Callers see the entries in this order. Five entries share one drawable and differ only in
     * their string resource, so equals and hashCode still tell them apart through nameRes.
     */
    private static final ArrayList<ColorEffectData> effects = CollectionsKt.arrayListOf(new ColorEffectData[]{new ColorEffectData(R.drawable.effect_ic_001, R.string.police), new ColorEffectData(R.drawable.effect_ic_004, R.string.flashing), new ColorEffectData(R.drawable.effect_ic_003, R.string.candle), new ColorEffectData(R.drawable.effect_ic_005, R.string.scene_yellow), new ColorEffectData(R.drawable.effect_ic_005, R.string.scene_green), new ColorEffectData(R.drawable.effect_ic_005, R.string.scene_blue), new ColorEffectData(R.drawable.effect_ic_005, R.string.hsi_demo), new ColorEffectData(R.drawable.effect_ic_005, R.string.cct_demo)});
    public static final ColorEffectsAccessor accessor = new ColorEffectsAccessor(null);

    /**
     * A value type compared field by field: two entries are equal exactly when both resource IDs
     * match.
     */
    public static final class ColorEffectData {
        private int imgRes;
        private int nameRes;

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof ColorEffectData) {
                    ColorEffectData colorEffectData = (ColorEffectData) obj;
                    if (this.imgRes == colorEffectData.imgRes) {
                        if (this.nameRes == colorEffectData.nameRes) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines both IDs as imgRes*31+nameRes with int wraparound. For example, imgRes 2
            // and nameRes 5 give 67.
            return (this.imgRes * 31) + this.nameRes;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("ColorEffectData(imgRes=");
            stringBuilder.append(this.imgRes);
            stringBuilder.append(", nameRes=");
            stringBuilder.append(this.nameRes);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }

        public ColorEffectData(int imgRes, int nameRes) {
            this.imgRes = imgRes;
            this.nameRes = nameRes;
        }

        public final int getImgRes() {
            return this.imgRes;
        }

        public final int getNameRes() {
            return this.nameRes;
        }
    }

    public static final class ColorEffectsAccessor {
        private ColorEffectsAccessor() {
        }

        public ColorEffectsAccessor(DefaultConstructorMarker marker) {
            this();
        }

        public final ArrayList<ColorEffectData> getEffects() {
            return ColorEffects.getEffects();
        }
    }

    public static final ArrayList<ColorEffectData> getEffects() {
        return effects;
    }
}
