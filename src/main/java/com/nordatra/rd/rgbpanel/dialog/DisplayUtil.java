/*
 * Converts between dp, px and sp using screen density values cached in static fields. The first
 * conversion that finds a needed value unset reads both values from the given context's display
 * metrics. After that, the cache is reused for every context until the setters change it.
 */
package com.nordatra.rd.rgbpanel.dialog;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DisplayUtil {
    public static final DisplayConverter converter = new DisplayConverter(null);
    private static float density;
    private static float scaledDensity;

    public static final class DisplayConverter {
        private DisplayConverter() {
        }

        public DisplayConverter(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Refreshes both values together whenever either one is zero or negative.
         */
        private final void updateDensity(Context context) {
            if (DisplayUtil.density <= 0.0f || DisplayUtil.scaledDensity <= 0.0f) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                DisplayUtil.density = displayMetrics.density;
                DisplayUtil.scaledDensity = displayMetrics.scaledDensity;
            }
        }

        public final int dpToPx(Context context, int i) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (DisplayUtil.density <= 0.0f) {
                updateDensity(context);
            }
            // The cast truncates toward zero, so adding 0.5 with the input's sign rounds half away
            // from zero. At density 2.625, 10 dp gives 26.25+0.5, which truncates to 26, and -10
            // gives -26.
            return (int) ((((float) i) * DisplayUtil.density) + (i >= 0 ? 1 : -1) * 0.5f);
        }

        public final int dpToSp(Context context, int i) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Converts by way of pixels, so the result is rounded twice.
            return pxToSp(context, dpToPx(context, i));
        }

        public final int pxToSp(Context context, int i) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (DisplayUtil.scaledDensity <= 0.0f) {
                updateDensity(context);
            }
            return (int) ((((float) i) / DisplayUtil.scaledDensity) + (i >= 0 ? 1 : -1) * 0.5f);
        }
    }

    static {
        Handler handler = new Handler();
    }

    public static final float getDensity() {
        return density;
    }

    /**
     * Setting zero or a negative value makes the next conversion reload both values from display
     * metrics.
     */
    public static final void setDensity(float f) {
        density = f;
    }

    public static final float getScaledDensity() {
        return scaledDensity;
    }

    public static final void setScaledDensity(float f) {
        scaledDensity = f;
    }
}
