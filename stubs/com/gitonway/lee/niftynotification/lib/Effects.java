/* Stand-in for NiftyNotification's Effects (com.gitonway.lee.niftynotification.lib), which no
 * registry serves: the entry animation to use. The stand-in shows notifications without
 * animation. */
package com.gitonway.lee.niftynotification.lib;

public enum Effects {
    thumbSlider
}
