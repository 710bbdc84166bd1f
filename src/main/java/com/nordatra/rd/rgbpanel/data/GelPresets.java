/*
 * Supplies two fixed tables of twenty named gel presets each. Every preset holds an x and y
 * coordinate pair, a number string and a display name. Both tables are built once when the class
 * loads and are shared: the static getters and the accessor object return the same mutable
 * ArrayList instances, so an edit by one caller is visible to all. ColorGelData is a plain value
 * type whose equals and hashCode cover all four fields.
 */
package com.nordatra.rd.rgbpanel.data;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class GelPresets {
    /**
     * Entries keep their listed order, so a position in this list identifies one preset. A name
     * can repeat with different coordinates and numbers, as Daylight Blue does here, and equals
     * still separates such entries because it compares every field.
     */
    private static final ArrayList<ColorGelData> primaryGels = CollectionsKt.arrayListOf(new ColorGelData[]{new ColorGelData(0.274f, 0.358f, "R65", "Daylight Blue"), new ColorGelData(0.488f, 0.409f, "R9406", "Bastard Amber"), new ColorGelData(0.467f, 0.386f, "R333", "Blush Pink"), new ColorGelData(0.303f, 0.283f, "G910", "Alice Blue"), new ColorGelData(0.344f, 0.461f, "R92", "Turquoise"), new ColorGelData(0.314f, 0.453f, "R93", "Blue Green"), new ColorGelData(0.274f, 0.373f, "E724", "Ocean Blue"), new ColorGelData(0.225f, 0.31f, "E165", "Daylight Blue"), new ColorGelData(0.494f, 0.385f, "E153", "Pale Salmon"), new ColorGelData(0.524f, 0.412f, "G342", "Light Honey"), new ColorGelData(0.478f, 0.378f, "R38", "Light Rose"), new ColorGelData(0.448f, 0.437f, "R4415", "CalColor Green"), new ColorGelData(0.511f, 0.411f, "E156", "Chocolate"), new ColorGelData(0.452f, 0.41f, "R397", "Pale Grey"), new ColorGelData(0.203f, 0.211f, "E723", "Virgin Blue"), new ColorGelData(0.437f, 0.289f, "G990", "Dark Lavender"), new ColorGelData(0.643f, 0.311f, "G220", "Pink Magenta"), new ColorGelData(0.38f, 0.411f, "G720", "Light Steel Blue"), new ColorGelData(0.575f, 0.287f, "E128", "Bright Pink"), new ColorGelData(0.442f, 0.379f, "R51", "Surprise Pink")});
    /**
     * Several names also appear in the primary table with other coordinates and numbers, such as
     * Ocean Blue and Virgin Blue. Numbers are kept as text, so leading zeros like "002" survive.
     * Across both tables, every coordinate lies between 0.17 and 0.65.
     */
    private static final ArrayList<ColorGelData> secondaryGels = CollectionsKt.arrayListOf(new ColorGelData[]{new ColorGelData(0.268f, 0.419f, "131", "Marine Blue"), new ColorGelData(0.617f, 0.302f, "148", "Bright Rose"), new ColorGelData(0.491f, 0.287f, "002", "Rose Pink"), new ColorGelData(0.565f, 0.256f, "128", "Bright Pink"), new ColorGelData(0.251f, 0.339f, "724", "Ocean Blue"), new ColorGelData(0.348f, 0.3f, "137", "Special Lavender"), new ColorGelData(0.192f, 0.171f, "723", "Virgin Blue"), new ColorGelData(0.418f, 0.372f, "169", "Lilac Tint"), new ColorGelData(0.33f, 0.339f, "201", "Full C.T Blue"), new ColorGelData(0.495f, 0.345f, "036", "Medium Pink"), new ColorGelData(0.446f, 0.423f, "007", "Pale Yellow"), new ColorGelData(0.381f, 0.446f, "243", "LEE Fluorescent"), new ColorGelData(0.38f, 0.373f, "603", "Moonlight White"), new ColorGelData(0.364f, 0.293f, "194", "Super Pink"), new ColorGelData(0.313f, 0.178f, "701", "Provence"), new ColorGelData(0.198f, 0.414f, "115", "Peacock Blue"), new ColorGelData(0.478f, 0.354f, "110", "Middle Rose"), new ColorGelData(0.454f, 0.259f, "048", "Rose Purple"), new ColorGelData(0.374f, 0.368f, "602", "Platinum"), new ColorGelData(0.332f, 0.39f, "117", "Steel Blue")});
    public static final GelPresetsAccessor accessor = new GelPresetsAccessor(null);

    public static final class ColorGelData {
        private String name;
        private String no;
        private float x;
        private float y;

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof ColorGelData) {
                    ColorGelData colorGelData = (ColorGelData) obj;
                    // Floats are compared with Float.compare rather than ==. As a result NaN
                    // equals NaN and 0.0f differs from -0.0f, which matches the bit-based
                    // hashCode.
                    if (Float.compare(this.x, colorGelData.x) == 0 && Float.compare(this.y, colorGelData.y) == 0 && Intrinsics.areEqual(this.no, colorGelData.no) && Intrinsics.areEqual(this.name, colorGelData.name)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the fields in the order x, y, no, name with the usual multiply-by-31 step. The
            // floats contribute their raw bits through floatToIntBits, which keeps hashCode
            // consistent with the Float.compare test in equals.
            int floatToIntBits = ((Float.floatToIntBits(this.x) * 31) + Float.floatToIntBits(this.y)) * 31;
            String str = this.no;
            int i = 0;
            // The constructor rejects a null no or name and there are no setters, so these null
            // branches never add anything but the string's own hash.
            floatToIntBits = (floatToIntBits + (str != null ? str.hashCode() : 0)) * 31;
            String str2 = this.name;
            if (str2 != null) {
                i = str2.hashCode();
            }
            return floatToIntBits + i;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("ColorGelData(x=");
            stringBuilder.append(this.x);
            stringBuilder.append(", y=");
            stringBuilder.append(this.y);
            stringBuilder.append(", no=");
            stringBuilder.append(this.no);
            stringBuilder.append(", name=");
            stringBuilder.append(this.name);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }

        /**
         * Throws if no or name is null. x and y are stored as given, with no range check.
         */
        public ColorGelData(float x, float y, String no, String name) {
            Intrinsics.checkNotNullParameter(no, "no");
            Intrinsics.checkNotNullParameter(name, "name");
            this.x = x;
            this.y = y;
            this.no = no;
            this.name = name;
        }

        public final float getX() {
            return this.x;
        }

        public final float getY() {
            return this.y;
        }

        public final String getNo() {
            return this.no;
        }

        public final String getName() {
            return this.name;
        }
    }

    /**
     * Holds no state; its getters forward to the static getters and return the same shared lists.
     */
    public static final class GelPresetsAccessor {
        private GelPresetsAccessor() {
        }

        public GelPresetsAccessor(DefaultConstructorMarker marker) {
            this();
        }

        public final ArrayList<ColorGelData> getSecondaryGels() {
            return GelPresets.getSecondaryGels();
        }

        public final ArrayList<ColorGelData> getPrimaryGels() {
            return GelPresets.getPrimaryGels();
        }
    }

    public static final ArrayList<ColorGelData> getSecondaryGels() {
        return secondaryGels;
    }

    public static final ArrayList<ColorGelData> getPrimaryGels() {
        return primaryGels;
    }
}
