/* Stand-in for NiftyNotification's Configuration (com.gitonway.lee.niftynotification.lib),
 * which no registry serves: durations, colours and text layout of a notification, made with
 * Configuration.Builder. Defaults are the library's. */
package com.gitonway.lee.niftynotification.lib;

import android.view.Gravity;

public class Configuration {

    final long animDuration;
    final long dispalyDuration;
    final String backgroundColor;
    final String textColor;
    final String iconBackgroundColor;
    final int textPadding;
    final int viewHeight;
    final int textLines;
    final int textGravity;

    private Configuration(Builder builder) {
        animDuration = builder.animDuration;
        dispalyDuration = builder.dispalyDuration;
        backgroundColor = builder.backgroundColor;
        textColor = builder.textColor;
        iconBackgroundColor = builder.iconBackgroundColor;
        textPadding = builder.textPadding;
        viewHeight = builder.viewHeight;
        textLines = builder.textLines;
        textGravity = builder.textGravity;
    }

    public static class Builder {

        private long animDuration = 700;
        private long dispalyDuration = 1500;
        private String backgroundColor = "#FFBDC3C7";
        private String textColor = "#FF444444";
        private String iconBackgroundColor = "#FFFFFFFF";
        private int textPadding = 5;
        private int viewHeight = 48;
        private int textLines = 2;
        private int textGravity = Gravity.CENTER;

        public Builder setAnimDuration(long animDuration) {
            this.animDuration = animDuration;
            return this;
        }

        /** The spelling is the library's. */
        public Builder setDispalyDuration(long dispalyDuration) {
            this.dispalyDuration = dispalyDuration;
            return this;
        }

        /** A colour string as Color.parseColor reads it, e.g. "#FFBDC3C7". */
        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setTextColor(String textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setIconBackgroundColor(String iconBackgroundColor) {
            this.iconBackgroundColor = iconBackgroundColor;
            return this;
        }

        /** Padding around the text, in dp. */
        public Builder setTextPadding(int textPadding) {
            this.textPadding = textPadding;
            return this;
        }

        /** Height of the notification, in dp. */
        public Builder setViewHeight(int viewHeight) {
            this.viewHeight = viewHeight;
            return this;
        }

        public Builder setTextLines(int textLines) {
            this.textLines = textLines;
            return this;
        }

        public Builder setTextGravity(int textGravity) {
            this.textGravity = textGravity;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
