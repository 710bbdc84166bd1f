/*
 * Shows the gel presets of one series, chosen in a spinner, as a two-row, sideways-scrolling grid
 * of swatches, and sends the chosen gel's x/y point and power level to the BLE controller.
 * onResume() builds the grid, adapter, click listener and spinner, then restores the saved
 * selection, power and series. Restoring runs in two stages: the power bar is set first, and the
 * highlighted swatch is applied when the spinner's first onItemSelected() call arrives. A swatch
 * tap or a power-bar move goes through applyColorMode() when the controller's notify flag is on,
 * and otherwise through a command built by ColorCommands and placed in the controller's buffer.
 * onPause() writes the three values back to the config store.
 */
package com.nordatra.rd.rgbpanel.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordatra.rd.rgbpanel.MainActivity;
import com.nordatra.rd.rgbpanel.R;
import com.nordatra.rd.rgbpanel.ViewIds;
import com.nordatra.rd.rgbpanel.ble.ColorCommands;
import com.nordatra.rd.rgbpanel.data.GelPresets.ColorGelData;
import com.nordatra.rd.rgbpanel.data.GelPresets;
import com.nordatra.rd.rgbpanel.dialog.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows one gel series as a grid of swatches. Tapping a swatch or moving the power bar sends the
 * gel's x/y point and power over BLE. Selection, power and series are saved in onPause() and
 * restored in onResume().
 */
public final class GelModeFragment extends ColorSelectionFragment implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Lazily created map from view id to the view found for it, filled by findCachedView() and
     * emptied by clearCache().
     */
    private HashMap viewCache;
    // Selection restored from the saved config, applied once the spinner reports its item.
    private int pendingSelection = -1;
    /**
     * Created anew on every onResume(), so it and its click listener are replaced each time the
     * fragment resumes.
     */
    private GelModeAdapter adapter;
    /**
     * Series index as the spinner reports it: 0 is the first entry of gelSeries (Rosco) and any
     * other value selects the Lee commands.
     */
    private int spinnerPosition;
    /**
     * Chromaticity point last taken from the selected gel. It is reset to 0,0 when nothing is
     * selected.
     */
    private float x;
    private float y;
    /**
     * Power bar progress, copied in onProgressChanged(). onBindViewHolder() also reads it to tint
     * every swatch.
     */
    private int power;
    /**
     * Index of the selected gel in the current list, or -1 for none. onProgressChanged() uses it
     * to pick the point to send.
     */
    private int selectedIndex;
    /**
     * Spinner labels, rebuilt in each onResume(). Their order fixes the meaning of positions 0 and
     * 1 in onItemSelected().
     */
    public String[] gelSeries;

    public GelModeFragment() {
        setBleVisible(true);
    }

    /**
     * Puts the same margin on all four sides of each grid cell, so neighbouring swatches end up
     * two margins apart. With a 5 dp margin at density 3, that is 15 px at the edges and 30 px
     * between cells.
     */
    public static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingItemDecoration(int spacing) {
            super();
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = this.spacing;
            outRect.right = this.spacing;
            outRect.bottom = this.spacing;
            outRect.top = this.spacing;
        }
    }

    /**
     * Binds gel presets to swatch tiles and tracks one highlighted position. It reads the activity
     * for the xy-to-RGB conversion and the fragment for the current power.
     */
    public static final class GelModeAdapter extends RecyclerView.Adapter<GelModeAdapter.GelItemViewHolder> {
        public ArrayList<ColorGelData> data;
        /**
         * Highlighted tile position, -1 for none. The constructor sets it to -1.
         */
        private int selectedPosition;
        private final GelModeFragment fragment;
        private final MainActivity activity;
        private final LayoutInflater inflater;
        /**
         * Optional listener. Taps are dropped while it is null.
         */
        private GelModeFragment.GelModeAdapter.ItemClickListener itemClickListener;

        @Override
        public int getItemCount() {
            return this.data.size();
        }

        public final void setItemClickListener(GelModeAdapter.ItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public void onBindViewHolder(GelModeAdapter.GelItemViewHolder holder, int position) {
            Object obj = this.data.get(position);
            ColorGelData item = (ColorGelData) obj;
            // Only the tile at selectedPosition is marked, by the hovered state of its back
            // button. The button is also disabled.
            boolean hovered = this.selectedPosition == position;
            holder.getBackButton().setHovered(hovered);
            holder.getBackButton().setEnabled(false);
            holder.getNameView().setText(item.getName());
            holder.getNumberView().setText(item.getNo());
            holder.getValueView().setText(String.format("x: %.03f, y: %.03f", item.getX(), item.getY()));
            Resources res = this.activity.getResources();
            float density = res.getDisplayMetrics().density;
            float fontSize = 0.0F;
            // Names shorter than eight characters get the headline2 size and longer names get the
            // headline size. getDimension() returns pixels, so dividing by density gives a size in
            // dp units for setTextSize(). For example, 48 px at density 2 gives 24.
            if (item.getName().length() < 8) {
                fontSize = this.activity.getResources().getDimension(R.dimen.font_headline2) / density;
                holder.getNameView().setTextSize(fontSize);
            } else {
                fontSize = this.activity.getResources().getDimension(R.dimen.font_headline) / density;
                holder.getNameView().setTextSize(fontSize);
            }

            // The tint depends on the fragment's power level, so a notifyDataSetChanged() after a
            // power change recolours every swatch. ADD mode adds this colour to the image's own
            // pixels.
            int[] rgb = this.activity.convertXyToRgb(item.getX(), item.getY(), this.fragment.getPower());
            holder.getImage().setColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]), PorterDuff.Mode.ADD);
        }

        @Override
        public GelModeAdapter.GelItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.fragment_gel_mode_item, parent, false);
            return new GelModeAdapter.GelItemViewHolder(view);
        }

        /**
         * Changes the highlight without notifying, so the caller must refresh the list itself.
         */
        public final void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public final int getSelectedPosition() {
            return this.selectedPosition;
        }

        public final ColorGelData getItem(int id) {
            Object obj = this.data.get(id);
            return (ColorGelData) obj;
        }

        public final void setData(ArrayList<ColorGelData> data) {
            this.data = data;
        }

        /**
         * Changes the highlight and rebinds every tile at once.
         */
        public final void setSelection(int pos) {
            this.selectedPosition = pos;
            this.notifyDataSetChanged();
        }

        public GelModeAdapter(GelModeFragment gelModeFragment) {
            super();
            this.fragment = gelModeFragment;
            this.activity = gelModeFragment.getMainActivity();
            LayoutInflater layoutInflater = LayoutInflater.from(gelModeFragment.getMainActivity());
            this.inflater = layoutInflater;
            this.selectedPosition = -1;
        }

        public final class GelItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView image;
            private TextView nameText;
            private TextView numberText;
            private TextView valueText;
            private ImageButton backButton;

            public final ImageButton getBackButton() {
                return this.backButton;
            }

            public final ImageView getImage() {
                return this.image;
            }

            public final TextView getNameView() {
                return this.nameText;
            }

            public final TextView getNumberView() {
                return this.numberText;
            }

            public final TextView getValueView() {
                return this.valueText;
            }

            @Override
            public void onClick(View view) {
                GelModeFragment.GelModeAdapter.ItemClickListener listener = GelModeAdapter.this.itemClickListener;
                if (listener != null) {
                    // getAdapterPosition() can report NO_POSITION (-1) while the adapter is
                    // changing. That value is passed on unchanged.
                    listener.onItemClick(this, this.getAdapterPosition());
                }
            }

            public GelItemViewHolder(View itemView) {
                super(itemView);
                View view = itemView.findViewById(R.id.fragment_gel_mode_it_img);
                this.image = (ImageView) view;
                view = itemView.findViewById(R.id.fragment_gel_mode_it_name);
                this.nameText = (TextView) view;
                view = itemView.findViewById(R.id.fragment_gel_mode_it_no);
                this.numberText = (TextView) view;
                view = itemView.findViewById(R.id.fragment_gel_mode_it_val);
                this.valueText = (TextView) view;
                view = itemView.findViewById(R.id.fragment_gel_mode_it_bk);
                this.backButton = (ImageButton) view;
                // The whole tile is the click target.
                itemView.setOnClickListener(this);
            }
        }

        public interface ItemClickListener {
            void onItemClick(GelModeAdapter.GelItemViewHolder holder, int position);
        }
    }

    public final int getSpinnerPosition() {
        return this.spinnerPosition;
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final GelModeAdapter getAdapter() {
        return this.adapter;
    }

    public final int getPower() {
        return this.power;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gel_mode, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = this.getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.lobby_mode_gel);
        }

        actionBar = getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.lobby_group2);
        }

        Context context = this.getContext();
        Resources resources = context.getResources();
        context = this.getContext();
        // Position 0 is Rosco and position 1 is Lee. This matches the cases in onItemSelected()
        // and the spinnerPosition != 0 checks that choose Lee commands.
        this.gelSeries = new String[]{resources.getString(R.string.gel_rosco), context.getResources().getString(R.string.gel_lee)};

        ((SeekBar) this.findCachedView(ViewIds.fragment_gel_mode_pwr_bar)).setOnSeekBarChangeListener(this);
        RecyclerView recyclerView = (RecyclerView) this.findCachedView(ViewIds.fragment_gel_mode_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getMainActivity(), 1));
        this.adapter = new GelModeAdapter(this);
        // Two horizontal rows that scroll sideways.
        GridLayoutManager layoutManager = new GridLayoutManager(this.getMainActivity(), 2, GridLayoutManager.HORIZONTAL, false);
        RecyclerView recycler = (RecyclerView) this.findCachedView(ViewIds.fragment_gel_mode_recycler);
        recycler.setAdapter(this.adapter);
        recycler = (RecyclerView) this.findCachedView(ViewIds.fragment_gel_mode_recycler);
        recycler.setLayoutManager(layoutManager);
        recyclerView = (RecyclerView) this.findCachedView(ViewIds.fragment_gel_mode_recycler);
        // onResume() can run again on the same view. This check keeps the spacing from being added
        // once per run.
        if (recyclerView.getItemDecorationCount() == 0) {
            recycler = (RecyclerView) this.findCachedView(ViewIds.fragment_gel_mode_recycler);
            // 5 dp converted to pixels by the screen density.
            final int spacing = (int) ((float) 5 * this.getResources().getDisplayMetrics().density);
            recycler.addItemDecoration(new GelModeFragment.SpacingItemDecoration(spacing));
        }

        GelModeAdapter.ItemClickListener clickListener = new GelModeAdapter.ItemClickListener() {
            @Override
            public void onItemClick(GelModeAdapter.GelItemViewHolder view, int position) {
                GelModeAdapter adapter = getAdapter();
                ColorGelData data = adapter != null ? adapter.getItem(position) : null;
                // The point and index are stored even when the tapped gel is already highlighted.
                // Only a tap on a new gel sends anything to the device.
                setX(data.getX());
                setY(data.getY());
                setSelectedIndex(position);
                adapter = getAdapter();

                if (adapter.getSelectedPosition() != position) {
                    adapter = getAdapter();
                    if (adapter != null) {
                        adapter.setSelectedPosition(position);
                    }

                    // When the notify flag is on, the values go through applyColorMode() with a
                    // series tag. Otherwise a command with the position, point and power is placed
                    // in the controller's buffer.
                    if (getMainActivity().getBleController().isNotifyEnabled()) {
                        float[] values = new float[]{data.getX(), data.getY(), (float) getPower()};
                        if (getSpinnerPosition() != 0) {
                            applyColorMode("GEL_LEE", values);
                        } else {
                            applyColorMode("GEL_ROSCO", values);
                        }
                    } else {
                        // Position and power are narrowed to bytes for the command builders.
                        getMainActivity().getBleController().setBuffer(getSpinnerPosition() != 0 ? ColorCommands.buildLeeGelCommand((byte) position, data.getX(), data.getY(), (byte) getPower()) : ColorCommands.buildRoscoGelCommand((byte) position, data.getX(), data.getY(), (byte) getPower()));
                    }
                }

                // Rebinds all tiles so the highlight moves to the tapped swatch.
                adapter = getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        GelModeFragment.GelModeAdapter gelModeAdapter = this.adapter;
        if (gelModeAdapter != null) {
            gelModeAdapter.setItemClickListener(clickListener);
        }

        gelModeAdapter = this.adapter;
        if (gelModeAdapter != null) {
            // Rosco fills the list first. A restored Lee series is swapped in before the power bar
            // is restored, and the spinner callback swaps in the series again.
            gelModeAdapter.setData(GelPresets.getPrimaryGels());
        }

        RecyclerView.Adapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(this.getMainActivity(), R.layout.fragment_gel_mode_spinner_item, this.gelSeries);
        Spinner spinner = (Spinner) this.findCachedView(ViewIds.fragment_gel_mode_spinner);
        spinner.setAdapter(spinnerAdapter);
        spinner = (Spinner) this.findCachedView(ViewIds.fragment_gel_mode_spinner);
        spinner.setOnItemSelectedListener(this);
        // Reads the object that onPause() stored under the gel key. Each missing value falls back
        // to 0.
        JSONObject config = this.getMainActivity().getConfig().getFragment(ConfigStore.keys.getGelKey());
        final int index = config.optInt(ConfigStore.keys.getSelectionKey(), 0);
        // The power level is stored under the index key, matching the write in onPause().
        int powerValue = config.optInt(ConfigStore.keys.getIndexKey(), 0);
        int spindex = config.optInt(ConfigStore.keys.getGelTypeKey(), 0);
        // Set before setProgress() so the restored gel's point is the one sent for the restored
        // power.
        selectedIndex = index;
        spinnerPosition = spindex;
        // The list must already hold the restored series when setProgress() below reads the x/y.
        if (spindex == 1 && this.adapter != null) {
            this.adapter.setData(GelPresets.getSecondaryGels());
        }
        SeekBar powerBar = (SeekBar) this.findCachedView(ViewIds.fragment_gel_mode_pwr_bar);
        // setProgress() reaches onProgressChanged(), which sends the restored gel and power to the
        // device.
        powerBar.setProgress(powerValue);
        pendingSelection = index;
        spinner = (Spinner) this.findCachedView(ViewIds.fragment_gel_mode_spinner);
        // Passing false turns off the selection animation. The listener set above then reports
        // this position, and that first report applies pendingSelection.
        spinner.setSelection(spindex, false);
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Stores the highlighted position (possibly -1), the bar's progress and the spinner
            // position under the keys that onResume() reads, then saves the config.
            JSONObject state = new JSONObject();
            String key = ConfigStore.keys.getSelectionKey();
            GelModeAdapter gelAdapter = this.adapter;

            state.put(key, gelAdapter.getSelectedPosition());
            key = ConfigStore.keys.getIndexKey();
            SeekBar powerBar = (SeekBar) this.findCachedView(ViewIds.fragment_gel_mode_pwr_bar);
            state.put(key, powerBar.getProgress());
            key = ConfigStore.keys.getGelTypeKey();
            Spinner spinner = (Spinner) this.findCachedView(ViewIds.fragment_gel_mode_spinner);
            state.put(key, spinner.getSelectedItemPosition());
            this.getMainActivity().getConfig().putFragment(ConfigStore.keys.getGelKey(), state);
            this.getMainActivity().getConfig().save();
        } catch (Throwable thrown) {
            // JSONObject.put() declares the checked JSONException. This rethrows it from a method
            // that cannot declare it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each spinner report replaces the adapter's list with the chosen series. Any position
        // other than 0 or 1 leaves the grid empty.
        switch (position) {
            case 0:
                if (this.adapter != null) {
                    this.adapter.setData(GelPresets.getPrimaryGels());
                }
                break;
            case 1:
                if (this.adapter != null) {
                    this.adapter.setData(GelPresets.getSecondaryGels());
                }
                break;
            default:
                if (this.adapter != null) {
                    this.adapter.setData(new ArrayList<>());
                }
        }

        // The restored selection is applied only to the first series report after onResume().
        // Every later series change starts with nothing highlighted or selected, because indexes
        // refer to a different list.
        int pos = this.pendingSelection;
        if (pos >= 0) {
            if (this.adapter != null) {
                this.adapter.setSelection(this.pendingSelection);
            }

            this.pendingSelection = -1;
        } else if (this.adapter != null) {
            this.adapter.setSelection(-1);
            this.selectedIndex = -1;
        }

        // Recorded last, so later taps and power changes build commands for the newly chosen
        // series.
        this.spinnerPosition = position;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label and power field change only for the power bar. The send below runs for any bar
        // that uses this listener.
        if (seekBar == this.findCachedView(ViewIds.fragment_gel_mode_pwr_bar)) {
            TextView powerText = (TextView) this.findCachedView(ViewIds.fragment_gel_mode_pwr_text);
            powerText.setText(String.valueOf(progress));
            this.power = progress;
        }

        float itemY;
        int index = this.selectedIndex;
        // With a gel selected, its point is taken from the adapter's current list. So the list
        // must already hold the series that selectedIndex refers to.
        if (index >= 0) {
            GelModeAdapter gelAdapter = this.adapter;
            ColorGelData item = gelAdapter != null ? gelAdapter.getItem(index) : null;

            x = item.getX();
            itemY = item.getY();
        } else {
            itemY = 0.0F;
            x = 0.0F;
        }
        y = itemY;

        // Rebinds all swatches so their tint follows the new power.
        RecyclerView.Adapter gelAdapter = this.adapter;
        if (gelAdapter != null) {
            gelAdapter.notifyDataSetChanged();
        }

        // Sends the point and power again on every progress change, the same way a swatch tap
        // does: through applyColorMode() or through the buffered command.
        if (this.getMainActivity().getBleController().isNotifyEnabled()) {
            float[] values = new float[]{x, y, (float) this.power};
            this.applyColorMode(this.spinnerPosition != 0 ? "GEL_LEE" : "GEL_ROSCO", values);
        } else {
            // With nothing selected, the index -1 becomes byte -1 and the point is 0,0.
            this.getMainActivity().getBleController().setBuffer(this.spinnerPosition != 0 ? ColorCommands.buildLeeGelCommand((byte) this.selectedIndex, x, y, (byte) this.power) : ColorCommands.buildRoscoGelCommand((byte) this.selectedIndex, x, y, (byte) this.power));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public android.view.View findCachedView(int id) {
        // Returns null until the fragment has a view. A lookup made in that state is not cached.
        if (viewCache == null) viewCache = new HashMap();

        android.view.View view = (android.view.View) viewCache.get(id);
        if (view == null) {
            android.view.View root = getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            // Ids that are missing from the layout are stored as null, so the next call for them
            // searches the layout again.
            viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void clearCache() {
        // Runs from onDestroyView() so views from a discarded layout are not handed out again.
        if (this.viewCache != null) this.viewCache.clear();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // Rethrows a checked exception (such as a JSON error) without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the checked Throwable leave without being wrapped. The
        // method never returns normally, so callers write throw sneakyThrow(...) to satisfy the
        // compiler.
        throw (T) thrown;
    }

}
