/*
 * Shows an empty layout under a configurable action bar title, and marks the shared BLE controller
 * as configured only while the fragment is resumed. The title resource defaults to the app name.
 * onResume applies the title and clears any subtitle that a previous screen set, and onPause
 * clears the configured flag again.
 */
package com.nordatra.rd.rgbpanel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordatra.rd.rgbpanel.R;

import java.util.HashMap;

public final class BlankFragment extends ColorSelectionFragment {

    private HashMap viewCache;

    private int titleResId;

    public BlankFragment() {
        this.titleResId = R.string.app_name;
        this.setBleVisible(true);

    }

    public final int getTitleResId() {
        return this.titleResId;
    }

    /**
     * Takes effect on the next onResume; a change made while the fragment is resumed does not
     * update the bar already shown.
     */
    public final void setTitleResId(int value) {
        this.titleResId = value;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the flag is true only between resume and pause.
        this.getMainActivity().getBleController().setConfigured(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = this.getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(this.titleResId);
        }

        // The action bar is fetched again rather than reused, and each lookup is null-checked on
        // its own.
        actionBar = this.getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle((CharSequence) null);
        }

        this.getMainActivity().getBleController().setConfigured(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blank, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void clearCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }
}
