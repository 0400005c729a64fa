package com.soltenia.speedx.utils;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a view when its animation ends: GONE unless another visibility is given.
 */
public class HideAfterAnimation implements Animation.AnimationListener {

    private final View target;
    private final int visibility;

    public HideAfterAnimation(View target) {
        this(target, View.GONE);
    }

    public HideAfterAnimation(View target, int visibility) {
        this.target = target;
        this.visibility = visibility;
    }

    public void onAnimationEnd(Animation animation) {
        target.setVisibility(visibility);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
