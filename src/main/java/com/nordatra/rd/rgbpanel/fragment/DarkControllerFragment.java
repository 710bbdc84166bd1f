/*
 * Shows sixteen numbered slots in a 4×4 grid, painting each from the name and float values that
 * the activity's BLE controller keeps for that slot, and lets the user flag slots one by one or
 * all at once. The controller's write-flags map is the shared state: item taps and the two buttons
 * change it, and the adapter reads it on every bind. A switch drives the controller's
 * service-ready flag, which also decides whether each item's button is enabled. onResume() hides
 * four menu items and builds a new adapter, and onPause() shows the items again and resets the
 * flags. View lookups go through a per-id cache that is emptied in onDestroyView().
 */
package com.nordatra.rd.rgbpanel.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.angads25.toggle.LabeledSwitch;
import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.nordatra.rd.rgbpanel.MainActivity;
import com.nordatra.rd.rgbpanel.R;
import com.nordatra.rd.rgbpanel.ViewIds;
import com.nordatra.rd.rgbpanel.data.ColorEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own listener for the switch and both buttons, so onSwitched() and onClick()
 * compare the source view with the cached views to tell them apart.
 */
public final class DarkControllerFragment extends ColorSelectionFragment implements OnToggledListener, View.OnClickListener {

    /**
     * Stays null until the first onResume(), which replaces it with a new adapter each time;
     * onSwitched() and onClick() use it directly rather than through getAdapter().
     */
    public DarkColorAdapter adapter;
    /**
     * Keys are view ids boxed as Integer and values are View; the map is created on first lookup
     * and emptied in clearCache().
     */
    private HashMap viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the superclass has torn down the view, so a later lookup searches the next
        // root instead of reusing a view from this one.
        clearCache();
    }

    /**
     * Adds the same inset on every side of each item, so neighbours end up twice the spacing apart
     * while outer edges get it once; with spacing 2 px, adjacent items are 4 px apart.
     */
    public static final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        /**
         * The value is in pixels and is used as given for all four sides.
         */
        public GridSpacingDecoration(int i) {
            spacing = i;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            rect.left = spacing;
            rect.right = spacing;
            rect.bottom = spacing;
            rect.top = spacing;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getMainActivity().getBleController().setConfigured(false);
        Menu menu = getMainActivity().getMenu();
        // A missing menu or firmware-update item is skipped here, while the next three items throw
        // NullPointerException when the menu or the item is absent.
        MenuItem findItem = menu != null ? menu.findItem(R.id.action_fw_update) : null;
        if (findItem != null) {
            findItem.setVisible(true);
        }
        Menu menu2 = getMainActivity().getMenu();
        MenuItem findItem2 = menu2 != null ? menu2.findItem(R.id.action_dark) : null;
        if (findItem2 != null) {
            findItem2.setVisible(true);
        } else {
            throw new NullPointerException();
        }
        Menu menu3 = getMainActivity().getMenu();
        MenuItem findItem3 = menu3 != null ? menu3.findItem(R.id.action_save_config) : null;
        if (findItem3 != null) {
            findItem3.setVisible(true);
        } else {
            throw new NullPointerException();
        }
        Menu menu4 = getMainActivity().getMenu();
        MenuItem findItem4 = menu4 != null ? menu4.findItem(R.id.action_load_config) : null;
        if (findItem4 != null) {
            findItem4.setVisible(true);
        } else {
            throw new NullPointerException();
        }
        getMainActivity().getBleController().setServiceReady(false);
        Map<Integer, Boolean> selDarkHashMap = getMainActivity().getBleController().getWriteFlags();
        // Resets every slot's flag to false and clears service-ready. The next time onResume()
        // runs, the switch starts off and nothing is selected.
        for (int i = 1; i <= 16; i++) {
            selDarkHashMap.put(i, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.fragment_dark_controller);
        }
        // Configured is set true here and back to false in onPause(), so it stays true only
        // between these two calls.
        getMainActivity().getBleController().setConfigured(true);
        Menu menu = getMainActivity().getMenu();
        MenuItem findItem = menu != null ? menu.findItem(R.id.action_fw_update) : null;
        if (findItem != null) {
            findItem.setVisible(false);
        }
        Menu menu2 = getMainActivity().getMenu();
        MenuItem findItem2 = menu2 != null ? menu2.findItem(R.id.action_dark) : null;
        if (findItem2 != null) {
            findItem2.setVisible(false);
        } else {
            throw new NullPointerException();
        }
        Menu menu3 = getMainActivity().getMenu();
        MenuItem findItem3 = menu3 != null ? menu3.findItem(R.id.action_save_config) : null;
        if (findItem3 != null) {
            findItem3.setVisible(false);
        } else {
            throw new NullPointerException();
        }
        Menu menu4 = getMainActivity().getMenu();
        MenuItem findItem4 = menu4 != null ? menu4.findItem(R.id.action_load_config) : null;
        if (findItem4 != null) {
            findItem4.setVisible(false);
        } else {
            throw new NullPointerException();
        }
        // The click listener built below captures this reference, so every item tap writes into
        // the map fetched on this resume.
        Map<Integer, Boolean> selDarkHashMap = getMainActivity().getBleController().getWriteFlags();
        ((LabeledSwitch) findCachedView(ViewIds.fragment_dark_controller_sw1)).setOnToggledListener(this);
        ((Button) findCachedView(ViewIds.fragment_dark_controller_btn_select)).setOnClickListener(this);
        ((Button) findCachedView(ViewIds.fragment_dark_controller_btn_cancel_select)).setOnClickListener(this);
        LabeledSwitch fragment_dark_controller_sw1 = (LabeledSwitch) findCachedView(ViewIds.fragment_dark_controller_sw1);
        // The switch shows the stored service-ready flag, which onPause() leaves false.
        fragment_dark_controller_sw1.setOn(getMainActivity().getBleController().isServiceReady());
        adapter = new DarkColorAdapter(this);
        // Sixteen matches the 1 to 16 slot keys used by the loops in onPause() and onClick().
        adapter.setItemCount(16);
        MainActivity mainActivity = getMainActivity();
        // 4 columns, vertical, not reversed, so the 16 items form a 4×4 grid.
        GridLayoutManager layoutManager = new GridLayoutManager(mainActivity, 4, GridLayoutManager.VERTICAL, false);
        RecyclerView fragment_dark_controller_recycler = (RecyclerView) findCachedView(ViewIds.fragment_dark_controller_recycler);
        fragment_dark_controller_recycler.setAdapter(adapter);
        RecyclerView fragment_dark_controller_recycler2 = (RecyclerView) findCachedView(ViewIds.fragment_dark_controller_recycler);
        fragment_dark_controller_recycler2.setLayoutManager(layoutManager);
        RecyclerView fragment_dark_controller_recycler3 = (RecyclerView) findCachedView(ViewIds.fragment_dark_controller_recycler);
        // Resumes that reuse the same view would otherwise add one more decoration each time and
        // widen the gaps.
        if (fragment_dark_controller_recycler3.getItemDecorationCount() == 0) {
            RecyclerView recyclerView = (RecyclerView) findCachedView(ViewIds.fragment_dark_controller_recycler);
            Resources resources = getResources();
            // The cast truncates, so a density of 2.625 gives 5 px and a density of 1.5 gives 3
            // px.
            recyclerView.addItemDecoration(new GridSpacingDecoration((int) (2 * resources.getDisplayMetrics().density)));
        }
        adapter.setItemClickListener(new DarkColorAdapter.ItemClickListener() {
            @Override
            public void onItemClick(DarkColorAdapter.ColorItemViewHolder view, int position) {
                // getLabel() returns position + 1 as text, so the tap at position 0 toggles slot
                // 1.
                int idx = Integer.parseInt(getAdapter().getLabel(position));
                // A slot with no entry counts as not flagged, so the first tap on it stores true.
                boolean isDark = selDarkHashMap.get(idx) == null ? false : selDarkHashMap.get(idx).booleanValue();
                selDarkHashMap.put(idx, !isDark);
                getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated view to the fragment machinery.
        return inflater.inflate(R.layout.fragment_dark_controller, container, false);
    }

    @Override
    public void onSwitched(LabeledSwitch labeledSwitch, boolean isOn) {
        // Toggle DarkControll
        if (labeledSwitch == findCachedView(ViewIds.fragment_dark_controller_sw1)) {
            getMainActivity().getBleController().setServiceReady(((LabeledSwitch) findCachedView(ViewIds.fragment_dark_controller_sw1)).isOn());
            // Refresh the items so their enabled state follows the switch.
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * The first lookup for an id searches the root view and stores the result, and later lookups
     * return the stored view. It returns null while the fragment has no view. A null result is
     * stored, but because null is treated as a miss, the root is searched again on the next call.
     */
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(i);
            viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    /**
     * Adapter position i shows slot i + 1, drawing that slot's name, float values and flag from
     * the three controller maps fetched in the constructor.
     */
    public static final class DarkColorAdapter extends RecyclerView.Adapter<DarkColorAdapter.ColorItemViewHolder> {
        private final HashMap<Integer, Boolean> darkSelections;
        private final HashMap<Integer, String> modes;
        private final HashMap<Integer, float[]> colors;
        private final MainActivity activity;
        private final LayoutInflater inflater;

        /**
         * The four child views are found once per holder, and the whole item view is the click
         * target.
         */
        public final class ColorItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView modeText;
            private TextView valueText;
            private ImageButton backgroundButton;
            private TextView titleText;

            public ColorItemViewHolder(View view) {
                super(view);
                this.titleText = (TextView) view.findViewById(R.id.fragment_ble_controller_it_txt);
                this.valueText = (TextView) view.findViewById(R.id.fragment_ble_controller_it_val);
                this.backgroundButton = (ImageButton) view.findViewById(R.id.fragment_ble_controller_it_bk);
                this.modeText = (TextView) view.findViewById(R.id.fragment_ble_controller_mode);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The listener is read when the click happens, so one set after the holders were
                // created still applies; while it is null, clicks do nothing.
                DarkColorAdapter.ItemClickListener itemClickListener = DarkColorAdapter.this.itemClickListener;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(this, getAdapterPosition());
                }
            }

            public final ImageButton getBackgroundButton() {
                return backgroundButton;
            }

            public final TextView getModeText() {
                return modeText;
            }

            public final TextView getValueText() {
                return valueText;
            }

            public final TextView getTitleText() {
                return titleText;
            }
        }

        public interface ItemClickListener {
            void onItemClick(ColorItemViewHolder colorItemViewHolder, int i);
        }

        public DarkColorAdapter(DarkControllerFragment darkControllerFragment) {
            this.activity = darkControllerFragment.getMainActivity();
            LayoutInflater from = LayoutInflater.from(darkControllerFragment.getMainActivity());
            this.inflater = from;
            // These maps are fetched once here and read on every bind. Clicks and the select
            // buttons change the write flags, and then notifyDataSetChanged() redraws the items.
            this.darkSelections = activity.getBleController().getWriteFlags();
            this.modes = activity.getBleController().getNames();
            this.colors = activity.getBleController().getFloatValues();
        }

        /**
         * Turns a slot's stored parameters into an int[3] colour for the given mode. Every branch
         * reads parameters[0] to [2], so the array must hold at least three values. The "NA" path
         * in onBindViewHolder() never calls this with the empty fallback array.
         */
        private final int[] convertToRgb(float[] parameters, String collorMode) {
            int[] rgbTmp = new int[]{0, 0, 0};
            // Each hash check is paired with an equals check on one mode name, so a different
            // string that shares a hash code falls through to the xy conversion at the end.
            int hashCode = collorMode.hashCode();
            if (hashCode != 66548) {
                if (hashCode != 71838) {
                    if (hashCode == 81069 && collorMode.equals("RGB")) {
                        // The float channels are truncated rather than rounded, so 254.9 becomes
                        // 254.
                        rgbTmp[0] = (int) parameters[0];
                        rgbTmp[1] = (int) parameters[1];
                        rgbTmp[2] = (int) parameters[2];
                        return rgbTmp;
                    }
                } else if (collorMode.equals("HSI")) {
                    // The three values are truncated to int before the native call fills rgbTmp in
                    // place.
                    int[] hsiTmp = new int[]{(int) parameters[0], (int) parameters[1], (int) parameters[2]};
                    activity.nativeConvertHsiToRgb(hsiTmp, rgbTmp);
                    return rgbTmp;
                }
            } else if (collorMode.equals("CCT")) {
                float[] xyTmp = new float[2];
                // The second parameter is narrowed to int and then to char before the call; the
                // third parameter is passed straight through to convertXyToRgb().
                activity.nativeConvertCctToXy(parameters[0], (char) ((int) parameters[1]), xyTmp);
                return activity.convertXyToRgb(xyTmp[0], xyTmp[1], parameters[2]);
            }
            // Any other mode is converted as xy coordinates
            rgbTmp = activity.convertXyToRgb(parameters[0], parameters[1], parameters[2]);
            return rgbTmp;
        }

        /**
         * Bound again to ColorEffects.getEffects() on every bind of an EFFECT slot.
         */
        public ArrayList<ColorEffects.ColorEffectData> data;
        private ItemClickListener itemClickListener;
        private int itemCount;

        @Override
        public int getItemCount() {
            return itemCount;
        }

        public final void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onBindViewHolder(ColorItemViewHolder colorItemViewHolder, int i) {
            // Slot keys are one-based, so position 0 reads slot 1 and is labelled "#1".
            int item = i + 1;
            boolean isDark = darkSelections.get(item) == null ? false : darkSelections.get(item).booleanValue();
            String str = "NA";
            // A slot with no stored name shows as "NA", and one with no values gets an empty
            // array. That empty array is only safe on the NA path, because the other paths index
            // into it.
            String mode = modes.get(item) == null ? str : modes.get(item);
            float[] rgb = colors.get(item) == null ? new float[0] : colors.get(item);
            float[] rgb2 = rgb;
            int hashCode = mode.hashCode();
            // The first check stands for "NA" and the second for "EFFECT", and each is confirmed
            // by equals; every other mode, and a hash match that fails equals, is painted as a
            // solid colour.
            if (hashCode != 2483) {
                if (hashCode == 2042211729 && mode.equals("EFFECT")) {
                    data = ColorEffects.getEffects();
                    ArrayList<ColorEffects.ColorEffectData> arrayList = data;
                    if (arrayList != null) {
                        // The first value, truncated, indexes the effect list, so 3.0 picks the
                        // effect at index 3; the slot must have at least one value, and that value
                        // must be in range.
                        ColorEffects.ColorEffectData colorEffectData = arrayList.get((int) rgb2[0]);
                        ColorEffects.ColorEffectData colorEffectData2 = colorEffectData;
                        // Effect slots show the shared drawable with the effect's name, while
                        // colour slots show their colour with no text.
                        colorItemViewHolder.getTitleText().setBackgroundResource(R.drawable.gel_item_bk_sel1);
                        colorItemViewHolder.getTitleText().setText(colorEffectData2.getNameRes());
                    } else {
                        throw new IllegalStateException("data has not been initialized");
                    }
                } else {
                    int[] rgb3 = convertToRgb(rgb2, mode);
                    colorItemViewHolder.getTitleText().setBackgroundColor(Color.rgb(rgb3[0], rgb3[1], rgb3[2]));
                    colorItemViewHolder.getTitleText().setText("");
                }
            } else {
                if (mode.equals("NA")) {
                    // An empty slot keeps the drawable background instead of a colour.
                    colorItemViewHolder.getTitleText().setBackgroundResource(R.drawable.gel_item_bk_sel1);
                } else {
                    int[] rgb3 = convertToRgb(rgb2, mode);
                    colorItemViewHolder.getTitleText().setBackgroundColor(Color.rgb(rgb3[0], rgb3[1], rgb3[2]));
                }
                colorItemViewHolder.getTitleText().setText("");
            }
            // Hovered marks a flagged slot and selected is always cleared. Enabled follows
            // service-ready, so the notifyDataSetChanged() in onSwitched() updates every item.
            colorItemViewHolder.getBackgroundButton().setHovered(isDark);
            colorItemViewHolder.getBackgroundButton().setSelected(false);
            colorItemViewHolder.getBackgroundButton().setEnabled(activity.getBleController().isServiceReady());
            // The mode label shows the raw stored name, or "NA" when the slot has none.
            colorItemViewHolder.getModeText().setText(mode);
            colorItemViewHolder.getValueText().setText("#" + item);
        }

        @Override
        public ColorItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each holder inflates the item layout without attaching it, and the RecyclerView adds
            // it itself.
            View inflate = inflater.inflate(R.layout.fragment_ble_controller_item, viewGroup, false);
            return new ColorItemViewHolder(inflate);
        }

        /**
         * Produces the one-based text that the fragment's item listener parses back into a slot
         * key; position 4 gives "5".
         */
        public final String getLabel(int position) {
            int item = position + 1;
            return String.valueOf(item);
        }

        /**
         * The count is not tied to the size of any map, so slots with no stored data still show as
         * "NA" items.
         */
        public final void setItemCount(int i) {
            this.itemCount = i;
        }
    }

    @Override
    public void clearCache() {
        // Dropping the cached views stops lookups made after onDestroyView() from returning views
        // that belonged to an earlier root.
        HashMap hashMap = viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public final DarkColorAdapter getAdapter() {
        DarkColorAdapter darkColorAdapter = adapter;
        if (darkColorAdapter != null) {
            return darkColorAdapter;
        }
        // The adapter exists only after onResume() has run. Calling this before then throws.
        throw new IllegalStateException("adapter has not been initialized");
    }

    @Override
    public void onClick(View view) {
        // Views other than the two buttons fall through and change nothing.
        Map<Integer, Boolean> selDarkHashMap = getMainActivity().getBleController().getWriteFlags();
        // Handle select all
        if (view == findCachedView(ViewIds.fragment_dark_controller_btn_select)) {
            // Every slot from 1 to 16 is set to true whatever it held before, and the adapter then
            // redraws them all as hovered.
            for (int i = 1; i <= 16; i++) {
                selDarkHashMap.put(i, true);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        // Handle cancel selected
        if (view == findCachedView(ViewIds.fragment_dark_controller_btn_cancel_select)) {
            // Clears every flag, the same reset that onPause() applies, and then redraws all
            // sixteen items.
            for (int i2 = 1; i2 <= 16; i2++) {
                selDarkHashMap.put(i2, false);
            }
            adapter.notifyDataSetChanged();
            return;
        }
    }
}
