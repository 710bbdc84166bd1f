/*
 * Checks ConfigStore, the saved per-screen JSON state. Each test builds a new ConfigStore on the
 * Robolectric application context, so state reaches a later store only through config.json in the
 * files directory. putFragment changes memory only; save writes the file, and the constructor
 * reads it back or falls back to the per-tag defaults.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.nordatra.rd.rgbpanel.dialog.ConfigStore;
import java.io.File;
import java.io.FileWriter;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens' saved state: config.json defaults, save and reload, bad files and tags. */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsPerTag() throws Exception {
        // A fresh store returns fixed defaults for each known tag, with keys in the order shown.
        // An unknown tag such as OTHER gives an empty object.
        ConfigStore store = new ConfigStore(context);
        assertEquals("{\"CCT\":6000,\"GM\":0,\"Intensity\":100}", store.getFragment("WHITE").toString());
        assertEquals("{\"x\":0.3,\"y\":0.3,\"Intensity\":100}", store.getFragment("CIE1931").toString());
        assertEquals("{\"H\":0,\"S\":0,\"I\":100}", store.getFragment("HSI").toString());
        assertEquals("{\"R\":0,\"G\":0,\"B\":0}", store.getFragment("RGB").toString());
        assertEquals("{\"Index\":0,\"Intensity\":50,\"GEL\":0}", store.getFragment("GEL").toString());
        assertEquals("{\"Index\":0,\"Speed\":50,\"Intensity\":100}", store.getFragment("EFFECT").toString());
        assertEquals("{\"Index\":0,\"Speed\":50,\"Intensity\":100}", store.getFragment("SCRIPT").toString());
        assertEquals("{}", store.getFragment("OTHER").toString());
    }

    @Test
    public void savedTagsComeBackInANewStore() throws Exception {
        ConfigStore store = new ConfigStore(context);
        // A normal tag is accepted; a blank tag " " makes putFragment return false.
        assertTrue(store.putFragment("GEL", new JSONObject().put("Selection", 4)));
        assertFalse(store.putFragment(" ", new JSONObject().put("Selection", 5)));
        assertTrue(store.save());
        // This put comes after save, so the reloaded store still shows EFFECT's default Index 0.
        store.putFragment("EFFECT", new JSONObject().put("Index", 3));

        ConfigStore reloaded = new ConfigStore(context);
        assertEquals(4, reloaded.getFragment("GEL").getInt("Selection"));
        assertEquals(0, reloaded.getFragment("EFFECT").getInt("Index"));
        // The rejected blank tag never appears in the stored text.
        assertFalse(reloaded.toString().contains("\" \""));
    }

    @Test
    public void malformedFileFallsBackToEmpty() throws Exception {
        File file = new File(context.getFilesDir(), "config.json");
        // Two bad files: JSON cut off in the middle, and a Fragments value that is not an object.
        // Each still yields GEL's default Intensity 50.
        for (String text : new String[] {"{\"Fragments\":{\"GEL\":", "{\"Fragments\":5}"}) {
            try (FileWriter out = new FileWriter(file)) {
                out.write(text);
            }
            assertEquals(50, new ConfigStore(context).getFragment("GEL").getInt("Intensity"));
        }
        // After a bad file, save still writes a readable file that replaces it.
        ConfigStore store = new ConfigStore(context);
        store.putFragment("RGB", new JSONObject().put("R", 9));
        store.save();
        assertEquals(9, new ConfigStore(context).getFragment("RGB").getInt("R"));
    }
}
