/*
 * Shows a product's images in a looping pager with a dot indicator, opening at a given page. The
 * factory stores the caller's adapter and start position in fields rather than arguments, and
 * onCreateView uses them as they are.
 */
package com.example.ikea.vamdodoma.fragment.catalog;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ikea.vamdodoma.R;
import com.example.ikea.vamdodoma.util.slider.CircleIndicator;
import com.example.ikea.vamdodoma.util.slider.LoopViewPager;
import com.example.ikea.vamdodoma.util.slider.LoopViewPagerAdapter;

public class FragmentDetailImages extends Fragment {
    int position;
    public static FragmentDetailImages newInstance(LoopViewPagerAdapter loopViewPagerAdapter, int position) {

        FragmentDetailImages fragment = new FragmentDetailImages();
        fragment.loopViewPagerAdapter = loopViewPagerAdapter;
        fragment.position=position;
        return fragment;
    }
    LoopViewPagerAdapter loopViewPagerAdapter;
    public LoopViewPager viewPager;
    CircleIndicator circleIndicator;
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.product_detail_images, container, false);
        viewPager =(LoopViewPager) rootView.findViewById(R.id.IMAGEDETAILviewpager);
        circleIndicator = (CircleIndicator) rootView.findViewById(R.id.IMAGEDETAILindicator);
        // setTransitionName exists only from API 21. The name "viewpager" lets the pager take part
        // in a shared-element transition under that name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPager.setTransitionName("viewpager");
        }
        viewPager.setAdapter(loopViewPagerAdapter);
        // The page is set after the adapter so the pager has pages to select. The indicator is
        // bound last so it starts from that page.
        viewPager.setCurrentItem(position);
        circleIndicator.setViewPager(viewPager);

        return rootView;
    }
}
