/*
 * Resolves the divider drawable and its thickness once in the constructor, then uses the same
 * orientation and dividerSize in both callbacks: getItemOffsets reserves a gap of that thickness
 * after every item, the last one included, and onDraw paints the divider into that gap for each
 * attached child, so the reserved space and the drawn line always match.
 */
package com.example.ikea.vamdodoma.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider (android:listDivider) between the rows of a RecyclerView.
 * Orientation 1 (LinearLayoutManager.VERTICAL) puts a horizontal line under each row; 0
 * (HORIZONTAL) puts a vertical line to the right of each item. Without a theme divider a 1dp grey
 * line is drawn.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Only one attribute is requested, so the divider is read at index 0.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;
    private int orientation;
    /**
     * Thickness in pixels across the divider, reused for the item offsets and the drawable bounds.
     */
    private int dividerSize;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        if (divider == null) divider = new ColorDrawable(Color.LTGRAY);
        this.orientation = orientation;

        // A vertical list stacks rows, so the line's thickness is the drawable's height; a
        // horizontal list uses its width.
        int intrinsic = orientation == LinearLayoutManager.VERTICAL ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        // A ColorDrawable has no intrinsic size (-1), so it is drawn 1dp thick.
        dividerSize = intrinsic > 0 ? intrinsic : Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) drawVertical(c, parent);
        else drawHorizontal(c, parent);
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Child positions already include padding and scrolling; adding the margin puts the
            // line outside the child, and translationY keeps it with the row while it animates,
            // e.g. bottom 200, margin 8, translation 4.6 gives top 213.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + dividerSize);
            divider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same as the vertical case along x: right edge plus right margin plus rounded
            // translationX.
            int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
            divider.setBounds(left, top, left + dividerSize, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This is the space onDraw fills; without it the divider would be drawn over the next
        // item.
        if (orientation == LinearLayoutManager.VERTICAL) outRect.set(0, 0, 0, dividerSize);
        else outRect.set(0, 0, dividerSize, 0);
    }
}
