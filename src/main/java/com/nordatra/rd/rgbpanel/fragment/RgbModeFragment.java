/*
 * Lets the user set a colour with three red, green and blue sliders, and mirrors every change to a
 * preview image, to the BLE controller and to x/y chromaticity fields. Tapping a channel's value
 * label swaps the three slider rows for one text editor; confirming with Done writes the number
 * back to that slider and brings the rows back. onPause stores the three slider positions in the
 * activity's config. onResume attaches the listeners before reading the positions back, so the
 * restored values pass through onProgressChanged. Views are fetched through getCachedView, whose
 * map is emptied when the view tree is destroyed.
 */
package com.nordatra.rd.rgbpanel.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import com.nordatra.rd.rgbpanel.R;
import com.nordatra.rd.rgbpanel.ViewIds;
import com.nordatra.rd.rgbpanel.ble.ColorCommands;
import com.nordatra.rd.rgbpanel.dialog.ConfigStore;

public final class RgbModeFragment
extends ColorSelectionFragment
implements SeekBar.OnSeekBarChangeListener,
View.OnClickListener {
    /**
     * Maps a view id (boxed int) to its View. It lives only as long as the current view tree, so
     * it is cleared in onDestroyView().
     */
    private HashMap viewCache;

    public RgbModeFragment() {
        this.setBleVisible(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView() so that later lookups go to findViewById again instead
        // of returning views from an old tree.
        this.clearCache();
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            JSONObject state = new JSONObject();
            // The channels are saved under these three keys inside the RGB entry. onResume() reads the
            // same keys, so both methods must change together.
            String redKey = ConfigStore.keys.getIntensityKey();
            SeekBar redBar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_r_bar);
            state.put(redKey, redBar.getProgress());
            String greenKey = ConfigStore.keys.getCctKey();
            SeekBar greenBar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_g_bar);
            state.put(greenKey, greenBar.getProgress());
            String blueKey = ConfigStore.keys.getYKey();
            SeekBar blueBar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_b_bar);
            state.put(blueKey, blueBar.getProgress());
            // save() is called after putFragment so that what it writes includes the new RGB
            // entry.
            this.getMainActivity().getConfig().putFragment(ConfigStore.keys.getRgbKey(), state);
            this.getMainActivity().getConfig().save();
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException; sneakyThrow rethrows whatever was
            // caught unchanged, so onPause does not need to declare it.
            throw RgbModeFragment.sneakyThrow(thrown);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = this.getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.lobby_mode_rgb);
        }
        if ((actionBar = this.getMainActivity().getSupportActionBar()) != null) {
            actionBar.setSubtitle(R.string.lobby_group2);
        }
        ((SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_r_bar)).setOnSeekBarChangeListener(this);
        ((SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_g_bar)).setOnSeekBarChangeListener(this);
        ((SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_b_bar)).setOnSeekBarChangeListener(this);
        ((TextView)this.getCachedView(ViewIds.fragment_rgb_mode_r_text)).setOnClickListener(this);
        ((TextView)this.getCachedView(ViewIds.fragment_rgb_mode_g_text)).setOnClickListener(this);
        ((TextView)this.getCachedView(ViewIds.fragment_rgb_mode_b_text)).setOnClickListener(this);
        ((EditText)this.getCachedView(ViewIds.editTextRGB)).setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                EditText editText;
                CharSequence input;
                int value;
                // Only the Done action is handled here. Any other action returns false so that the
                // default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The letter that onClick put in this label decides which slider gets the
                    // value. If the label holds none of R, G or B, no slider is changed, but the
                    // editor still closes.
                    CharSequence channel = ((TextView)RgbModeFragment.this.getCachedView(ViewIds.textViewRGB)).getText();
                    SeekBar seekBar = null;
                    if (channel != null && channel.equals("R")) {
                        editText = (EditText)RgbModeFragment.this.getCachedView(ViewIds.editTextRGB);
                        input = editText.getText();
                        // empty or out-of-range input falls back to the current value
                        if (input == null || input.length() == 0) {
                            value = 256;
                        } else {
                            value = Integer.parseInt(editText.getText().toString());
                        }
                        // For example, input 300 is replaced by the label's current text, say 120,
                        // so the slider is set back to 120. An empty field takes the same path
                        // through the 256 value above.
                        if (value > 255) {
                            TextView current = (TextView)RgbModeFragment.this.getCachedView(ViewIds.fragment_rgb_mode_r_text);
                            editText.setText(current.getText());
                        }
                        seekBar = (SeekBar)RgbModeFragment.this.getCachedView(ViewIds.fragment_rgb_mode_r_bar);
                    } else if (channel != null && channel.equals("G")) {
                        editText = (EditText)RgbModeFragment.this.getCachedView(ViewIds.editTextRGB);
                        input = editText.getText();
                        if (input == null || input.length() == 0) {
                            value = 256;
                        } else {
                            value = Integer.parseInt(editText.getText().toString());
                        }
                        if (value > 255) {
                            TextView current = (TextView)RgbModeFragment.this.getCachedView(ViewIds.fragment_rgb_mode_g_text);
                            editText.setText(current.getText());
                        }
                        seekBar = (SeekBar)RgbModeFragment.this.getCachedView(ViewIds.fragment_rgb_mode_g_bar);
                    } else if (channel != null && channel.equals("B")) {
                        editText = (EditText)RgbModeFragment.this.getCachedView(ViewIds.editTextRGB);
                        input = editText.getText();
                        if (input == null || input.length() == 0) {
                            value = 256;
                        } else {
                            value = Integer.parseInt(editText.getText().toString());
                        }
                        if (value > 255) {
                            TextView current = (TextView)RgbModeFragment.this.getCachedView(ViewIds.fragment_rgb_mode_b_text);
                            editText.setText(current.getText());
                        }
                        seekBar = (SeekBar)RgbModeFragment.this.getCachedView(ViewIds.fragment_rgb_mode_b_bar);
                    }
                    if (seekBar != null) {
                        editText = (EditText)RgbModeFragment.this.getCachedView(ViewIds.editTextRGB);
                        // The editor text is parsed again rather than using value, because it may
                        // have been reset to the label text above. setProgress then fires
                        // onProgressChanged, which updates the label and sends the colour.
                        seekBar.setProgress(Integer.parseInt(editText.getText().toString()));
                    }
                } else {
                    return false;
                }
                // Closes the single-channel editor and shows the three channel rows again. This
                // reverses the swap done in onClick.
                LinearLayout layout = (LinearLayout)RgbModeFragment.this.getCachedView(ViewIds.LLRGB);
                layout.setVisibility(View.GONE);
                layout = (LinearLayout)RgbModeFragment.this.getCachedView(ViewIds.LLR);
                layout.setVisibility(View.VISIBLE);
                layout = (LinearLayout)RgbModeFragment.this.getCachedView(ViewIds.LLG);
                layout.setVisibility(View.VISIBLE);
                layout = (LinearLayout)RgbModeFragment.this.getCachedView(ViewIds.LLB);
                layout.setVisibility(View.VISIBLE);
                RgbModeFragment fragment = RgbModeFragment.this;
                editText = (EditText)fragment.getCachedView(ViewIds.editTextRGB);
                fragment.hideKeyboard(editText);
                return true;
            }
        });
        // A key that was never saved reads as 0, so each missing channel starts at zero.
        JSONObject state = this.getMainActivity().getConfig().getFragment(ConfigStore.keys.getRgbKey());
        int red = state.optInt(ConfigStore.keys.getIntensityKey(), 0);
        int green = state.optInt(ConfigStore.keys.getCctKey(), 0);
        int blue = state.optInt(ConfigStore.keys.getYKey(), 0);
        // The listeners were attached above, so each setProgress that changes a bar's value runs
        // onProgressChanged. That keeps the labels, preview, device output and x/y fields in line
        // with the restored colour.
        SeekBar seekBar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_r_bar);
        seekBar.setProgress(red);
        SeekBar greenBar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_g_bar);
        greenBar.setProgress(green);
        SeekBar blueBar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_b_bar);
        blueBar.setProgress(blue);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_rgb_mode, viewGroup, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Returns the view for id from the current view tree, or null while the fragment has no view.
     * Each result is stored on first use, so later calls skip findViewById until clearCache runs.
     * The map is created lazily on the first call.
     */
    public View getCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View)this.viewCache.get(id);
        // A null result from findViewById is stored too, but get then returns null, so the lookup
        // is simply repeated on the next call.
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void clearCache() {
        // Empties the map but keeps the instance, so the next view tree refills the same map.
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onClick(View view) {
        EditText editText;
        TextView textView;
        // The clicked view is matched by identity against the cached channel labels. The letter
        // written to textViewRGB is what the editor's Done handler reads later to pick the slider.
        if (view == this.getCachedView(ViewIds.fragment_rgb_mode_r_text)) {
            TextView label = (TextView)this.getCachedView(ViewIds.textViewRGB);
            label.setText("R");
            editText = (EditText)this.getCachedView(ViewIds.editTextRGB);
            textView = (TextView)this.getCachedView(ViewIds.fragment_rgb_mode_r_text);
            editText.setText(textView.getText());
        } else if (view == this.getCachedView(ViewIds.fragment_rgb_mode_g_text)) {
            TextView label = (TextView)this.getCachedView(ViewIds.textViewRGB);
            label.setText("G");
            editText = (EditText)this.getCachedView(ViewIds.editTextRGB);
            textView = (TextView)this.getCachedView(ViewIds.fragment_rgb_mode_g_text);
            editText.setText(textView.getText());
        } else if (view == this.getCachedView(ViewIds.fragment_rgb_mode_b_text)) {
            TextView label = (TextView)this.getCachedView(ViewIds.textViewRGB);
            label.setText("B");
            editText = (EditText)this.getCachedView(ViewIds.editTextRGB);
            textView = (TextView)this.getCachedView(ViewIds.fragment_rgb_mode_b_text);
            editText.setText(textView.getText());
        }
        // Shows the editor row and hides all three channel rows. The Done handler reverses this.
        LinearLayout layout = (LinearLayout)this.getCachedView(ViewIds.LLRGB);
        layout.setVisibility(View.VISIBLE);
        layout = (LinearLayout)this.getCachedView(ViewIds.LLR);
        layout.setVisibility(View.GONE);
        layout = (LinearLayout)this.getCachedView(ViewIds.LLG);
        layout.setVisibility(View.GONE);
        layout = (LinearLayout)this.getCachedView(ViewIds.LLB);
        layout.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView textView;
        // Only the label of the moved bar is rewritten, but the colour below is rebuilt from all
        // three bars, so it reflects the full current state.
        if (seekBar == this.getCachedView(ViewIds.fragment_rgb_mode_r_bar)) {
            textView = (TextView)this.getCachedView(ViewIds.fragment_rgb_mode_r_text);
            textView.setText(String.valueOf(progress));
        } else if (seekBar == this.getCachedView(ViewIds.fragment_rgb_mode_g_bar)) {
            textView = (TextView)this.getCachedView(ViewIds.fragment_rgb_mode_g_text);
            textView.setText(String.valueOf(progress));
        } else if (seekBar == this.getCachedView(ViewIds.fragment_rgb_mode_b_bar)) {
            textView = (TextView)this.getCachedView(ViewIds.fragment_rgb_mode_b_text);
            textView.setText(String.valueOf(progress));
        }
        SeekBar bar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_r_bar);
        int red = bar.getProgress();
        bar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_g_bar);
        int green = bar.getProgress();
        bar = (SeekBar)this.getCachedView(ViewIds.fragment_rgb_mode_b_bar);
        int blue = bar.getProgress();
        // Color.rgb packs the channels into an ARGB int with alpha 255. For example, 255, 128, 0
        // gives 0xFFFF8000.
        int color = Color.rgb(red, green, blue);
        ((ImageView)this.getCachedView(ViewIds.fragment_rgb_mode_color)).setColorFilter(color, PorterDuff.Mode.ADD);
        // When notifications are enabled, the three values go to applyColorMode as floats.
        // Otherwise a command built by ColorCommands.fromRgb is placed in the controller's buffer.
        if (this.getMainActivity().getBleController().isNotifyEnabled()) {
            this.applyColorMode("RGB", new float[]{red, green, blue});
        } else {
            // Each byte cast keeps the low eight bits. For example, 200 becomes -56, which has the
            // same bit pattern 0xC8.
            this.getMainActivity().getBleController().setBuffer(ColorCommands.fromRgb((byte)red, (byte)green, (byte)blue));
        }
        int[] rgb = new int[]{red, green, blue};
        float[] xy = new float[2];
        // nativeConvertRgbToXy fills xy in place. Index 0 is read as x and index 1 as y by the
        // fields below.
        this.getMainActivity().nativeConvertRgbToXy(rgb, xy);
        // round the chromaticity coordinates to three decimals
        float scale = 1000;
        // For example, 0.31271 times 1000 is 312.71, rint gives 313.0, and dividing by 1000 gives
        // 0.313. rint rounds an exact half to the even neighbour.
        xy[0] = (float)Math.rint(xy[0] * scale) / scale;
        xy[1] = (float)Math.rint(xy[1] * scale) / scale;
        EditText xText = (AppCompatEditText)this.getCachedView(ViewIds.fragment_rgb_mode_x_text);
        // The format pads to three decimals as well, so 0.3 is shown as "0.300".
        xText.setText(String.format("%.3f", xy[0]));
        EditText yText = (AppCompatEditText)this.getCachedView(ViewIds.fragment_rgb_mode_y_text);
        yText.setText(String.format("%.3f", xy[1]));
    }

    /**
     * Only progress changes are used, so the start and end of a touch need no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as it is.
        // The RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
