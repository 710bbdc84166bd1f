/*
 * Shows the effect list as a two-row horizontal grid with speed and power sliders, and pushes the
 * chosen effect index, speed and power to the BLE controller. When notify is enabled it goes
 * through applyColorMode; otherwise it writes a command buffer built by ColorCommands.fromEffect.
 * onResume wires the listeners, builds the adapter, restores the three values from the config and
 * sets the bars, which in turn fire onProgressChanged; onPause writes them back. View lookups go
 * through a per-view cache that clearCache empties when the view is destroyed. The adapter keeps
 * the highlighted position and a paused flag that the fragment sets whenever speed reaches 0.
 */
package com.nordatra.rd.rgbpanel.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordatra.rd.rgbpanel.R;
import com.nordatra.rd.rgbpanel.ViewIds;
import com.nordatra.rd.rgbpanel.ble.ColorCommands;
import com.nordatra.rd.rgbpanel.data.ColorEffects;
import com.nordatra.rd.rgbpanel.dialog.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for picking a colour effect and setting its speed and power. Every change sends the mode,
 * speed and power together through the BLE controller. The state is saved to the config in
 * onPause and restored in onResume.
 */
public final class EffectModeFragment extends ColorSelectionFragment implements SeekBar.OnSeekBarChangeListener  {

	/**
	 * Speed held while the active effect is paused by a second click, so the next click on it can
	 * restore that value.
	 */
	private int savedSpeed;
	/**
	 * Mirror the speed and power bars; only onProgressChanged writes them, and both are sent with
	 * every command.
	 */
	private int speed;
	private int power;
	/**
	 * Index into the effect list, sent as the mode value; the click handler sets it before
	 * deciding whether to toggle or switch.
	 */
	private int selectedMode;

	public EffectModeAdapter adapter;

	/**
	 * Raw map from view id to view, filled lazily by findCachedView.
	 */
	private HashMap viewCache;

	public EffectModeFragment(){
		setBleVisible(true);
	}

	@Override public void onDestroyView(){
		super.onDestroyView();
		clearCache();
	}

	@Override public void onPause(){
		super.onPause();
		try {
			JSONObject json = new JSONObject();

			// The stored values are the adapter's highlighted position and the bars' current
			// progress, which onResume reads back with defaults 0, 50 and 100.
			json.put(ConfigStore.keys.getIndexKey(), adapter.getSelectedPosition());
			json.put(ConfigStore.keys.getSpeedKey(), ((SeekBar) findCachedView(ViewIds.fragment_effect_mode_spd_bar)).getProgress());
			json.put(ConfigStore.keys.getIntensityKey(), ((SeekBar) findCachedView(ViewIds.fragment_effect_mode_pwr_bar)).getProgress());

			getMainActivity().getConfig().putFragment(ConfigStore.keys.getEffectKey(), json);

			getMainActivity().getConfig().save();
		} catch (JSONException e) {
			// onPause cannot declare JSONException, so it is rethrown unchanged as an unchecked
			// throw.
			throw sneakyThrow(e);
		}
	}

	@Override public void onResume(){
		super.onResume();

		ActionBar actionBar;

		actionBar = getMainActivity().getSupportActionBar();
		if(actionBar != null){
			actionBar.setTitle(R.string.lobby_mode_effect);
		}

		actionBar = getMainActivity().getSupportActionBar();
		if(actionBar != null){
			actionBar.setSubtitle((CharSequence) null);
		}

		((SeekBar) findCachedView(ViewIds.fragment_effect_mode_spd_bar)).setOnSeekBarChangeListener(this);
		((SeekBar) findCachedView(ViewIds.fragment_effect_mode_pwr_bar)).setOnSeekBarChangeListener(this);



		final RecyclerView recyclerView = (RecyclerView) findCachedView(ViewIds.fragment_effect_mode_recycler);

		recyclerView.setLayoutManager(new GridLayoutManager(getMainActivity(), 1));

		adapter = new EffectModeAdapter(this);

		// Two rows scrolled sideways; this manager replaces the one-column manager set above once
		// the adapter is attached.
		GridLayoutManager manager = new GridLayoutManager(getMainActivity(), 2, GridLayoutManager.HORIZONTAL, false);


		((RecyclerView) findCachedView(ViewIds.fragment_effect_mode_recycler)).setAdapter(adapter);
		((RecyclerView) findCachedView(ViewIds.fragment_effect_mode_recycler)).setLayoutManager(manager);

		// onResume can run again on the same RecyclerView, so the spacing decoration is added only
		// once. 5 dp at density 2.0 gives 10 px.
		if(((RecyclerView) findCachedView(ViewIds.fragment_effect_mode_recycler)).getItemDecorationCount() == 0){
			((RecyclerView) findCachedView(ViewIds.fragment_effect_mode_recycler)).addItemDecoration(new GelModeFragment.SpacingItemDecoration((int)(5 * getResources().getDisplayMetrics().density)));
		}


		EffectModeAdapter.ItemClickListener itemClickListener = new EffectModeAdapter.ItemClickListener() {
			@Override public void onItemClick(EffectModeAdapter.EffectModeViewHolder view, int position) {
				ColorEffects.ColorEffectData data = adapter.getItem(position);

				// A null entry in the effect list stops here with an exception rather than sending
				// a command.
				if(data == null) throw new NullPointerException();

				// selectedMode changes before the comparison, so on the toggle path it already
				// equals the clicked position.
				setSelectedMode(position);

				if(adapter.getSelectedPosition() == position){
					// Clicking the active effect toggles between paused (speed 0) and the saved speed
					if(getAdapter().isShowSelected()){
						((SeekBar) findCachedView(ViewIds.fragment_effect_mode_spd_bar)).setProgress(getSavedSpeed());
					}else{
						// Saving the speed before zeroing lets the next click on the same effect
						// resume it; setProgress then drives onProgressChanged, which flips the
						// paused flag and sends the command when the value changes.
						setSavedSpeed(((SeekBar) findCachedView(ViewIds.fragment_effect_mode_spd_bar)).getProgress());
						((SeekBar) findCachedView(ViewIds.fragment_effect_mode_spd_bar)).setProgress(0);
					}
				}else{
					// Switching effects sends the current bar values at once, since no bar moves.
					// For example, picking entry 3 with speed 50 and power 100 sends mode 3, speed
					// 50, power 100.
					adapter.setSelectedPosition(position);

					if(getMainActivity().getBleController().isNotifyEnabled()){
						float[] values = new float[]{getSelectedMode(), getSpeed(), getPower()};
						applyColorMode("EFFECT", values);
					}else{
						// The byte casts keep the low 8 bits, so values up to 127 pass unchanged
						// while 200 would become -56.
						getMainActivity().getBleController().setBuffer(ColorCommands.fromEffect((byte) getSelectedMode(), (byte) getSpeed(), (byte) getPower()));
					}
				}
				// Full rebind, because the previously and newly highlighted rows and the paused
				// look may all have changed.
				getAdapter().notifyDataSetChanged();
			}
		};

		adapter.setItemClickListener(itemClickListener);
		adapter.setItems(ColorEffects.getEffects());

		adapter.notifyDataSetChanged();

		// A missing key falls back to the first effect, speed 50 and power 100.
		JSONObject json = getMainActivity().getConfig().getFragment(ConfigStore.keys.getEffectKey());
		int selectedMode = json.optInt(ConfigStore.keys.getIndexKey(), 0);
		int speed = json.optInt(ConfigStore.keys.getSpeedKey(), 50);
		int power = json.optInt(ConfigStore.keys.getIntensityKey(), 100);

		this.selectedMode = selectedMode;

		adapter.setSelection(selectedMode);
		// Set directly so the paused highlight holds even when the bar already sits at 0 and
		// setProgress reports no change.
		if(speed == 0) adapter.setShowSelected(true);
		((SeekBar) findCachedView(ViewIds.fragment_effect_mode_spd_bar)).setProgress(speed);
		((SeekBar) findCachedView(ViewIds.fragment_effect_mode_pwr_bar)).setProgress(power);
	}

	/**
	 * Fires for user drags and for setProgress calls from onResume and the click handler, so each
	 * path ends in one command carrying all three current values. Only the speed bar touches the
	 * paused flag: exactly 0 marks paused, anything else clears it.
	 */
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if(seekBar == (SeekBar) findCachedView(ViewIds.fragment_effect_mode_spd_bar)){
			((TextView) findCachedView(ViewIds.fragment_effect_mode_spd_text)).setText(String.valueOf(progress));
			speed = progress;
			if(speed == 0){
				adapter.setShowSelected(true);
			}else{
				adapter.setShowSelected(false);
			}
		}else if(seekBar == (SeekBar) findCachedView(ViewIds.fragment_effect_mode_pwr_bar)){
			((TextView) findCachedView(ViewIds.fragment_effect_mode_pwr_text)).setText(String.valueOf(progress));
			power = progress;
		}
		if(getMainActivity().getBleController().isNotifyEnabled()){
			float[] values = new float[]{selectedMode, speed, power};
			applyColorMode("EFFECT", values);
		}else{
			getMainActivity().getBleController().setBuffer(ColorCommands.fromEffect((byte) selectedMode, (byte) speed, (byte) power));
		}

	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
		return inflater.inflate(R.layout.fragment_effect_mode, container, false);
	}

	/**
	 * Looks an id up once per view hierarchy. Without a root view it returns null and stores
	 * nothing; an id absent from the layout is stored as null and so is searched again on the next
	 * call.
	 */
	public View findCachedView(int id){
		if(viewCache == null) viewCache = new HashMap<>();

		View v = (View)viewCache.get(id);
		if(v == null){
			View v2 = getView();
			if(v2 == null){
				v = null;
			}else{
				v = v2.findViewById(id);
				viewCache.put(id, v);
			}
		}

		return v;
	}

	/**
	 * Dropped in onDestroyView so views from an old hierarchy are not reused after the view is
	 * recreated.
	 */
	@Override public void clearCache(){
		HashMap map = viewCache;
		if(map != null){
			map.clear();
		}
	}

	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Adapter for the effect tiles; selectedPosition starts at -1, so no tile is highlighted until
	 * a selection is made.
	 */
	public static final class EffectModeAdapter extends RecyclerView.Adapter<EffectModeAdapter.EffectModeViewHolder> {
		private ItemClickListener itemClickListener;
		private final LayoutInflater inflater;
		private int selectedPosition;
		private boolean showSelected;
		public ArrayList<ColorEffects.ColorEffectData> items;

		public final class EffectModeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			private TextView nameView;
			private ImageView imageView;
			private ImageButton backgroundButton;

			public final ImageView getImageView() {
				return imageView;
			}

			public final TextView getNameView() {
				return nameView;
			}

			public final ImageButton getBackgroundButton() {
				return backgroundButton;
			}

			public EffectModeViewHolder(View itemView) {
				super(itemView);

				View view;

				view = itemView.findViewById(R.id.fragment_effect_mode_it_img);
				imageView =  (ImageView) view;

				view = itemView.findViewById(R.id.fragment_effect_mode_it_name);
				nameView = (TextView) view;

				view = itemView.findViewById(R.id.fragment_effect_mode_it_bk);
				backgroundButton = (ImageButton) view;


				itemView.setOnClickListener(this);
			}

			@Override public void onClick(View view) {
				// Routes a tap anywhere on the item to the fragment's listener with the holder's
				// current adapter position.
				if(itemClickListener != null) itemClickListener.onItemClick(this, getAdapterPosition());
			}
		}

		public EffectModeAdapter(EffectModeFragment effectModeFragment){
			super();
			LayoutInflater inflater = LayoutInflater.from(effectModeFragment.getMainActivity());
			this.inflater = inflater;
			selectedPosition = -1;
		}

		/**
		 * setItems must run before the list first asks for a count, or the null list throws.
		 */
		@Override public int getItemCount() {
			ArrayList arrayList = this.items;
			return arrayList.size();
		}

		public final void setItemClickListener(ItemClickListener itemClickListener) {
			this.itemClickListener = itemClickListener;
		}

		@Override public void onBindViewHolder(EffectModeViewHolder holder, int position) {
			ArrayList arrayList = this.items;

			Object object = arrayList.get(position);
			ColorEffects.ColorEffectData data = (ColorEffects.ColorEffectData) object;

			// Hovered marks the chosen tile, while selected carries the paused flag to every tile
			// that is bound.
			holder.getBackgroundButton().setHovered(selectedPosition == position);
			holder.getBackgroundButton().setSelected(showSelected);
			holder.getBackgroundButton().setEnabled(false);
			holder.getNameView().setText(data.getNameRes());
			holder.getImageView().setImageResource(data.getImgRes());
		}

		public final void setItems(ArrayList<ColorEffects.ColorEffectData> items) {
			this.items = items;
		}

		/**
		 * Rebinds only the highlighted row, the one whose paused look changes.
		 */
		public final void setShowSelected(boolean showSelected) {
			this.showSelected = showSelected;
			notifyItemChanged(selectedPosition);
		}

		@Override public EffectModeAdapter.EffectModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.fragment_effect_mode_item, parent, false);

			return new EffectModeViewHolder(view);
		}

		public final int getSelectedPosition(){
			return selectedPosition;
		}

		public final boolean isShowSelected(){
			return showSelected;
		}

		public final ColorEffects.ColorEffectData getItem(int id){
			ArrayList arrayList = items;

			Object object = arrayList.get(id);
			return (ColorEffects.ColorEffectData) object;
		}

		/**
		 * Unlike setSelection this does not notify; the click handler refreshes the list
		 * afterwards.
		 */
		public final void setSelectedPosition(int selectedPosition){
			this.selectedPosition = selectedPosition;
		}

		public final void setSelection(int position) {
			this.selectedPosition = position;
			notifyDataSetChanged();
		}

		public interface ItemClickListener {
			abstract void onItemClick(EffectModeViewHolder holder, int position);
		}
	}

	public final EffectModeAdapter getAdapter(){
		return this.adapter;
	}

	public final void setSelectedMode(int selectedMode) {
		this.selectedMode = selectedMode;
	}

	public final int getSelectedMode() {
		return selectedMode;
	}

	public final void setSavedSpeed(int savedSpeed) {
		this.savedSpeed = savedSpeed;
	}

	public final int getSavedSpeed() {
		return savedSpeed;
	}

	public final int getPower() {
		return power;
	}

	public final int getSpeed() {
		return speed;
	}
}
