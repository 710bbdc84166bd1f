/*
 * Before each test, starts python3's http.server on a free local port, serving
 * stubs/calibration-server, and points the calibration.server system property at it. After the
 * test it restores the property and stops the process. The test calls BleConnection's GATT
 * callback directly. On connect, a calibration CSV named after the panel address with dashes is
 * saved under Calibration and changes the native red point. On disconnect, the GATT is closed, the
 * connection fields are cleared and a dialog is shown.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.widget.TextView;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import com.nordatra.rd.rgbpanel.fragment.BleControllerFragment;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The GattCallback as the panel calls it, with the stand-in calibration server. */
public class GattConnectionTest extends BlePanelTestCase {
    /**
     * The server process, started per test and destroyed after it.
     */
    private Process server;
    /**
     * The property's earlier value, or null if it had none, so the teardown can put it back.
     */
    private String oldServer;

    @Before
    public void startCalibrationServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // redirectErrorStream merges stderr into stdout, and both are discarded.
        server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
                "--directory", "stubs/calibration-server").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to open a TCP connection every 50 ms for up to 20 s; the test fails at once if the
        // process has died or time runs out.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                assertTrue("calibration server did not start", server.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
        // setProperty returns the previous value, kept for restoring in the teardown.
        oldServer = System.setProperty("calibration.server", "http://127.0.0.1:" + port);
    }

    @After
    public void stopCalibrationServer() throws Exception {
        // The earlier value is restored, or the property is removed, so later tests do not see
        // this port.
        if (oldServer != null) System.setProperty("calibration.server", oldServer);
        else System.clearProperty("calibration.server");
        // waitFor makes sure the process has ended before the next test starts another one.
        server.destroy();
        server.waitFor();
    }

    @Test
    public void connectedLoadsCalibrationDiscoveredReturnsToGridDisconnectedResets() throws Exception {
        BleConnection ble = main.getBleController();
        BluetoothGatt gatt = connect(advert("98:02:D8:21:00:01", null, "Panel A", new byte[] {1, 3, 2, 5}, -40));
        // Connected alone, with no discovery callback, is enough to download and load the
        // calibration and return to the controller grid.
        ble.getCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        File calibration = new File(main.getFilesDir(), "Calibration/98-02-D8-21-00-01.csv");
        assertArrayEquals(Files.readAllBytes(new File("stubs/calibration-server/PUBLIC/DS811/98-02-D8-21-00-01.csv").toPath()),
                Files.readAllBytes(calibration.toPath()));
        // Red now sits at the downloaded file's point 0.68, 0.315 instead of the standard 0.695,
        // 0.302.
        assertArrayEquals(new float[] {0.68f, 0.315f}, redPoint(), 0.0005f);
        assertSame(ble.getService().getCharacteristic(ble.getCharacteristicUuid()), ble.getCharacteristic());
        assertTrue(main.getCurrentFragment() instanceof BleControllerFragment);
        assertTrue(((TextView) main.findViewById(ViewIds.fragment_ble_controller_btn1_lb1)).getText().toString().endsWith("#Panel A"));

        ble.getCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(ble.getGatt());
        assertNull(ble.getDevice());
        assertNull(ble.getCharacteristic());
        // The joined text is the dialog's title, message and button, each followed by '|'.
        assertEquals("Bluetooth|Bluetooth is disconnected!|OK|", joined(ShadowDialog.getLatestDialog().getWindow().getDecorView()));

        gatt = connect(advert("98:02:D8:21:00:02", null, "Panel B", new byte[] {1, 4, 2, 5}, -40));
        ble.getCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // After another panel connects, red reads the standard 0.695, 0.302 again, not the
        // previous panel's point, and this is checked without running the looper.
        assertArrayEquals(new float[] {0.695f, 0.302f}, redPoint(), 0.0005f);
    }

    /**
     * Gives the xy of pure red through the native converter, showing which calibration is loaded.
     */
    private float[] redPoint() {
        float[] xy = new float[2];
        main.nativeConvertRgbToXy(new int[] {255, 0, 0}, xy);
        return xy;
    }
}
