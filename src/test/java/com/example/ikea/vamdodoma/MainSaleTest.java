package com.example.ikea.vamdodoma;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.ikea.vamdodoma.object.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainSaleTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    @Test
    public void salesTabLoadsTheNextPageAtTheEnd() {
        presetCity("msk", "Москва", true, true);
        MainActivity main = launch(null).get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertTrue(settle(() -> tabs.getTabCount() == 2, 30000));
        tabs.getTabAt(1).select();
        // The first page holds 100 items (the page size the app asks for).
        assertTrue(settle(() -> saleList(main) != null && saleList(main).getAdapter().getItemCount() == 100, 30000));
        RecyclerView list = saleList(main);
        list.scrollToPosition(99);
        list.scrollBy(0, 10000);
        assertTrue(settle(() -> saleList(main).getAdapter().getItemCount() > 100, 30000));
    }

    /** The loading thread leaves the grid's list alone; the page comes in on the UI thread, with the grid's notice. */
    @Test
    public void aPageReachesTheGridOnTheUiThread() throws Exception {
        MainActivity main = salesTab();
        RecyclerView.Adapter<?> grid = saleList(main).getAdapter();
        // The main looper does not run meanwhile, so the page cannot have come in yet.
        Thread.sleep(5000);
        assertEquals(0, grid.getItemCount());
        assertTrue(settle(() -> grid.getItemCount() == 100, 30000));
    }

    /** Leaving the tab while its first page loads and coming back shows that page once. */
    @Test
    public void aLeftTabsPageIsDropped() {
        MainActivity main = salesTab();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        assertTrue(settle(() -> saleList(main) != null && saleList(main).getAdapter().getItemCount() >= 100, 30000));
        pause(3000);
        assertEquals(100, saleList(main).getAdapter().getItemCount());
    }

    /** A next page that fails on the network is asked for again on the next scroll to the end. */
    @Test
    public void aFailedPageIsAskedForAgain() {
        MainActivity main = salesTab();
        assertTrue(settle(() -> saleList(main).getAdapter().getItemCount() == 100, 30000));
        offline(() -> {
            toEnd(main);
            assertTrue(settle(() -> ShadowToast.getLatestToast() != null, 30000));
        });
        assertEquals(View.GONE, main.findViewById(R.id.saleProgressBar).getVisibility());
        toEnd(main);
        // Page 2 holds the stand-in's last sale products; a page 3 would be empty.
        assertTrue(settle(() -> saleList(main).getAdapter().getItemCount() > 100, 30000));
    }

    /** Starts the app and opens the sales tab; its view is made at once, so its first page is loading. */
    static MainActivity salesTab() {
        presetCity("msk", "Москва", true, true);
        MainActivity main = launch(null).get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertTrue(settle(() -> tabs.getTabCount() == 2 && !User.mainCategory.isEmpty(), 30000));
        tabs.getTabAt(1).select();
        current(main).getChildFragmentManager().executePendingTransactions();
        return main;
    }

    static void toEnd(MainActivity main) {
        RecyclerView list = saleList(main);
        list.scrollBy(0, -1000);
        list.scrollToPosition(99);
        list.scrollBy(0, 10000);
    }

    static RecyclerView saleList(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.saleList);
    }
}
