/*
 * Shows a 4x4 grid of sixteen channels, numbered 1 to 16, whose selection, lock, mode name and
 * colour parameters live in maps obtained from the activity's BLE controller rather than in the
 * fragment. onResume rebuilds the whole screen each time: the connection label and
 * connect/disconnect button, the notify switch with its blur overlay and menu items, and a fresh
 * adapter. Tapping a tile toggles its selection and long-pressing toggles its lock; both write the
 * controller's maps and then redraw every tile. Views are looked up through findCachedView, whose
 * cache onDestroyView empties.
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
import com.github.mmin18.widget.RealtimeBlurView;
import com.nordatra.rd.rgbpanel.MainActivity;
import com.nordatra.rd.rgbpanel.R;
import com.nordatra.rd.rgbpanel.ViewIds;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import com.nordatra.rd.rgbpanel.ble.BleDevice;
import com.nordatra.rd.rgbpanel.data.ColorEffects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class BleControllerFragment extends ColorSelectionFragment implements OnToggledListener {

    /**
     * Maps view ids to views found under the root view; findCachedView fills it lazily and
     * clearCache empties it.
     */
    private HashMap viewCache;
    /**
     * Replaced with a new instance on every onResume; the item listeners reach it through
     * getAdapter at click time, so they act on the current one.
     */
    public BleControllerAdapter adapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy; clearing makes the next findCachedView
        // look them up again in the new layout.
        this.clearCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Together with onResume, keeps the controller marked configured only while this screen is
        // in the foreground.
        this.getMainActivity().getBleController().setConfigured(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = this.getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.fragment_ble_controller);
        }

        this.getMainActivity().getBleController().setConfigured(true);
        // These three maps are captured once per onResume and closed over by the click, long-click
        // and disconnect listeners below; each is keyed by channel number 1 to 16.
        final HashMap<Integer, Boolean> selHashMap = this.getMainActivity().getBleController().getSensorFlags();
        final HashMap<Integer, Boolean> selHashMapLock = this.getMainActivity().getBleController().getAckFlags();
        final HashMap<Integer, String> modeHashMap = this.getMainActivity().getBleController().getNames();
        MenuItem item;
        // When notify is already on, the three config menu items are shown, and the menu must
        // exist and hold each item or a NullPointerException is thrown here; when notify is off,
        // this method leaves their visibility as it is.
        if (this.getMainActivity().getBleController().isNotifyEnabled()) {
            Menu menu = this.getMainActivity().getMenu();
            if (menu != null) {
                item = menu.findItem(R.id.action_dark);
            } else {
                item = null;
            }

            if (item == null) {
                throw new NullPointerException();
            }

            item.setVisible(true);

            menu = this.getMainActivity().getMenu();
            if (menu != null) {
                item = menu.findItem(R.id.action_save_config);
            } else {
                item = null;
            }

            if (item == null) {
                throw new NullPointerException();
            }

            item.setVisible(true);

            menu = this.getMainActivity().getMenu();
            if (menu != null) {
                item = menu.findItem(R.id.action_load_config);
            } else {
                item = null;
            }

            if (item == null) {
                throw new NullPointerException();
            }

            item.setVisible(true);
        }

        Button connectButton;
        // Connected branch: if the device has no info or no name, nothing below runs, so the label
        // and button keep whatever text and listener they had before.
        if (this.getMainActivity().getBleController().getDevice() != null) {
            BleDevice.BleDeviceInfo deviceInfo = null;
            BleDevice device = this.getMainActivity().getBleController().getDevice();
            if (device != null) {
                deviceInfo = device.getDeviceInfo();
            }

            String deviceName = null;
            if (deviceInfo != null) {
                deviceName = deviceInfo.getName();
            }

            if (deviceName != null) {
                TextView statusLabel = (TextView) this.findCachedView(ViewIds.fragment_ble_controller_btn1_lb1);
                // Builds a pattern from the string resource plus " #%s"; for a device named Panel
                // the label reads the resource text followed by " #Panel".
                String format = this.getMainActivity().getResources().getString(R.string.ble_connected_device) + " #" + "%s";
                Object[] args = {deviceName};
                String statusText = String.format(format, Arrays.copyOf(args, args.length));
                statusLabel.setText(statusText);
                ((TextView) this.findCachedView(ViewIds.fragment_ble_controller_btn1_lb1)).setTextColor(Color.GREEN);
                ((Button) this.findCachedView(ViewIds.fragment_ble_controller_btn1)).setText(R.string.ble_disconnect);
                connectButton = (Button) this.findCachedView(ViewIds.fragment_ble_controller_btn1);
                View.OnClickListener disconnectListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Clear the state of all 16 channels before disconnecting
                        for (int channel = 1; channel <= 16; channel++) {
                            // Mode "NA" is the marker the adapter draws as an unassigned tile.
                            selHashMap.put(channel, false);
                            selHashMapLock.put(channel, false);
                            modeHashMap.put(channel, "NA");
                        }
                        // Re-running onResume after the reset redraws the label, button, switch
                        // and grid from the cleared maps and the controller's new state.
                        BleControllerFragment.this.getMainActivity().resetBleState();
                        BleControllerFragment.this.onResume();
                    }
                };

                connectButton.setOnClickListener(disconnectListener);
            }
        } else {
            ((TextView) this.findCachedView(ViewIds.fragment_ble_controller_btn1_lb1)).setText(R.string.ble_not_connected);
            ((TextView) this.findCachedView(ViewIds.fragment_ble_controller_btn1_lb1)).setTextColor(Color.RED);
            ((Button) this.findCachedView(ViewIds.fragment_ble_controller_btn1)).setText(R.string.ble_connect);
            connectButton = (Button) this.findCachedView(ViewIds.fragment_ble_controller_btn1);
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Not connected: the button opens the scanner screen through the activity,
                    // titled with the scanner string.
                    BleScannerFragment scannerFragment = new BleScannerFragment();
                    MainActivity activity = BleControllerFragment.this.getMainActivity();
                    String title = BleControllerFragment.this.getResources().getString(R.string.fragment_ble_scanner);
                    activity.replaceFragment(scannerFragment, title);
                }
            });
        }

        ((LabeledSwitch) this.findCachedView(ViewIds.fragment_ble_controller_sw1)).setOnToggledListener(this);
        LabeledSwitch darkSwitch = (LabeledSwitch) this.findCachedView(ViewIds.fragment_ble_controller_sw1);
        // The switch and the blur overlay both follow isNotifyEnabled. The overlay is GONE
        // when it is on and VISIBLE when it is off.
        darkSwitch.setOn(this.getMainActivity().getBleController().isNotifyEnabled());
        RealtimeBlurView blurView = (RealtimeBlurView) this.findCachedView(ViewIds.fragment_ble_controller_blur);
        int visibility;
        if (this.getMainActivity().getBleController().isNotifyEnabled()) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        blurView.setVisibility(visibility);
        // A new adapter is made on each resume so it rereads the controller's maps; its count is
        // fixed at 16 channels.
        this.adapter = new BleControllerAdapter(this);
        this.adapter.setItemCount(16);
        MainActivity activity = this.getMainActivity();
        // Uses 4 vertical spans, so the 16 items form 4 rows of 4.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = (RecyclerView) this.findCachedView(ViewIds.fragment_ble_controller_recycler);
        recyclerView.setAdapter(this.adapter);
        recyclerView = (RecyclerView) this.findCachedView(ViewIds.fragment_ble_controller_recycler);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView = (RecyclerView) this.findCachedView(ViewIds.fragment_ble_controller_recycler);
        // onResume runs on every return to the screen; without this check each resume would add
        // another decoration and the gaps would keep growing.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView = (RecyclerView) this.findCachedView(ViewIds.fragment_ble_controller_recycler);
            Resources resources = this.getResources();
            // Converts 2 dp to pixels, truncated: at density 3.0 this gives 6 px on each side of a
            // tile, so neighbouring tiles sit 12 px apart.
            int spacing = (int) (2 * resources.getDisplayMetrics().density);
            recyclerView.addItemDecoration(new SpacingItemDecoration(spacing));
        }

        this.adapter.setOnItemClickListener(new BleControllerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(BleControllerAdapter.ItemViewHolder view, int position) {
                // Position 0 maps to key "1", so channel numbers run 1 to 16 while positions run 0
                // to 15; missing map entries count as false.
                int idx = Integer.parseInt(BleControllerFragment.this.getAdapter().getClickKey(position));
                boolean selected;
                if (selHashMap.get(idx) == null) {
                    selected = false;
                } else {
                    selected = selHashMap.get(idx);
                }

                boolean locked;
                if (selHashMapLock.get(idx) == null) {
                    locked = false;
                } else {
                    locked = selHashMapLock.get(idx);
                }

                // Deselecting, or clicking a locked tile, drops its mode and lock. Example:
                // channel 3, selected and locked, becomes unselected and unlocked with mode NA,
                // while an unselected, unlocked channel just becomes selected and keeps its mode.
                if (selected || locked) {
                    modeHashMap.put(idx, "NA");
                    selHashMapLock.put(idx, false);
                }

                selHashMap.put(idx, !selected);
                // Redraws every tile, not just this one, because the adapter reads all its state
                // from the maps at bind time.
                BleControllerFragment.this.getAdapter().notifyDataSetChanged();
            }
        });

        this.adapter.setOnItemLongClickListener(new BleControllerAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(BleControllerAdapter.ItemViewHolder view, int position) {
                int idx = Integer.parseInt(BleControllerFragment.this.getAdapter().getLongClickKey(position));
                boolean selected;
                boolean locked = false;
                if (selHashMap.get(idx) == null) {
                    selected = false;
                } else {
                    selected = selHashMap.get(idx);
                }

                if (selHashMapLock.get(idx) != null) {
                    locked = selHashMapLock.get(idx);
                }

                // Only a selected channel can be locked or unlocked
                if (selected) {
                    selHashMapLock.put(idx, !locked);
                }

                // Redraws all tiles even when nothing changed, as for an unselected channel.
                BleControllerFragment.this.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble_controller, container, false);
    }

    @Override
    public void onSwitched(LabeledSwitch toggleableView, boolean isOn) {
        // Reacts only to this fragment's switch, which onResume registers this listener on.
        if (toggleableView == this.findCachedView(ViewIds.fragment_ble_controller_sw1)) {

            BleConnection bleController = this.getMainActivity().getBleController();
            LabeledSwitch darkSwitch = (LabeledSwitch) this.findCachedView(ViewIds.fragment_ble_controller_sw1);
            // Reads the switch state itself; the same value then drives the overlay and the three
            // menu items, matching what onResume sets up.
            bleController.setNotifyEnabled(darkSwitch.isOn());

            RealtimeBlurView blurView = (RealtimeBlurView) this.findCachedView(ViewIds.fragment_ble_controller_blur);
            int visibility;
            if (isOn) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            blurView.setVisibility(visibility);

            // Unlike onResume, this also hides the items when the switch turns off; as there, a
            // missing menu or item throws a NullPointerException.
            Menu menu = this.getMainActivity().getMenu();
            MenuItem item;
            if (menu != null) {
                item = menu.findItem(R.id.action_dark);
            } else {
                item = null;
            }

            if (item == null) {
                throw new NullPointerException();
            }

            item.setVisible(isOn);

            menu = this.getMainActivity().getMenu();
            if (menu != null) {
                item = menu.findItem(R.id.action_save_config);
            } else {
                item = null;
            }

            if (item == null) {
                throw new NullPointerException();
            }

            item.setVisible(isOn);

            menu = this.getMainActivity().getMenu();
            if (menu != null) {
                item = menu.findItem(R.id.action_load_config);
            } else {
                item = null;
            }

            if (item == null) {
                throw new NullPointerException();
            }

            item.setVisible(isOn);
        }

    }

    public final BleControllerAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Pads each tile by the same amount on all four sides, so the gap between two tiles is twice
     * the value and the grid edge gets the value once.
     */
    public static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int space;

        public SpacingItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int space = this.space;
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }

    @Override
    public void clearCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    /**
     * Returns the view for an id, looking it up under the root view on first use. While the
     * fragment has no view it returns null and caches nothing; a lookup that finds nothing stores
     * null, so the next call searches again.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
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

    /**
     * Binds the sixteen channel tiles from the controller maps and keeps no channel state of its
     * own, only the count and listeners. Each bind reads the maps afresh, so notifyDataSetChanged
     * is enough to show edits the fragment made.
     */
    public static final class BleControllerAdapter extends RecyclerView.Adapter<BleControllerAdapter.ItemViewHolder> {

        public ArrayList<ColorEffects.ColorEffectData> effectItems;
        private ItemClickListener itemClickListener;
        private ItemLongClickListener longClickListener;
        private int itemCount;
        private final LayoutInflater inflater;
        /**
         * Obtained from the same controller getters the fragment's listeners write through.
         */
        private final HashMap<Integer, Boolean> selectedMap;
        private final HashMap<Integer, Boolean> lockedMap;
        private final HashMap<Integer, String> modeMap;
        private final HashMap<Integer, float[]> rgbMap;
        private final MainActivity activity;

        public BleControllerAdapter(BleControllerFragment bleControllerFragment) {
            super();

            this.activity = bleControllerFragment.getMainActivity();
            this.inflater = LayoutInflater.from(bleControllerFragment.getMainActivity());
            this.selectedMap = this.activity.getBleController().getSensorFlags();
            this.lockedMap = this.activity.getBleController().getAckFlags();
            this.modeMap = this.activity.getBleController().getNames();
            this.rgbMap = this.activity.getBleController().getFloatValues();
        }

        @Override
        public int getItemCount() {
            return this.itemCount;
        }

        public final void setItemCount(int value) {
            this.itemCount = value;

        }

        /**
         * Turns a 0-based adapter position into the 1-based channel key the maps use, as a string
         * the fragment parses back; position 5 gives "6".
         */
        public final String getClickKey(int pos) {
            return String.valueOf(pos + 1);
        }

        public final String getLongClickKey(int pos) {
            return String.valueOf(pos + 1);
        }

        public final void setOnItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;

        }

        public final void setOnItemLongClickListener(ItemLongClickListener longClickListener) {
            this.longClickListener = longClickListener;

        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {
            // Channel number for this tile; absent map entries default to unselected, unlocked,
            // mode NA and an empty parameter array.
            int item = position + 1;

            boolean selected;
            boolean locked;
            if (this.selectedMap.get(item) == null) {
                selected = false;
            } else {
                selected = this.selectedMap.get(item);
            }

            if (this.lockedMap.get(item) == null) {
                locked = false;
            } else {
                locked = this.lockedMap.get(item);
            }

            String mode;
            if (this.modeMap.get(item) == null) {
                mode = "NA";
            } else {
                mode = this.modeMap.get(item);
            }

            float[] colorParameters;
            if (this.rgbMap.get(item) == null) {
                colorParameters = new float[0];
            } else {
                colorParameters = this.rgbMap.get(item);
            }

            // An unselected channel shows no mode
            if (!selected) {
                mode = "NA";
            }

            int[] rgb;
            // Switches on the string hash and confirms with equals, since the case labels are the
            // hash codes of "NA" and "EFFECT". A different string that shares a hash takes the
            // colour path: inline in the NA case, and by falling through to default in the EFFECT
            // case.
            switch (mode.hashCode()) {
                case 2483:
                    if (mode.equals("NA")) {
                        holder.getTitleText().setBackgroundResource(R.drawable.gel_item_bk_sel1);
                    } else {
                        rgb = this.toRgbColor(colorParameters, mode);
                        holder.getTitleText().setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));

                    }

                    holder.getTitleText().setText("");

                    break;
                case 2042211729:
                    if (mode.equals("EFFECT")) {
                        this.effectItems = ColorEffects.getEffects();
                        // The first parameter is used as an index into the effect list, and the
                        // tile shows that effect's name over the plain background instead of a
                        // colour.
                        ColorEffects.ColorEffectData effect = this.effectItems.get((int) colorParameters[0]);
                        holder.getTitleText().setBackgroundResource(R.drawable.gel_item_bk_sel1);
                        holder.getTitleText().setText(effect.getNameRes());

                        break;
                    }
                default:
                    // Any other mode is converted to a colour by toRgbColor, which fills the tile
                    // background, and the tile shows no text.
                    rgb = this.toRgbColor(colorParameters, mode);
                    holder.getTitleText().setBackgroundColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
                    holder.getTitleText().setText("");
            }

            // Hovered reflects selection and selected reflects lock; the mode text and the label
            // "#" plus channel number, such as #7, are set last.
            holder.getBackgroundButton().setHovered(selected);
            holder.getBackgroundButton().setSelected(locked);
            holder.getBackgroundButton().setEnabled(false);
            holder.getModeText().setText(mode);
            holder.getValueText().setText("#" + item);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.fragment_ble_controller_item, parent, false);
            return new ItemViewHolder(view);

        }

        // Converts the stored colour parameters of the given mode to an RGB triple
        private final int[] toRgbColor(float[] colorParameters, String mode) {
            // Uses the same hash-then-equals dispatch, and every path reads the first three
            // parameters. CCT passes the first parameter, and the second cast to char, to the
            // native converter, then turns the resulting xy and the third parameter into RGB. HSI
            // truncates the three to ints for the native converter, which fills rgb, and RGB
            // truncates them directly. Other modes, including an unmatched string in the CCT or
            // RGB cases, pass them to convertXyToRgb, and an unmatched HSI case falls through into
            // the RGB case.
            int hashCode = mode.hashCode();
            int[] rgb = new int[]{0, 0, 0};
            switch (hashCode) {
                case 66548:
                    if (mode.equals("CCT")) {
                        float[] xy = new float[2];
                        this.activity.nativeConvertCctToXy(colorParameters[0], (char) ((int) colorParameters[1]), xy);
                        rgb = this.activity.convertXyToRgb(xy[0], xy[1], colorParameters[2]);
                        break;
                    }
                default:
                    rgb = this.activity.convertXyToRgb(colorParameters[0], colorParameters[1], colorParameters[2]);
                    return rgb;
                case 71838:
                    if (mode.equals("HSI")) {
                        int[] hsi = new int[]{(int) colorParameters[0], (int) colorParameters[1], (int) colorParameters[2]};
                        this.activity.nativeConvertHsiToRgb(hsi, rgb);
                        return rgb;
                    }
                case 81069:
                    if (mode.equals("RGB")) {
                        // Truncates toward zero: parameters 255.9, 0 and 12.4 give the triple 255,
                        // 0, 12.
                        rgb = new int[]{(int) colorParameters[0], (int) colorParameters[1], (int) colorParameters[2]};
                        break;
                    }
                    rgb = this.activity.convertXyToRgb(colorParameters[0], colorParameters[1], colorParameters[2]);
                    return rgb;
            }
            return rgb;
        }

        /**
         * Static accessors the view holder uses to read the listeners set on its enclosing
         * adapter; either may be null until the fragment sets it.
         */
        public static final ItemClickListener getClickListener(BleControllerAdapter adapter) {
            return adapter.itemClickListener;
        }

        public static final ItemLongClickListener getLongClickListener(BleControllerAdapter adapter) {
            return adapter.longClickListener;
        }

        /**
         * Holds one tile's views and forwards taps and long presses on the whole item view to the
         * adapter's listeners, with the current adapter position.
         */
        public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private TextView titleText;
            private TextView valueText;
            private ImageButton backgroundButton;
            private TextView modeText;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.titleText = (TextView) itemView.findViewById(R.id.fragment_ble_controller_it_txt);
                this.valueText = (TextView) itemView.findViewById(R.id.fragment_ble_controller_it_val);
                this.backgroundButton = (ImageButton) itemView.findViewById(R.id.fragment_ble_controller_it_bk);
                this.modeText = (TextView) itemView.findViewById(R.id.fragment_ble_controller_mode);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

            }

            public final TextView getTitleText() {
                return this.titleText;
            }

            public final TextView getValueText() {
                return this.valueText;
            }

            public final ImageButton getBackgroundButton() {
                return this.backgroundButton;
            }

            public final TextView getModeText() {
                return this.modeText;
            }

            @Override
            public void onClick(View view) {
                ItemClickListener listener = getClickListener(BleControllerAdapter.this);
                if (listener != null) {
                    listener.onItemClick(this, this.getAdapterPosition());
                }
            }

            @Override
            public boolean onLongClick(View view) {
                ItemLongClickListener listener = getLongClickListener(BleControllerAdapter.this);
                if (listener != null) {
                    listener.onItemLongClick(this, this.getAdapterPosition());
                }
                // Returning true consumes the long press, so a normal click is not also delivered
                // for the same touch.
                return true;
            }
        }

        public interface ItemClickListener {
            void onItemClick(ItemViewHolder holder, int position);
        }

        public interface ItemLongClickListener {
            void onItemLongClick(ItemViewHolder holder, int position);
        }
    }
}
