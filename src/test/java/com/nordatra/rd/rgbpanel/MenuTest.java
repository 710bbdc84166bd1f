/*
 * Covers the options menu and the floating button: the info dialog, firmware update offline and
 * with a connected panel, the test-string write, and the CCT save popup with its load screen.
 * connectPanel plays a panel by injecting a GATT, service and characteristic into BleConnection.
 * Its callback records each non-zero write and passes the completion on to the app's own callback,
 * so write chains such as the firmware blocks continue as they would with a real panel. select and
 * await run the main looper so dialogs and fragments settle before assertions.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import com.nordatra.rd.rgbpanel.data.PacketParser;
import com.nordatra.rd.rgbpanel.dialog.Dialogs;
import com.nordatra.rd.rgbpanel.fragment.CctModeFragment;
import com.nordatra.rd.rgbpanel.fragment.LoadConfigFragment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** App info, firmware update, the floating button and the menu callbacks. */
public class MenuTest extends AppTestCase {
    @Test
    public void appInfoShowsAppAndFirmwareVersions() {
        select(R.id.action_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog shows the app version with its build, and the firmware version.
        assertEquals("APP Version: 1.3.1 (b0)", ((TextView) info.findViewById(R.id.menu_appinfo_appver)).getText().toString());
        assertEquals("FW Version: 1.0", ((TextView) info.findViewById(R.id.menu_appinfo_fwver)).getText().toString());
    }

    @Test
    public void firmwareUpdateOfflineSaysSo() {
        // With no panel connected, the dialog shows the offline text and no firmware packets are
        // prepared.
        select(R.id.action_fw_update);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.firmware_update_info_offline)));
        assertNull(main.getBleController().getPackets());
    }

    @Test
    public void firmwareUpdateStreamsEveryBlockWithProgressAndEndsWithDone() throws Exception {
        // The expected blocks come from PacketParser over the same asset. The bar's maximum is set
        // to their count, each block must arrive in order, and progress must reach the maximum by
        // the time the dialog says Done.
        List<byte[]> written = connectPanel();
        select(R.id.action_fw_update);
        ProgressBar bar = Dialogs.Companion.getProgressBar();
        List<byte[]> blocks = new PacketParser(asset("firmware/update.bin")).getCommands();
        assertEquals(blocks.size(), bar.getMax());

        assertTrue(await(() -> texts(ShadowDialog.getLatestDialog()).contains("Done")));
        assertEquals(blocks.size(), written.size());
        for (int i = 0; i < blocks.size(); i++) assertArrayEquals(blocks.get(i), written.get(i));
        assertEquals(blocks.size(), bar.getProgress());
    }

    @Test
    public void fabShowsSnackbarAndWritesTestStringToConnectedPanel() {
        View fab = main.findViewById(ViewIds.fab);
        fab.performClick();
        idle();
        // The snackbar text is found anywhere in the window's views.
        assertTrue(texts(main.getWindow().getDecorView()).contains("Replace with your own action"));

        // A stream write is in flight, so only the button writes until the panel answers it.
        main.getBleController().setWritePending(true);
        List<byte[]> written = connectPanel();
        fab.performClick();
        // Only the button's write is recorded, as one 128-character string.
        assertEquals(1, written.size());
        String sent = new String(written.get(0));
        assertEquals(128, sent.length());
        // The letters a to x repeat, so the character at position 24 is 'a' again.
        assertTrue(sent.startsWith("abcdefghijklmnopqrstuvwxabcd"));
    }

    @Test
    public void cctSavePopupShowsSummaryAndOpensLoadSetup() throws Exception {
        // The save item is hidden on the lobby and visible on the CCT screen.
        assertFalse(main.getMenu().findItem(R.id.action_save).isVisible());
        main.findViewById(ViewIds.fragment_lobby_mode_cct).performClick();
        idle();
        assertTrue(main.getMenu().findItem(R.id.action_save).isVisible());
        select(R.id.action_save);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        assertEquals(main.getString(R.string.action_load_config), popup.getMenu().findItem(R.id.action_load_config).getTitle());
        // The popup's listener is called directly with the save item. That shows a toast and a
        // dialog whose summary holds the CCT defaults 6000, GM 0.00 and brightness 100, with x
        // 0.322, y 0.332.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_save_config));
        idle();
        assertEquals(main.getString(R.string.action_save_config), ShadowToast.getTextOfLatestToast());
        List<String> shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown.contains(main.getString(R.string.action_save_config)));
        assertTrue(shown.toString(), shown.contains("CCT\n\tx: 0.322, y: 0.332\n\tCCT: 6000\n\tGM: 0.00\n\tBrightness: 100"));

        // One empty recipe file is enough for the load screen to list it at position 0. Back then
        // returns to the CCT screen rather than the lobby.
        recipeFolder().mkdirs();
        assertTrue(new File(recipeFolder(), "r1.csv").createNewFile());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_load_config));
        idle();
        assertTrue(main.getCurrentFragment() instanceof LoadConfigFragment);
        assertEquals("r1.csv", ((ListView) main.findViewById(ViewIds.fragment_load_list)).getItemAtPosition(0));
        main.onBackPressed();
        idle();
        assertTrue(main.getCurrentFragment() instanceof CctModeFragment);
    }

    /**
     * Calls the activity's menu handler directly rather than through the action bar, then runs the
     * looper.
     */
    private void select(int id) {
        main.onOptionsItemSelected(main.getMenu().findItem(id));
        idle();
    }

    /** Plays a connected panel: a GATT answering every write; returns the non-zero values written. */
    private List<byte[]> connectPanel() {
        BleConnection ble = main.getBleController();
        // A synchronized list, so adds from a write callback and reads from the test body do not
        // race.
        List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        BluetoothGattCallback app = ble.getCallback();
        BluetoothGattCallback panel = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                // All-zero values are skipped, and clone keeps a copy apart from the
                // characteristic's own array.
                if (!Arrays.equals(value, new byte[value.length])) written.add(value.clone());
                // Forwarding lets the app's callback handle each completion as if the panel had
                // answered it.
                app.onCharacteristicWrite(gatt, c, status);
            }
        };
        // The GATT comes from connectGatt on the default adapter with this recording callback. The
        // service and characteristic use the app's own UUIDs and are set directly, without
        // discovery.
        ble.setGatt(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("98:02:D8:21:00:01")
                .connectGatt(main, false, panel));
        BluetoothGattService service = new BluetoothGattService(ble.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(ble.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        ble.setService(service);
        ble.setCharacteristic(characteristic);
        return written;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one already true returns at once without
        // running the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        return condition.getAsBoolean();
    }

    /**
     * Reads the asset one byte at a time until read returns -1.
     */
    private byte[] asset(String name) throws Exception {
        try (InputStream in = main.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) out.write(b);
            return out.toByteArray();
        }
    }

    /**
     * Collects the texts of the dialog's views through the overload that takes a view.
     */
    private static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

}
