/*
 * Shows the lobby screen, where each button opens one colour-mode screen through the main
 * activity. While the lobby is resumed it sets the BLE controller's configured flag, and it clears
 * the flag on pause. Buttons are looked up through findCachedView, which keeps findViewById
 * results in a map keyed by id. The map is emptied when the view is destroyed. onClick matches the
 * clicked view against those cached buttons to choose the next fragment and its title.
 */
package com.nordatra.rd.rgbpanel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordatra.rd.rgbpanel.MainActivity;
import com.nordatra.rd.rgbpanel.R;
import com.nordatra.rd.rgbpanel.ViewIds;

import java.util.HashMap;

public final class LobbyFragment extends ColorSelectionFragment implements View.OnClickListener {
    /**
     * Raw map from Integer view id to View. It is created on first lookup and emptied by
     * clearCache.
     */
    private HashMap viewCache;

    public LobbyFragment() {
        super();
        setBleVisible(true);
        setSaveVisible(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the hierarchy is torn down keeps later lookups from returning views that
        // belonged to the destroyed layout.
        clearCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the flag is true only while this fragment is in the foreground.
        this.getMainActivity().getBleController().setConfigured(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getMainActivity().getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.app_name);
        // Listeners are set again on every resume. findCachedView returns the same instances each
        // time until the cache is cleared.
        this.getMainActivity().getBleController().setConfigured(true);

        ((Button)this.findCachedView(ViewIds.fragment_lobby_mode_cct)).setOnClickListener(this);
        ((Button)this.findCachedView(ViewIds.fragment_lobby_mode_rgb)).setOnClickListener(this);
        ((Button)this.findCachedView(ViewIds.fragment_lobby_mode_cie1931)).setOnClickListener(this);
        ((Button)this.findCachedView(ViewIds.fragment_lobby_mode_hsi)).setOnClickListener(this);
        ((Button)this.findCachedView(ViewIds.fragment_lobby_mode_gel)).setOnClickListener(this);
        ((Button)this.findCachedView(ViewIds.fragment_lobby_mode_effect)).setOnClickListener(this);
        ((Button)this.findCachedView(ViewIds.fragment_lobby_mode_script)).setOnClickListener(this);


    }

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState){
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_lobby, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }



    // Looks up a view of this fragment by id, caching the result
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A null result from findViewById is stored too. Because get then returns null, the next
        // call for that id searches the hierarchy again.
        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        if (view == null) {
            View rootView = this.getView();
            // Before onCreateView or after onDestroyView there is no root view. The method then
            // returns null and caches nothing.
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }


        return view;
    }

    @Override
    public void clearCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public void onClick(View view) {
        ColorSelectionFragment f;
        MainActivity activity;
        String titleRes;

        // Identity comparison works because the clicked button is the same cached instance that
        // had this listener set in onResume. A view that matches none of the seven ids does
        // nothing.
        if (view == findCachedView(ViewIds.fragment_lobby_mode_cct)) {
            activity = getMainActivity();
            f = new CctModeFragment();
            titleRes = getResources().getString(R.string.lobby_mode_cct);
            activity.replaceFragment(f, titleRes);
        }else if (view == findCachedView(ViewIds.fragment_lobby_mode_rgb)) {
            activity = getMainActivity();
            f = new RgbModeFragment();
            titleRes = getResources().getString(R.string.lobby_mode_rgb);
            activity.replaceFragment(f, titleRes);
        }else if (view == findCachedView(ViewIds.fragment_lobby_mode_cie1931)) {
            activity = getMainActivity();
            f = new Cie1931ModeFragment();
            titleRes = getResources().getString(R.string.lobby_mode_cie1931);
            activity.replaceFragment(f, titleRes);
        }else if (view == findCachedView(ViewIds.fragment_lobby_mode_hsi)) {
            activity = getMainActivity();
            f = new HsiModeFragment();
            titleRes = getResources().getString(R.string.lobby_mode_hsi);
            activity.replaceFragment(f, titleRes);
        }else if (view == findCachedView(ViewIds.fragment_lobby_mode_gel)) {
            activity = getMainActivity();
            f = new GelModeFragment();
            titleRes = getResources().getString(R.string.lobby_mode_gel);
            activity.replaceFragment(f, titleRes);
        }else if (view == findCachedView(ViewIds.fragment_lobby_mode_effect)) {
            activity = getMainActivity();
            f = new EffectModeFragment();
            titleRes = getResources().getString(R.string.lobby_mode_effect);
            activity.replaceFragment(f, titleRes);
        }else if (view == findCachedView(ViewIds.fragment_lobby_mode_script)) {
            // The script button opens a BlankFragment instead of a colour-mode fragment. The title
            // string is read back from the resource id stored on it.
            BlankFragment f1 = new BlankFragment();
            f1.setTitleResId(R.string.lobby_mode_script);
            activity = getMainActivity();
            titleRes = getResources().getString(f1.getTitleResId());
            activity.replaceFragment(f1, titleRes);
        }

    }
}
