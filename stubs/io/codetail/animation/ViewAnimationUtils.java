/* Stand-in for CircularReveal 1.x ViewAnimationUtils (io.codetail.animation), which no registry
 * serves: wraps the platform android.view.ViewAnimationUtils circular reveal. */
package io.codetail.animation;

import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY, startRadius, endRadius));
    }
}
