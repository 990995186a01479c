/*
 * Image button that turns down every request to bring part of itself into view, so enclosing
 * scroll containers are not moved on its behalf.
 */
package com.example.ikea.vamdodoma.myView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonNoScroll extends ImageButton {
    public ImageButtonNoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }
}
