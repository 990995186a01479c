package com.example.ikea.vamdodoma.util.slider;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that loops through a LoopViewPagerAdapter's images. Setting the adapter moves the
 * pager to the first image of the adapter's middle round, from where it can be swiped both ways.
 * getCurrentItem and setCurrentItem work on the adapter's page indexes, which name the same image
 * in every pager that shows the same adapter.
 */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof LoopViewPagerAdapter)
            setCurrentItem(((LoopViewPagerAdapter) adapter).getStartPosition(), false);
    }
}
