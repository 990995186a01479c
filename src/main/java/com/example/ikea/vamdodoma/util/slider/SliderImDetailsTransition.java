package com.example.ikea.vamdodoma.util.slider;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.ChangeClipBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * Shared-element transition of the image slider between the product screen and the full-screen
 * gallery (FragmentDetailImages): the pager moves and resizes from its place on one screen to its
 * place on the other, in both directions. API 21+, the callers use it only there.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SliderImDetailsTransition extends TransitionSet {

    public SliderImDetailsTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds());
        addTransition(new ChangeTransform());
        addTransition(new ChangeClipBounds());
    }
}
