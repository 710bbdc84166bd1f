// Stand-in for com.nordatra.ios.ui.LoadingDialog (the maker's dialog library, not available):
// a Dialog with a title, a message, an optional content view and a row of buttons, built in code.
// Written from the app's calls only.
package com.nordatra.ios.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

    /** Called with the button that was tapped. */
    public interface OnButtonClickListener {
        void onClick(View view);
    }

    private final LinearLayout root;
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentFrame;
    private final LinearLayout buttonRow;

    private int titleColor = Color.BLACK;
    private int messageColor = Color.BLACK;
    private int backgroundColor = Color.WHITE;
    private boolean useCustomColors;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(context, 16);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(18f);
        titleView.setVisibility(View.GONE);
        root.addView(titleView, matchWrap());

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setVisibility(View.GONE);
        root.addView(messageView, matchWrap());

        contentFrame = new FrameLayout(context);
        contentFrame.setVisibility(View.GONE);
        root.addView(contentFrame, matchWrap());

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
        buttonRow.setVisibility(View.GONE);
        root.addView(buttonRow, matchWrap());

        super.setContentView(root);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Applies only while setUseCustomColors(true). */
    public void setTitleColor(int color) {
        titleColor = color;
        applyColors();
    }

    /** Applies only while setUseCustomColors(true). */
    public void setMessageColor(int color) {
        messageColor = color;
        applyColors();
    }

    /** Applies only while setUseCustomColors(true). */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        applyColors();
    }

    public void setUseCustomColors(boolean use) {
        useCustomColors = use;
        applyColors();
    }

    /** Adds a button to the row; a tap calls the listener with the button. */
    public void addButton(String text, final OnButtonClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        buttonRow.addView(button, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttonRow.setVisibility(View.VISIBLE);
    }

    /** Same as addButton. */
    public void setPositiveButton(String text, OnButtonClickListener listener) {
        addButton(text, listener);
    }

    /** Shows the view under the message, replacing any earlier one. */
    public void setView(View view) {
        contentFrame.removeAllViews();
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            contentFrame.addView(view);
            contentFrame.setVisibility(View.VISIBLE);
        } else {
            contentFrame.setVisibility(View.GONE);
        }
    }

    /** Same as setView: the view stands under the message, the title and buttons stay. */
    @Override
    public void setContentView(View view) {
        setView(view);
    }

    public void close() {
        dismiss();
    }

    // The app only ever turns custom colours on, so the theme's colours stay until then.
    private void applyColors() {
        if (!useCustomColors) {
            return;
        }
        titleView.setTextColor(titleColor);
        messageView.setTextColor(messageColor);
        root.setBackgroundColor(backgroundColor);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
