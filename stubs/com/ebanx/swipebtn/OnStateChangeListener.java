/* Stand-in for SwipeButton's OnStateChangeListener (com.ebanx.swipebtn), which no registry
 * serves: told the new state each time a swipe completes. */
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
