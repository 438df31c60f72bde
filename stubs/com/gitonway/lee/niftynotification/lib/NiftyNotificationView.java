/* Stand-in for NiftyNotificationView (com.gitonway.lee.niftynotification.lib), which no
 * registry serves: show() adds a bar with the icon and the text to the activity's view group
 * with the given id, and removes it after the display time plus the in and out animation times
 * (the stand-in does not animate). */
package com.gitonway.lee.niftynotification.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NiftyNotificationView {

    private final Activity activity;
    private final CharSequence text;
    private final int viewGroupResId;
    private final Configuration configuration;
    private int iconResId;

    private NiftyNotificationView(Activity activity, CharSequence text, int viewGroupResId,
                                  Configuration configuration) {
        this.activity = activity;
        this.text = text;
        this.viewGroupResId = viewGroupResId;
        this.configuration = configuration;
    }

    public static NiftyNotificationView build(Activity activity, CharSequence text,
                                              Effects effects, int viewGroupResId,
                                              Configuration configuration) {
        // The effect is ignored here, while the library plays the chosen entry animation.
        return new NiftyNotificationView(activity, text, viewGroupResId, configuration);
    }

    public NiftyNotificationView setIcon(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public void show() {
        final ViewGroup group = (ViewGroup) activity.findViewById(viewGroupResId);
        if (group == null) {
            throw new IllegalStateException("no view group with id " + viewGroupResId);
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int height = (int) (configuration.viewHeight * density);
        int padding = (int) (configuration.textPadding * density);

        final LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Color.parseColor(configuration.backgroundColor));

        if (iconResId != 0) {
            ImageView icon = new ImageView(activity);
            icon.setBackgroundColor(Color.parseColor(configuration.iconBackgroundColor));
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(iconResId);
            bar.addView(icon, new LinearLayout.LayoutParams(height, height));
        }

        TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(Color.parseColor(configuration.textColor));
        message.setPadding(padding, padding, padding, padding);
        message.setGravity(configuration.textGravity);
        message.setMaxLines(configuration.textLines);
        message.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(message, new LinearLayout.LayoutParams(0, height, 1f));

        group.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        long visibleFor = 2 * configuration.animDuration + configuration.dispalyDuration;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                group.removeView(bar);
            }
        }, visibleFor);
    }
}
