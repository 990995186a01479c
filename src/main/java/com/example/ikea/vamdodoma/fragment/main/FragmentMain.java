package com.example.ikea.vamdodoma.fragment.main;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ikea.vamdodoma.MainActivity;
import com.example.ikea.vamdodoma.R;

/**
 * The main screen: FragmentMainInfo and FragmentMainSale as two tabs. The tabs are the shared
 * MainActivity.tabs in the app bar; selecting one replaces the child fragment in this screen's
 * container. The tabs are shown only while this screen has its view.
 */
public class FragmentMain extends Fragment {

    static final int TAB_MAIN = 0;
    static final int TAB_SALE = 1;

    /**
     * Kept across view re-creation, so coming back from a pushed screen shows the same tab.
     */
    int selectedTab = TAB_MAIN;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        TabLayout tabs = MainActivity.tabs;
        tabs.removeAllTabs();
        tabs.addTab(tabs.newTab().setText("Главная"));
        tabs.addTab(tabs.newTab().setText("Распродажа"));
        tabs.getTabAt(selectedTab).select();
        tabs.setVisibility(View.VISIBLE);
        tabs.addOnTabSelectedListener(tabSelectedListener);

        // The child fragment manager keeps the child while this view is away (back stack), and
        // puts it back into the new container by itself.
        if (getChildFragmentManager().findFragmentById(R.id.mainContent) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.mainContent, createTab(selectedTab))
                    .commit();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        TabLayout tabs = MainActivity.tabs;
        tabs.removeOnTabSelectedListener(tabSelectedListener);
        tabs.removeAllTabs();
        tabs.setVisibility(View.GONE);
        super.onDestroyView();
    }

    Fragment createTab(int position) {
        return position == TAB_SALE ? new FragmentMainSale() : new FragmentMainInfo();
    }

    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            selectedTab = tab.getPosition();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.mainContent, createTab(selectedTab))
                    .commit();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
}
