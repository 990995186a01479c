/*
 * Binds to a pager and follows its pages: setViewPager reads the image count and current image and
 * registers a listener that updates selected on each page change; onMeasure sizes the view to the
 * dot row plus padding, and onDraw centres the row in whatever size it gets. Pager positions are
 * page indexes, which realPosition maps to image indexes, so with 3 images page 1502 lights dot 2
 * (1502 % 3).
 */
package com.example.ikea.vamdodoma.util.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.example.ikea.vamdodoma.R;

/**
 * One dot per image of the bound LoopViewPager, centred in the view; the dot of the image shown is
 * filled with the selected colour. Binding again, to the same or another pager, replaces the
 * earlier binding.
 */
public class CircleIndicator extends View {

    LoopViewPager viewPager;
    int count;
    int selected;
    float radius;
    float spacing;
    Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintDefault = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept in a field so the same listener can be removed from the old pager when binding again.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selected = realPosition(position);
            invalidate();
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Dot size and gap are given in dp and converted to pixels here.
        radius = 4 * density;
        spacing = 8 * density;
        paintSelected.setColor(ContextCompat.getColor(context, R.color.catalog_indicator_selected));
        paintDefault.setColor(ContextCompat.getColor(context, R.color.catalog_indicator_default));
    }

    public void setViewPager(LoopViewPager pager) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager = pager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        // A loop adapter reports its real image count, not the repeated pages; any other adapter
        // gives its page count, and no adapter gives 0.
        count = pager.getAdapter() instanceof LoopViewPagerAdapter
                ? ((LoopViewPagerAdapter) pager.getAdapter()).getRealCount()
                : (pager.getAdapter() != null ? pager.getAdapter().getCount() : 0);
        selected = realPosition(pager.getCurrentItem());
        // The measured width depends on count, so layout must be redone, not only redrawn.
        requestLayout();
        invalidate();
    }

    int realPosition(int position) {
        if (viewPager != null && viewPager.getAdapter() instanceof LoopViewPagerAdapter)
            return ((LoopViewPagerAdapter) viewPager.getAdapter()).getRealPosition(position);
        return position;
    }

    float dotsWidth() {
        if (count == 0) return 0;
        // With 3 dots at density 2 (radius 8, spacing 16): 3·16 + 2·16 = 80 pixels.
        return count * 2 * radius + (count - 1) * spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(dotsWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets the parent's constraints cap or override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single image needs no indicator.
        if (count < 2) return;
        // Starts at the first dot's centre: a width of 100 with an 80-pixel row gives 10 + 8 = 18,
        // then 50 and 82 after steps of 2·radius + spacing.
        float x = (getWidth() - dotsWidth()) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == selected ? paintSelected : paintDefault);
            x += 2 * radius + spacing;
        }
    }
}
