/*
 * Walks each colour screen through its bar, typed-value and return paths, checking the labels, the
 * computed CIE x and y, and the 8-byte command left in the connection's buffer. Each test then
 * switches to multi-panel mode and moves one bar, expecting the new command only in panel 1's
 * payload while the single-panel buffer keeps the last single-panel command. Typed values outside
 * a field's range, and unparseable ones, leave the bar and the buffer as they were.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import java.util.Locale;
import org.junit.Test;

/**
 * The RGB, HSI, CCT and CIE 1931 screens, each ending with its multi-panel path
 * (ColorSelectionFragment.applyColorMode).
 */
public class ColourScreensTest extends AppTestCase {

    /**
     * Generic so each caller gets the view type it needs without a cast.
     */
    private <T extends View> T v(int id) {
        return main.findViewById(id);
    }

    private void open(int lobbyButton) {
        v(lobbyButton).performClick();
        idle();
    }

    /**
     * Setting progress runs the bar's change listener, which sends the new command; idling lets
     * posted UI work finish before the next check.
     */
    private void bar(int id, int progress) {
        ((SeekBar) v(id)).setProgress(progress);
        idle();
    }

    private int progress(int id) {
        return ((SeekBar) v(id)).getProgress();
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /** Taps a value label, types into the one-line editor and presses Done. */
    private void type(int label, int editor, String value) {
        v(label).performClick();
        EditText edit = v(editor);
        edit.setText(value);
        // Calling onEditorAction directly fires the editor's action listener as the keyboard's
        // Done key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private void assertXy(int xField, int yField, String x, String y) {
        assertEquals(x, text(xField));
        assertEquals(y, text(yField));
    }

    /**
     * The buffer holds the last single-panel command, so assertions read the bytes a single panel
     * would receive.
     */
    private byte[] sent() {
        return main.getBleController().getBuffer();
    }

    /** Multi-panel mode with panels 1 and 2 selected and panel 2 locked; panel 3 is unselected. */
    private BleConnection multiPanel() {
        BleConnection ble = main.getBleController();
        // Writes the flags directly rather than through the grid, so each screen test needs no BLE
        // menu round trip.
        ble.setNotifyEnabled(true);
        ble.getSensorFlags().put(1, true);
        ble.getSensorFlags().put(2, true);
        ble.getAckFlags().put(2, true);
        return ble;
    }

    /** Only panel 1 got the command; the single-panel buffer is left as it was. */
    private void assertPanelOne(BleConnection ble, String mode, byte[] single, byte[] cmd) {
        assertEquals(mode, ble.getNames().get(1));
        assertArrayEquals(cmd, ble.getPayloads().get(1));
        assertNull(ble.getPayloads().get(2));
        assertNull(ble.getPayloads().get(3));
        assertArrayEquals(single, sent());
    }

    @Test
    public void rgbScreen() {
        open(ViewIds.fragment_lobby_mode_rgb);
        bar(ViewIds.fragment_rgb_mode_r_bar, 255);
        assertEquals("255", text(ViewIds.fragment_rgb_mode_r_text));
        // Red 255 alone gives CIE x 0.695, y 0.302. The command's first byte is 49 for RGB, and -1
        // is 255 as a signed byte.
        assertXy(ViewIds.fragment_rgb_mode_x_text, ViewIds.fragment_rgb_mode_y_text, "0.695", "0.302");
        assertArrayEquals(new byte[]{49, -1, 0, 0, 0, 0, 0, 0}, sent());

        // Green typed as 100 moves the bar and is sent at once; 256 is then rejected, so the bar
        // stays at 100.
        type(ViewIds.fragment_rgb_mode_g_text, ViewIds.editTextRGB, "100");
        assertEquals(100, progress(ViewIds.fragment_rgb_mode_g_bar));
        assertArrayEquals(new byte[]{49, -1, 100, 0, 0, 0, 0, 0}, sent());
        type(ViewIds.fragment_rgb_mode_g_text, ViewIds.editTextRGB, "256");
        assertEquals(100, progress(ViewIds.fragment_rgb_mode_g_bar));

        main.onBackPressed(); // to the lobby, through the HSI screen, which keeps its own settings
        idle();
        open(ViewIds.fragment_lobby_mode_hsi);
        main.onBackPressed();
        idle();
        open(ViewIds.fragment_lobby_mode_rgb);
        // The RGB screen must restore its own red and green after the HSI screen was shown in
        // between.
        assertEquals(255, progress(ViewIds.fragment_rgb_mode_r_bar));
        assertEquals("255", text(ViewIds.fragment_rgb_mode_r_text));
        assertEquals("100", text(ViewIds.fragment_rgb_mode_g_text));

        BleConnection ble = multiPanel();
        bar(ViewIds.fragment_rgb_mode_b_bar, 7);
        assertPanelOne(ble, "RGB", new byte[]{49, -1, 100, 0, 0, 0, 0, 0}, new byte[]{49, -1, 100, 7, 0, 0, 0, 0});
        // Multi-panel mode also stores panel 1's raw R, G, B values as floats.
        assertArrayEquals(new float[]{255, 100, 7}, ble.getFloatValues().get(1), 0f);
    }

    @Test
    public void hsiScreen() {
        open(ViewIds.fragment_lobby_mode_hsi);
        bar(ViewIds.fragment_hsi_mode_s_bar, 100);
        bar(ViewIds.fragment_hsi_mode_i_bar, 100);
        bar(ViewIds.fragment_hsi_mode_h_bar, 120);
        assertEquals("120", text(ViewIds.fragment_hsi_mode_h_text));
        assertXy(ViewIds.fragment_hsi_mode_x_text, ViewIds.fragment_hsi_mode_y_text, "0.172", "0.704");
        // The HSI command starts with 52. Hue 120 is sent as two bytes, high then low (here 0 and
        // 120), followed by saturation and intensity.
        assertArrayEquals(new byte[]{52, 0, 120, 100, 100, 0, 0, 0}, sent());

        type(ViewIds.fragment_hsi_mode_h_text, ViewIds.editTextHSI, "360");
        assertEquals(360, progress(ViewIds.fragment_hsi_mode_h_bar));
        assertXy(ViewIds.fragment_hsi_mode_x_text, ViewIds.fragment_hsi_mode_y_text, "0.695", "0.302");
        // Hue 360 gives the same x, y as pure red and is sent as 1 and 104, since 1*256+104 = 360.
        assertArrayEquals(new byte[]{52, 1, 104, 100, 100, 0, 0, 0}, sent());
        type(ViewIds.fragment_hsi_mode_s_text, ViewIds.editTextHSI, "101");
        // Saturation 101 exceeds the range, so the bar stays at 100.
        assertEquals(100, progress(ViewIds.fragment_hsi_mode_s_bar));

        // Leaving for the panel grid and coming back must restore hue, its label and intensity.
        leaveAndReturn();
        assertEquals(360, progress(ViewIds.fragment_hsi_mode_h_bar));
        assertEquals("360", text(ViewIds.fragment_hsi_mode_h_text));
        assertEquals("100", text(ViewIds.fragment_hsi_mode_i_text));

        BleConnection ble = multiPanel();
        bar(ViewIds.fragment_hsi_mode_i_bar, 50);
        assertPanelOne(ble, "HSI", new byte[]{52, 1, 104, 100, 100, 0, 0, 0}, new byte[]{52, 1, 104, 100, 50, 0, 0, 0});
    }

    @Test
    public void cctScreen() {
        open(ViewIds.fragment_lobby_mode_cct);
        bar(ViewIds.fragment_cct_mode_isi_bar, 80);
        bar(ViewIds.fragment_cct_mode_cct_bar, 56);
        assertEquals("2856", text(ViewIds.fragment_cct_mode_cct_text));
        assertXy(ViewIds.fragment_cct_mode_x_text, ViewIds.fragment_cct_mode_y_text, "0.447", "0.408");
        // CCT bar 56 gives 2800+56 = 2856 K, sent as 11 and 40 (11*256+40). Byte 3 is 128 at GM 0,
        // and intensity 80 follows.
        assertArrayEquals(new byte[]{50, 11, 40, (byte) 128, 80, 0, 0, 0}, sent());
        bar(ViewIds.fragment_cct_mode_gm_bar, 150);
        assertEquals("0.50", text(ViewIds.fragment_cct_mode_gm_text));
        // GM bar 150 is (150-100)/100 = 0.50, and byte 3 becomes 128 + 100*0.50 = 178.
        assertEquals((byte) 178, sent()[3]);

        // The editor keeps CCT in 2800..10000, |GM| <= 1 and intensity <= 100.
        type(ViewIds.fragment_cct_mode_cct_text, ViewIds.editTextCCT, "10001");
        type(ViewIds.fragment_cct_mode_cct_text, ViewIds.editTextCCT, "2799");
        // Both out-of-range temperatures are rejected, so the bar still reads 56.
        assertEquals(56, progress(ViewIds.fragment_cct_mode_cct_bar));
        type(ViewIds.fragment_cct_mode_cct_text, ViewIds.editTextCCT, "10000");
        // The bar position is CCT minus 2800, so 10000 K sits at 7200.
        assertEquals(7200, progress(ViewIds.fragment_cct_mode_cct_bar));
        type(ViewIds.fragment_cct_mode_gm_text, ViewIds.editTextCCT, "1.01");
        assertEquals(150, progress(ViewIds.fragment_cct_mode_gm_bar));
        type(ViewIds.fragment_cct_mode_gm_text, ViewIds.editTextCCT, "-1");
        assertEquals(0, progress(ViewIds.fragment_cct_mode_gm_bar));
        type(ViewIds.fragment_cct_mode_isi_text, ViewIds.editTextCCT, "101");
        assertEquals(80, progress(ViewIds.fragment_cct_mode_isi_bar));
        type(ViewIds.fragment_cct_mode_isi_text, ViewIds.editTextCCT, "100");
        // 10000 K is sent as 39 and 16 (39*256+16), GM -1 as 128-100 = 28, and intensity as 100.
        assertArrayEquals(new byte[]{50, 39, 16, 28, 100, 0, 0, 0}, sent());

        leaveAndReturn();
        assertEquals("10000", text(ViewIds.fragment_cct_mode_cct_text));
        // GM shows two decimals, and bar 0 is GM -1.00.
        assertEquals("-1.00", text(ViewIds.fragment_cct_mode_gm_text));
        assertEquals(0, progress(ViewIds.fragment_cct_mode_gm_bar));
        assertEquals("100", text(ViewIds.fragment_cct_mode_isi_text));

        BleConnection ble = multiPanel();
        bar(ViewIds.fragment_cct_mode_isi_bar, 5);
        assertPanelOne(ble, "CCT", new byte[]{50, 39, 16, 28, 100, 0, 0, 0}, new byte[]{50, 39, 16, 28, 5, 0, 0, 0});
    }

    @Test
    public void cieScreen() {
        open(ViewIds.fragment_lobby_mode_cie1931);
        // Defaults x 0.3, y 0.3, intensity 100 are sent on opening.
        assertArrayEquals(new byte[]{51, 1, 44, 1, 44, 100, 0, 0}, sent());

        // The chart image is 882x887 px with (0, 0) at (48, 853) and 104 x 95 px per 0.1.
        View chart = v(ViewIds.fragment_cie1931_mode_cie1931);
        Rect r = new Rect();
        chart.getGlobalVisibleRect(r);
        // Converts image pixels to screen pixels. 48+3*104 image px from the left edge is x 0.3,
        // and 853-6*95 image px down is y 0.6, each scaled by the view's size over the image's.
        float px = r.left + (48 + 3 * 104) * r.width() / 882f;
        float py = r.top + (853 - 6 * 95) * r.height() / 887f;
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        assertXy(ViewIds.fragment_cie1931_mode_x_text, ViewIds.fragment_cie1931_mode_y_text, "0.300", "0.600");
        // x and y go as thousandths in two bytes each, high byte first: 300 is 1,44 and 600 is
        // 2,88.
        assertArrayEquals(new byte[]{51, 1, 44, 2, 88, 100, 0, 0}, sent());

        // A typed x or y is sent at once; y at or above 0.9 falls back to the shown value.
        type(ViewIds.fragment_cie1931_mode_x_text, ViewIds.fragment_cie1931_mode_editText, "0.45");
        // 0.45 is 450 = 1*256+194, and 194 shows as -62 as a signed byte.
        assertArrayEquals(new byte[]{51, 1, -62, 2, 88, 100, 0, 0}, sent());
        type(ViewIds.fragment_cie1931_mode_y_text, ViewIds.fragment_cie1931_mode_editText, "0.95");
        // So does input that is no number.
        type(ViewIds.fragment_cie1931_mode_x_text, ViewIds.fragment_cie1931_mode_editText, ".");
        type(ViewIds.fragment_cie1931_mode_y_text, ViewIds.fragment_cie1931_mode_editText, ".");
        // After 0.95 and the two '.' inputs, the shown values are unchanged.
        assertXy(ViewIds.fragment_cie1931_mode_x_text, ViewIds.fragment_cie1931_mode_y_text, "0.450", "0.600");
        type(ViewIds.fragment_cie1931_mode_y_text, ViewIds.fragment_cie1931_mode_editText, "0.61");
        // y 0.61 goes as 610 = 2*256+98.
        assertArrayEquals(new byte[]{51, 1, -62, 2, 98, 100, 0, 0}, sent());
        type(ViewIds.fragment_cie1931_mode_y_text, ViewIds.fragment_cie1931_mode_editText, "0.6");
        bar(ViewIds.fragment_cie1931_mode_isi_bar, 50);
        assertEquals("50", text(ViewIds.fragment_cie1931_mode_isi_text));
        // Intensity 50 fills byte 5, after the four coordinate bytes.
        assertArrayEquals(new byte[]{51, 1, -62, 2, 88, 50, 0, 0}, sent());

        // Replacing the buffer with zeros first shows that returning to the screen sends the
        // command again.
        main.getBleController().setBuffer(new byte[8]);
        leaveAndReturn();
        assertXy(ViewIds.fragment_cie1931_mode_x_text, ViewIds.fragment_cie1931_mode_y_text, "0.450", "0.600");
        assertEquals("50", text(ViewIds.fragment_cie1931_mode_isi_text));
        assertArrayEquals(new byte[]{51, 1, -62, 2, 88, 50, 0, 0}, sent());

        BleConnection ble = multiPanel();
        bar(ViewIds.fragment_cie1931_mode_isi_bar, 20);
        assertPanelOne(ble, "CIE", new byte[]{51, 1, -62, 2, 88, 50, 0, 0}, new byte[]{51, 1, -62, 2, 88, 20, 0, 0});
    }

    @Test
    public void cieEditorTakesTheShownValueUnderACommaLocale() {
        // The default locale is changed for this test and restored in finally, so later tests keep
        // their locale.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            open(ViewIds.fragment_lobby_mode_cie1931);
            // Done on the value the editor is opened with.
            type(ViewIds.fragment_cie1931_mode_x_text, ViewIds.fragment_cie1931_mode_editText, "0,300");
            assertXy(ViewIds.fragment_cie1931_mode_x_text, ViewIds.fragment_cie1931_mode_y_text, "0,300", "0,300");
        } finally {
            Locale.setDefault(old);
        }
    }
}
