/*
 * Shows a white-light panel with sliders for colour temperature, green-magenta tint and intensity,
 * converts their values to chromaticity coordinates and passes them to the BLE controller. Slider
 * progress is offset from the real values: CCT progress 0 is 2800 K, GM progress 100 is a tint of
 * 0.0, and intensity is used as is. Tapping a value label swaps the three slider rows for one edit
 * row, and pressing Done checks the typed value, moves the matching slider and restores the rows.
 * onResume reloads saved values from the config under the white key, onPause writes them back, and
 * every view is fetched through a per-id cache that onDestroyView empties.
 */
package com.nordatra.rd.rgbpanel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordatra.ios.ui.LoadingDialog;
import com.nordatra.rd.rgbpanel.MainActivity;
import com.nordatra.rd.rgbpanel.R;
import com.nordatra.rd.rgbpanel.ViewIds;
import com.nordatra.rd.rgbpanel.ble.ColorCommands;
import com.nordatra.rd.rgbpanel.dialog.ConfigStore;

import java.util.HashMap;

import org.json.JSONObject;

public final class CctModeFragment extends ColorSelectionFragment implements SeekBar.OnSeekBarChangeListener, MainActivity.ConfigListener, View.OnClickListener {
   /**
    * Tint last set by the GM slider, computed as (progress - 100) / 100. onPause saves this field
    * rather than parsing the GM label, and it stays 0 until the GM slider first reports a change.
    */
   private float gmValue;
   /**
    * Maps view ids to views of the current layout. It is created on first use and must be emptied
    * when the view is destroyed, or lookups would return views from the old layout.
    */
   private HashMap<Integer, View> viewCache;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_cct_mode, container, false);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Clearing after the view is gone makes the next layout's views be found again instead of
      // served from the cache.
      this.clearCache();
   }

   @Override
   public void onPause() {
      try {
         super.onPause();
         JSONObject config = new JSONObject();
         // CCT and intensity are parsed from their label texts, so a label holding non-integer
         // text makes parseInt throw out of onPause.
         config.put(ConfigStore.keys.getCctKey(), Integer.parseInt(((TextView)this.getCachedView(ViewIds.fragment_cct_mode_cct_text)).getText().toString()));
         config.put(ConfigStore.keys.getGmKey(), Float.valueOf(this.gmValue));
         config.put(ConfigStore.keys.getIntensityKey(), Integer.parseInt(((TextView)this.getCachedView(ViewIds.fragment_cct_mode_isi_text)).getText().toString()));
         // Stored under the same white key that onResume reads, then written out with save().
         this.getMainActivity().getConfig().putFragment(ConfigStore.keys.getWhiteKey(), config);
         this.getMainActivity().getConfig().save();
      } catch (Throwable thrown) {
         // JSONObject.put declares the checked JSONException, and rethrowUnchecked lets it leave
         // onPause unchanged.
         throw rethrowUnchecked(thrown);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      ActionBar actionBar = this.getMainActivity().getSupportActionBar();
      if(actionBar != null) {
         actionBar.setTitle(R.string.lobby_mode_cct);
      }

      actionBar = this.getMainActivity().getSupportActionBar();
      if(actionBar != null) {
         actionBar.setSubtitle(R.string.lobby_group1);
      }

      ((SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_cct_bar)).setOnSeekBarChangeListener(this);
      ((SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_gm_bar)).setOnSeekBarChangeListener(this);
      ((SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_isi_bar)).setOnSeekBarChangeListener(this);
      ((TextView)this.getCachedView(ViewIds.fragment_cct_mode_cct_text)).setOnClickListener(this);
      ((TextView)this.getCachedView(ViewIds.fragment_cct_mode_gm_text)).setOnClickListener(this);
      ((TextView)this.getCachedView(ViewIds.fragment_cct_mode_isi_text)).setOnClickListener(this);
      ((EditText)this.getCachedView(ViewIds.editTextCCT)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Other actions return false so the default handling runs.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
               // onClick puts "CCT", "GM" or "ISI" in this label, which picks the slider that the
               // edit row targets.
               CharSequence mode = ((TextView)CctModeFragment.this.getCachedView(ViewIds.textViewCCT)).getText();
               if(mode != null && mode.equals("CCT")) {
                  CharSequence entered = ((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText();
                  // Out-of-range or empty input falls back to the current CCT value
                  boolean valid = entered != null && entered.length() != 0
                        && Integer.parseInt(((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText().toString()) <= 10000
                        && Integer.parseInt(((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText().toString()) >= 2800;
                  // Example: typing 12000 fails the 2800..10000 check, so the field is reset to
                  // the label text, say 4500, and the slider gets progress 4500 - 2800 = 1700.
                  // That change fires onProgressChanged.
                  if(!valid) {
                     ((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).setText(((TextView)CctModeFragment.this.getCachedView(ViewIds.fragment_cct_mode_cct_text)).getText());
                  }

                  ((SeekBar)CctModeFragment.this.getCachedView(ViewIds.fragment_cct_mode_cct_bar)).setProgress(Integer.parseInt(((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText().toString()) - 2800);
               } else if(mode != null && mode.equals("GM")) {
                  CharSequence entered = ((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText();
                  // A tint is accepted when its absolute value is at most 1.0. Otherwise the field
                  // falls back to the GM label text.
                  boolean valid = entered != null && entered.length() != 0
                        && !(Math.abs(Float.parseFloat(((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText().toString())) > 1.0);
                  if(!valid) {
                     ((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).setText(((TextView)CctModeFragment.this.getCachedView(ViewIds.fragment_cct_mode_gm_text)).getText());
                  }

                  // Maps the tint back to progress with the inverse of onProgressChanged, e.g.
                  // 0.25 * 100 + 100 = 125.
                  float value = Float.parseFloat(((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText().toString());
                  ((SeekBar)CctModeFragment.this.getCachedView(ViewIds.fragment_cct_mode_gm_bar)).setProgress((int)(value * 100 + 100));
               } else if(mode != null && mode.equals("ISI")) {
                  CharSequence entered = ((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText();
                  // Intensity up to 100 is accepted and used directly as the slider progress.
                  boolean valid = entered != null && entered.length() != 0
                        && Integer.parseInt(((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText().toString()) <= 100;
                  if(!valid) {
                     ((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).setText(((TextView)CctModeFragment.this.getCachedView(ViewIds.fragment_cct_mode_isi_text)).getText());
                  }

                  ((SeekBar)CctModeFragment.this.getCachedView(ViewIds.fragment_cct_mode_isi_bar)).setProgress(Integer.parseInt(((EditText)CctModeFragment.this.getCachedView(ViewIds.editTextCCT)).getText().toString()));
               }

               // This hides the edit row and brings back the three slider rows, undoing onClick.
               CctModeFragment.this.getCachedView(ViewIds.LLCCT).setVisibility(View.GONE);
               CctModeFragment.this.getCachedView(ViewIds.LLcct).setVisibility(View.VISIBLE);
               CctModeFragment.this.getCachedView(ViewIds.LLgm).setVisibility(View.VISIBLE);
               CctModeFragment.this.getCachedView(ViewIds.LLisi).setVisibility(View.VISIBLE);
               CctModeFragment fragment = CctModeFragment.this;
               EditText input = (EditText)fragment.getCachedView(ViewIds.editTextCCT);
               // The keyboard is hidden after Done, and returning true marks the action as
               // handled.
               fragment.hideKeyboard(input);
               return true;
            } else {
               return false;
            }
         }
      });
      // Keys missing from the stored object fall back to 2800 K, a tint of 0.0 and intensity 0.
      JSONObject config = this.getMainActivity().getConfig().getFragment(ConfigStore.keys.getWhiteKey());
      int cct = config.optInt(ConfigStore.keys.getCctKey(), 2800);
      // Adds half a step so the truncating (int) cast below lands on the stored hundredth. For
      // example, -0.07 becomes about 93.5 and is cut to 93, where floating error alone could fall
      // just under 93.
      double gm = config.optDouble(ConfigStore.keys.getGmKey(), 0.0D) + 0.005D;
      int isi = config.optInt(ConfigStore.keys.getIntensityKey(), 0);
      // The listeners are attached above, so each setProgress that moves a bar fires
      // onProgressChanged, which refreshes the labels and sends the colour.
      SeekBar bar = (SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_cct_bar);
      bar.setProgress(cct - 2800);
      bar = (SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_gm_bar);
      bar.setProgress((int)(gm * 100 + 100));
      bar = (SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_isi_bar);
      bar.setProgress(isi);
      // Registers this fragment as the activity's config listener, so the save and load actions
      // reach onSaveConfig and onLoadConfig.
      this.getMainActivity().setCallback(this);
   }

   @Override
   public void onSaveConfig() {
      // The dialog shows the toString summary above an empty text field. The OK button's
      // SaveClickListener only dismisses the dialog.
      LoadingDialog dialog = new LoadingDialog(this.getActivity());
      dialog.setTitle(this.getResources().getString(R.string.action_save_config));
      dialog.setMessage(this.toString());
      EditText input = new EditText(this.getActivity());
      input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      input.setGravity(Gravity.CENTER);
      dialog.setView(input);
      dialog.setPositiveButton("OK", new SaveClickListener(dialog));
      dialog.show();
   }

   @Override
   public void onLoadConfig() {
      // Swaps this panel for LoadConfigFragment, passing the load-config string with it.
      this.getMainActivity().replaceFragment(new LoadConfigFragment(), this.getResources().getString(R.string.action_load_config));
   }

   /**
    * Looks up the id in the cache and, on a miss, searches the fragment's root view and stores the
    * result. It returns null while the fragment has no view, and callers cast and use the result
    * directly.
    */
   public View getCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }

      // A null stored by an earlier failed search reads back as a miss, so that id is searched
      // again.
      View view = this.viewCache.get(id);
      if(view == null) {
         View root = this.getView();
         if(root == null) {
            return null;
         }

         view = root.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   @Override
   public void clearCache() {
      HashMap<Integer, View> cache = this.viewCache;
      if(cache != null) {
         cache.clear();
      }

   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // All three values are read from the bars whichever one moved, so the colour sent always
      // reflects every slider. Example: CCT progress 1700 gives 4500 K, and GM progress 125 gives
      // 0.25.
      int cct = ((SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_cct_bar)).getProgress() + 2800;
      float gm = (float)(((SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_gm_bar)).getProgress() - 100) / 100;
      int isi = ((SeekBar)this.getCachedView(ViewIds.fragment_cct_mode_isi_bar)).getProgress();
      // Only the label of the bar that moved is rewritten. GM is the only value also kept in a
      // field.
      if(seekBar == this.getCachedView(ViewIds.fragment_cct_mode_cct_bar)) {
         ((TextView)this.getCachedView(ViewIds.fragment_cct_mode_cct_text)).setText(String.valueOf(cct));
      } else if(seekBar == this.getCachedView(ViewIds.fragment_cct_mode_gm_bar)) {
         TextView gmText = (TextView)this.getCachedView(ViewIds.fragment_cct_mode_gm_text);
         gmText.setText(String.format("%.02f", gm));
         this.gmValue = gm;
      } else if(seekBar == this.getCachedView(ViewIds.fragment_cct_mode_isi_bar)) {
         ((TextView)this.getCachedView(ViewIds.fragment_cct_mode_isi_text)).setText(String.valueOf(isi));
      }

      float[] xy = new float[2];
      float cctValue = (float)cct;
      // The tint goes to the converter as a small code, (1.005 + gm) * 100 + 28, truncated to a
      // char. A tint of 0.0 gives 128, -1.0 gives 28 and 1.0 gives 228, and the extra 0.005 guards
      // the truncation.
      this.getMainActivity().nativeConvertCctToXy(cctValue, (char)((int)((1.005F + gm) * 100 + 28)), xy);
      // Round the chromaticity coordinates to three decimals
      xy[0] = (float)Math.round(xy[0] * 1000) / 1000;
      xy[1] = (float)Math.round(xy[1] * 1000) / 1000;
      AppCompatEditText coordinateText = (AppCompatEditText)this.getCachedView(ViewIds.fragment_cct_mode_x_text);
      coordinateText.setText(String.format("%.3f", xy[0]));
      coordinateText = (AppCompatEditText)this.getCachedView(ViewIds.fragment_cct_mode_y_text);
      coordinateText.setText(String.format("%.3f", xy[1]));
      // With notifications enabled the colour is applied at once through applyColorMode. Otherwise
      // a CCT command is built and stored in the controller's buffer, with intensity narrowed to a
      // byte.
      if(this.getMainActivity().getBleController().isNotifyEnabled()) {
         this.applyColorMode("CCT", new float[]{cctValue, gm, isi});
      } else {
         this.getMainActivity().getBleController().setBuffer(ColorCommands.fromCct(cct, gm, (byte)isi));
      }

   }

   /**
    * Which label was tapped sets the mode text and the starting text of the edit row. Whichever
    * view was clicked, the method ends by showing the edit row.
    */
   @Override
   public void onClick(View view) {
      selection: {
         EditText input;
         TextView source;
         if(view == this.getCachedView(ViewIds.fragment_cct_mode_cct_text)) {
            ((TextView)this.getCachedView(ViewIds.textViewCCT)).setText("CCT");
            input = (EditText)this.getCachedView(ViewIds.editTextCCT);
            source = (TextView)this.getCachedView(ViewIds.fragment_cct_mode_cct_text);
         } else {
            if(view == this.getCachedView(ViewIds.fragment_cct_mode_gm_text)) {
               ((TextView)this.getCachedView(ViewIds.textViewCCT)).setText("GM");
               ((EditText)this.getCachedView(ViewIds.editTextCCT)).setText(((TextView)this.getCachedView(ViewIds.fragment_cct_mode_gm_text)).getText());
               // Leaving the block here skips the number-only input type, so the GM field keeps
               // whatever type it had before, which matters for signed decimal tints.
               break selection;
            }

            // Any other view skips the text copy and goes straight to the row swap below.
            if(view != this.getCachedView(ViewIds.fragment_cct_mode_isi_text)) {
               break selection;
            }

            ((TextView)this.getCachedView(ViewIds.textViewCCT)).setText("ISI");
            input = (EditText)this.getCachedView(ViewIds.editTextCCT);
            source = (TextView)this.getCachedView(ViewIds.fragment_cct_mode_isi_text);
         }

         input.setText(source.getText());
         EditText editText = (EditText)this.getCachedView(ViewIds.editTextCCT);
         // Digits only. It is set only for the CCT and ISI labels.
         editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      }

      // Shows the single edit row and hides the slider rows. Done in the editor listener reverses
      // this.
      this.getCachedView(ViewIds.LLCCT).setVisibility(View.VISIBLE);
      this.getCachedView(ViewIds.LLcct).setVisibility(View.GONE);
      this.getCachedView(ViewIds.LLgm).setVisibility(View.GONE);
      this.getCachedView(ViewIds.LLisi).setVisibility(View.GONE);
   }

   @Override
   public String toString() {
      // Builds the multi-line summary shown in the save dialog from the texts on screen: title, x
      // and y, CCT, GM and brightness. It needs the view to exist.
      StringBuilder builder = (new StringBuilder()).append(this.getResources().getString(R.string.lobby_mode_cct)).append('\n').append("\tx: ");
      AppCompatEditText coordinateText = (AppCompatEditText)this.getCachedView(ViewIds.fragment_cct_mode_x_text);
      StringBuilder withX = builder.append(coordinateText.getText()).append(", y: ");
      coordinateText = (AppCompatEditText)this.getCachedView(ViewIds.fragment_cct_mode_y_text);
      builder = withX.append(coordinateText.getText()).append('\n').append("\tCCT: ");
      TextView valueText = (TextView)this.getCachedView(ViewIds.fragment_cct_mode_cct_text);
      builder = builder.append(valueText.getText()).append('\n').append("\tGM: ");
      valueText = (TextView)this.getCachedView(ViewIds.fragment_cct_mode_gm_text);
      StringBuilder withBrightness = builder.append(valueText.getText()).append('\n').append('\t').append(this.getResources().getString(R.string.brightness)).append(": ");
      TextView isiText = (TextView)this.getCachedView(ViewIds.fragment_cct_mode_isi_text);
      return withBrightness.append(isiText.getText()).toString();
   }

   // Rethrows checked exceptions such as JSONException without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is erased at run time, so any Throwable is rethrown without being declared.
      // The RuntimeException return type lets callers write throw at the call site.
      throw (T) thrown;
   }

   public CctModeFragment() {
      // Asks the parent fragment class to show the BLE and save controls for this panel.
      this.setBleVisible(true);
      this.setSaveVisible(true);
   }
}
