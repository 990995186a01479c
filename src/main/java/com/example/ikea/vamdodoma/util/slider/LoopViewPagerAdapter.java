package com.example.ikea.vamdodoma.util.slider;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Pages of a product's GALLERY images for LoopViewPager. With more than one image the pages repeat
 * LOOP_ROUNDS times, and LoopViewPager starts in the middle round, so the pager can be swiped past
 * the last image back to the first and the other way round. A page index is the same image in
 * every pager that shows this adapter, so an index read from one pager can be set on another.
 * Each page is a new ImageView, so one adapter can serve the product slider and the full-screen
 * gallery at the same time.
 */
public class LoopViewPagerAdapter extends PagerAdapter {
    static final int LOOP_ROUNDS = 1000;

    String[] urlImages;
    Activity activity;
    /**
     * The vendor of the product ("IKEA", "OBI", "ZARAHOME", or null when the reply had none). The
     * product data carries complete image addresses for every vendor, so the address is loaded
     * as it is.
     */
    String vendor;

    public LoopViewPagerAdapter(String[] urlImages, Activity activity, String vendor) {
        this.urlImages = urlImages;
        this.activity = activity;
        this.vendor = vendor;
    }

    @Override
    public int getCount() {
        if (urlImages.length > 1) return urlImages.length * LOOP_ROUNDS;
        return urlImages.length;
    }

    /**
     * The number of images, without the repetitions.
     */
    public int getRealCount() {
        return urlImages.length;
    }

    /**
     * The image index shown on page position.
     */
    public int getRealPosition(int position) {
        if (urlImages.length == 0) return 0;
        return position % urlImages.length;
    }

    /**
     * The page of the first image in the middle round.
     */
    int getStartPosition() {
        if (urlImages.length > 1) return (LOOP_ROUNDS / 2) * urlImages.length;
        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Picasso.get().load(urlImages[getRealPosition(position)]).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
