/* Stand-in for the unidentified fluent text/span builder that the app's shrunk build names
 * com.e.a.a.a_2 (no library could be matched to it, so the name is kept): b(text) appends text,
 * a() starts a style, the style's a(font) names a font and its b() applies the style to all text
 * appended so far, and b() returns the styled text. The font is applied as a TypefaceSpan with
 * the font name as family (the builder has no Context to load an asset font with). */
package com.e.a.a;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

public class a_2 {

    private final SpannableStringBuilder text = new SpannableStringBuilder();

    /** Appends text. */
    public a_2 b(CharSequence part) {
        text.append(part);
        return this;
    }

    /** Starts a style, applied by its b(). */
    public Style a() {
        return new Style();
    }

    /** The text built so far, with its spans. */
    public CharSequence b() {
        return new SpannableStringBuilder(text);
    }

    public class Style {

        private String font;

        /** Sets the font, by the name of its file in assets (e.g. "IRANSansMobile_Light.ttf"). */
        public Style a(String fontName) {
            font = fontName;
            return this;
        }

        /** Applies the style to all text appended so far. */
        public a_2 b() {
            if (font != null) {
                text.setSpan(new TypefaceSpan(font), 0, text.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            return a_2.this;
        }
    }
}
