/*
 * Walks a view tree depth first and sets a typeface loaded from assets on every TextView it finds;
 * other leaf views are left untouched.
 */
package ir.sollavik.customer.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontApplier {

    /**
     * textViewFont is the asset name without its extension: "body" loads "body.ttf" from the
     * assets root. Each TextView gets its own createFromAsset call. Every recursive call has its
     * own try, so a failure on one child does not stop its siblings.
     */
    public void applyFont(Context context, View view, String textViewFont) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int index = 0; index < viewGroup.getChildCount(); index++) {
                    View child = viewGroup.getChildAt(index);
                    applyFont(context, child, textViewFont);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), textViewFont + ".ttf"));
            }
        } catch (Exception e) {
            // Font could not be applied; the view keeps its current typeface.
        }
    }
}
