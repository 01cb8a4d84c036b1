// Stand-in for the MPAndroidChart library's Easing, written for this project.
package com.github.mikephil.charting.animation;

/** Names an animation curve; the stand-in's charts draw at once, so the curve is not applied. */
public enum Easing {
    EaseInOutQuad
}
