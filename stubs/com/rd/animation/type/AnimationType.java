/*
 * Stand-in for the PageIndicatorView library (not served by any registry): the animation kinds
 * the onboarding screens choose from; the stand-in draws every kind as a plain change of the
 * selected dot.
 */
package com.rd.animation.type;

public enum AnimationType {
    NONE, COLOR, SCALE, WORM, SLIDE, FILL, THIN_WORM, DROP, SWAP, SCALE_DOWN
}
