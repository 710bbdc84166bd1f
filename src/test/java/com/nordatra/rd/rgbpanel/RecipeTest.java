/*
 * Drives the save and load menus through the activity as a user would and checks the recipe CSV on
 * disk and the panel state held by the BleConnection. Panels are set up through the effect screen,
 * saved through the save dialog, then the connection's maps are cleared so that loading must
 * rebuild names, float values, sensor flags, payloads and ack flags from the file alone. The last
 * test calls saveConfig and loadRecipe directly to cover unset panels and a header that does not
 * match.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import com.nordatra.rd.rgbpanel.dialog.Dialogs;
import com.nordatra.rd.rgbpanel.fragment.LoadConfigFragment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving the panels as a recipe CSV and loading it back. */
public class RecipeTest extends AppTestCase {
    /** A device has this folder; Robolectric's external storage starts empty. */
    @Before
    public void storage() {
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
    }

    /** Multi-panel mode: selects only the given panel and taps an effect for it. */
    private void effectOn(int panel, int effect) {
        BleConnection ble = main.getBleController();
        // Notify is switched on and the sensor flags are rewritten before the effect screen opens,
        // so the tap on the list applies to the one panel marked true.
        ble.setNotifyEnabled(true);
        ble.getSensorFlags().clear();
        ble.getSensorFlags().put(panel, true);
        main.findViewById(ViewIds.fragment_lobby_mode_effect).performClick();
        idle();
        RecyclerView list = main.findViewById(ViewIds.fragment_effect_mode_recycler);
        // The adapter position picks the effect, and it is saved as Parameter1, e.g. position 2
        // becomes the row EFFECT,2.0,50.0,100.0.
        list.findViewHolderForAdapterPosition(effect).itemView.performClick();
        main.onBackPressed();
        idle();
    }

    private Dialog saveAs(String name) {
        main.onOptionsItemSelected(main.getMenu().findItem(R.id.action_save_config));
        idle();
        // The latest dialog is the one the menu item just opened; it is returned so callers can
        // check whether it stayed open after Save As.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.menu_save_editText)).setText(name);
        dialog.findViewById(ViewIds.menu_save_btn_SaveAs).performClick();
        idle();
        return dialog;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(recipeFolder(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void saveAsksForNameWritesAndOverwrites() throws Exception {
        effectOn(1, 2);
        // An empty name only shows a toast: the dialog stays up and not even the recipe folder is
        // created.
        Dialog dialog = saveAs("");
        assertEquals("Enter a file name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(recipeFolder().exists());

        dialog = saveAs("r1");
        assertEquals("Setup saved", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        String csv = read("r1.csv");
        assertTrue(csv, csv.startsWith("Mode,Parameter1,Parameter2,Parameter3,\nEFFECT,2.0,50.0,100.0,\nnull,0.0,0.0,0.0,\n"));
        // Seventeen lines: the header plus sixteen rows; the trailing empty string after the final
        // newline is dropped by split.
        assertEquals(17, csv.split("\n").length);

        effectOn(1, 5);
        // Saving under an existing name does not write; the dialog stays and shows the Append
        // button, and the file is compared unchanged before Append is tapped.
        dialog = saveAs("r1");
        assertTrue(dialog.isShowing());
        assertEquals("r1 already exists.", ((TextView) dialog.findViewById(ViewIds.menu_save_message_text)).getText().toString());
        View append = dialog.findViewById(ViewIds.menu_save_btn_append);
        assertEquals(View.VISIBLE, append.getVisibility());
        assertEquals(csv, read("r1.csv"));
        append.performClick();
        idle();
        assertTrue(read("r1.csv").contains("\nEFFECT,5.0,50.0,100.0,\n"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadListsLoadsAndDeletes() throws Exception {
        effectOn(1, 2);
        effectOn(3, 4);
        saveAs("r1");
        saveAs("r2");
        // A file that is not a CSV is left out of the list, which is why the count below is 2.
        new File(recipeFolder(), "notes.txt").createNewFile();
        BleConnection ble = main.getBleController();
        // The payload built for panel 3 while it was set up is kept, to check that loading
        // rebuilds the same bytes.
        byte[] payload3 = ble.getPayloads().get(3);
        ble.getNames().clear();
        ble.getFloatValues().clear();
        ble.getPayloads().clear();
        ble.getSensorFlags().clear();
        // Set to true before loading so the later assertion proves that loading clears panel 3's
        // ack flag.
        ble.getAckFlags().put(3, true);

        main.onOptionsItemSelected(main.getMenu().findItem(R.id.action_load_config));
        idle();
        ListView list = main.findViewById(ViewIds.fragment_load_list);
        assertEquals(2, list.getCount());
        // The list order is not fixed, so the position of r2.csv is looked up before the long
        // click that deletes it.
        int r2 = list.getItemAtPosition(0).equals("r2.csv") ? 0 : 1;
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(r2), r2, r2);
        assertFalse(new File(recipeFolder(), "r2.csv").exists());
        assertEquals(1, list.getCount());
        assertEquals("r1.csv", list.getItemAtPosition(0));

        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals("Setup loaded", ShadowToast.getTextOfLatestToast());
        // A successful load also pops the load fragment, leaving the back stack empty.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("EFFECT", ble.getNames().get(1));
        assertEquals("EFFECT", ble.getNames().get(3));
        // Panel 2 was saved as a null row and reads back as "NA", with its sensor flag false and
        // no payload.
        assertEquals("NA", ble.getNames().get(2));
        assertArrayEquals(new float[] {4, 50, 100}, ble.getFloatValues().get(3), 0);
        assertTrue(ble.getSensorFlags().get(1) && ble.getSensorFlags().get(3));
        assertFalse(ble.getSensorFlags().get(2));
        assertArrayEquals(payload3, ble.getPayloads().get(3));
        assertFalse(ble.getAckFlags().get(3));
        assertFalse(ble.getPayloads().containsKey(2));
    }

    @Test
    public void csvRoundTripOfUnsetPanelsAndBadHeader() throws Exception {
        BleConnection ble = main.getBleController();
        ble.getNames().put(1, "NA");
        ble.getFloatValues().put(1, new float[] {1, 2, 3});
        ble.getNames().put(2, "RGB");
        File file = new File(main.getFilesDir(), "r.csv");
        // saveConfig is called with a freshly inflated save layout and a plain file path,
        // bypassing the dialog and the recipe folder.
        Dialogs.Companion.saveConfig(LayoutInflater.from(main).inflate(R.layout.menu_save, null), ble, file.getPath());
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // NA writes zeros although panel 1 holds 1, 2, 3, and RGB writes zeros with no float
        // values set; panel 3, never set, is written as null.
        assertTrue(csv, csv.contains(",\nNA,0.0,0.0,0.0,\nRGB,0.0,0.0,0.0,\nnull,0.0,0.0,0.0,\n"));

        main.onOptionsItemSelected(main.getMenu().findItem(R.id.action_load_config));
        idle();
        LoadConfigFragment load = (LoadConfigFragment) main.getCurrentFragment();
        ble.getNames().clear();
        ble.getFloatValues().clear();
        // loadRecipe takes the CSV split on commas, so row breaks stay inside the tokens; a
        // renamed header column makes it return false before any map is touched.
        assertFalse(load.loadRecipe(Arrays.asList(csv.replace("Parameter2", "Level").split(","))));
        assertTrue(ble.getNames().isEmpty() && ble.getFloatValues().isEmpty());

        assertTrue(load.loadRecipe(Arrays.asList(csv.split(","))));
        assertEquals("NA", ble.getNames().get(1));
        assertFalse(ble.getSensorFlags().get(1));
        assertArrayEquals(new float[3], ble.getFloatValues().get(1), 0);
        assertEquals("RGB", ble.getNames().get(2));
        assertTrue(ble.getSensorFlags().get(2));
        // An RGB panel comes back with its sensor flag on and an eight-byte payload built during
        // loading.
        assertArrayEquals(new byte[] {49, 0, 0, 0, 0, 0, 0, 0}, ble.getPayloads().get(2));
    }
}
