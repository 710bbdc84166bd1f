/*
 * Calls the activity's JNI conversions: RGB to CIE 1931 xy under the loaded calibration, HSI to
 * RGB, and CCT with a ducv byte to xy. It also loads calibrations from CSV bytes or a file path. A
 * good load returns 3 and replaces the calibration; a bad one returns a negative number and leaves
 * the previous calibration in place, which the test shows through the xy of pure red.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

/** The JNI conversions against known points, and loading a calibration. */
public class NativeConversionsTest extends AppTestCase {
    /**
     * xy tolerance of 0.001; the white point check uses a tighter 0.0001.
     */
    private static final float TOL = 1e-3f;

    private float[] xy(int r, int g, int b) {
        float[] xy = new float[2];
        main.nativeConvertRgbToXy(new int[]{r, g, b}, xy);
        return xy;
    }

    private int[] rgb(int h, int s, int i) {
        int[] rgb = new int[3];
        main.nativeConvertHsiToRgb(new int[]{h, s, i}, rgb);
        return rgb;
    }

    /**
     * ducv is passed as a char; 128 gives a point on the locus.
     */
    private float[] cct(float kelvin, int ducv) {
        float[] xy = new float[2];
        main.nativeConvertCctToXy(kelvin, (char) ducv, xy);
        return xy;
    }

    /** CIE 1931 xy to CIE 1960 uv. */
    private static double[] uv(float[] xy) {
        // For the 2856 K point 0.4471, 0.4075: d = -0.8942 + 4.89 + 3 = 6.9958, so u ≈ 0.2556 and
        // v ≈ 0.3495.
        double d = -2 * xy[0] + 12 * xy[1] + 3;
        return new double[]{4 * xy[0] / d, 6 * xy[1] / d};
    }

    private int load(String csv) {
        return main.nativeLoadCalibrationData(csv.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void rgbToXyWithStandardCalibration() {
        assertArrayEquals(new float[]{0.695f, 0.302f}, xy(255, 0, 0), TOL);
        assertArrayEquals(new float[]{0.30628f, 0.32192f}, xy(255, 255, 255), 1e-4f);
        // All-zero input gives exactly the same point as full white.
        assertArrayEquals(xy(255, 255, 255), xy(0, 0, 0), 0f);
        // Half red and full blue: each channel adds its X, Y and Z scaled by level / 255.
        assertArrayEquals(new float[]{0.2811f, 0.1139f}, xy(128, 0, 255), TOL);
    }

    @Test
    public void hsiToRgb() {
        assertArrayEquals(new int[]{255, 0, 0}, rgb(0, 100, 100));
        assertArrayEquals(new int[]{0, 255, 0}, rgb(120, 100, 100));
        assertArrayEquals(new int[]{0, 0, 255}, rgb(240, 100, 100));
        // Hue 360 wraps to the same red as hue 0.
        assertArrayEquals(new int[]{255, 0, 0}, rgb(360, 100, 100));
        // With saturation 0, all three channels are 50% of 255 = 127.5, rounded to 128.
        assertArrayEquals(new int[]{128, 128, 128}, rgb(0, 0, 50));
        // The three channels sum to 306 = 3 × 102, and 102 is 40% of 255, so the mean keeps the
        // intensity.
        assertArrayEquals(new int[]{153, 102, 51}, rgb(30, 50, 40));
    }

    @Test
    public void cctToXy() {
        float[] a = cct(2856, 128);
        assertArrayEquals(new float[]{0.4471f, 0.4075f}, a, TOL);
        // ducv 228 moves the point 0.02 off the locus in uv, towards larger v (green); 28 away.
        double[] on = uv(a), green = uv(cct(2856, 228)), magenta = uv(cct(2856, 28));
        assertEquals(0.02, Math.hypot(green[0] - on[0], green[1] - on[1]), 1e-4);
        assertTrue(green[1] > on[1] && magenta[1] < on[1]);
        assertEquals(0.02, Math.hypot(magenta[0] - on[0], magenta[1] - on[1]), 1e-4);
        // Values above 228 give the same point as 228.
        assertArrayEquals(cct(2856, 228), cct(2856, 255), 0f);
        // The temperature is clamped to 1667..25000 K.
        assertArrayEquals(cct(1667, 128), cct(1000, 128), 0f);
        assertArrayEquals(cct(25000, 128), cct(40000, 128), 0f);
        // A point at 10000 K, inside the clamped range.
        assertArrayEquals(new float[]{0.2807f, 0.2883f}, cct(10000, 128), TOL);
    }

    @Test
    public void calibrationLoadKeepsThePreviousOneOnErrors() throws Exception {
        // As the calibration server sends it, without a final line break.
        assertEquals(3, load("Channel,x,y,Y\nR,0.6800,0.3150,24.0\nG,0.2100,0.7000,70.0\nB,0.1400,0.0500,6.5"));
        assertArrayEquals(new float[]{0.68f, 0.315f}, xy(255, 0, 0), TOL);
        // The cases are: empty; header only; no header; B row missing; a number with a letter
        // inside; a row without Y; and a y of 0.
        String[] malformed = {
            "",
            "Channel,x,y,Y\n",
            "R,0.6950,0.3020,26.8\nG,0.1720,0.7040,67.4\nB,0.1360,0.0480,6.1\n",
            "Channel,x,y,Y\nR,0.6950,0.3020,26.8\nG,0.1720,0.7040,67.4\n",
            "Channel,x,y,Y\nR,0.6950,0.3020,26.8\nG,0.1720,0.70x40,67.4\nB,0.1360,0.0480,6.1\n",
            "Channel,x,y,Y\nR,0.6950,0.3020\nG,0.1720,0.7040,67.4\nB,0.1360,0.0480,6.1\n",
            "Channel,x,y,Y\nR,0.6950,0.3020,26.8\nG,0.1720,0.7040,67.4\nB,0.1360,0,6.1\n",
        };
        for (String csv : malformed) {
            assertTrue(csv, load(csv) < 0);
            assertArrayEquals(csv, new float[]{0.68f, 0.315f}, xy(255, 0, 0), TOL);
        }

        // The file does not exist yet, so the load by path fails. Copying the asset there lets it
        // load 3 rows and restores red to 0.695, 0.302.
        File file = new File(main.getFilesDir(), "Standard.csv");
        assertTrue(main.nativeLoadCalibration(file.getPath()) < 0);
        try (InputStream in = main.getAssets().open("calibration/Standard.csv")) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        assertEquals(3, main.nativeLoadCalibration(file.getPath()));
        assertArrayEquals(new float[]{0.695f, 0.302f}, xy(255, 0, 0), TOL);
    }
}
