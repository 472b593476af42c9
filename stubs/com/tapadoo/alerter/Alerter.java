// Stand-in for Alerter (com.tapadoo.alerter.Alerter, not served here): shows a title and a text in
// a coloured band over the top of the activity for the given time, then removes it. It may be
// built on any thread; show() puts it up on the main thread.
package com.tapadoo.alerter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

public final class Alerter {
    private final Activity activity;
    private CharSequence title;
    private CharSequence text;
    private long duration = 3000L;
    private int titleAppearance;
    private int textAppearance;
    private int backgroundColorRes;

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public Alerter setText(CharSequence text) {
        this.text = text;
        return this;
    }

    /** How long the alert stays up, in milliseconds. */
    public Alerter setDuration(long milliseconds) {
        this.duration = milliseconds;
        return this;
    }

    public Alerter setTitleAppearance(int textAppearance) {
        this.titleAppearance = textAppearance;
        return this;
    }

    public Alerter setTextAppearance(int textAppearance) {
        this.textAppearance = textAppearance;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorResId) {
        this.backgroundColorRes = colorResId;
        return this;
    }

    public void show() {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            LinearLayout alert = new LinearLayout(activity);
            alert.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            alert.setPadding(padding, padding, padding, padding);
            if (backgroundColorRes != 0) {
                alert.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
            }
            alert.addView(line(title, titleAppearance));
            alert.addView(line(text, textAppearance));
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // The alert appears and is later removed at once, with no slide-in or slide-out
            // animation, unlike Alerter, which animates the alert in from the top and back out.
            decor.addView(alert, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            alert.postDelayed(() -> decor.removeView(alert), duration);
        });
    }

    private View line(CharSequence value, int appearance) {
        TextView view = new TextView(activity);
        if (appearance != 0) TextViewCompat.setTextAppearance(view, appearance);
        view.setText(value);
        view.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
        return view;
    }
}
