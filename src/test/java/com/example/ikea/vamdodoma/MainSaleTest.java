package com.example.ikea.vamdodoma;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    static RecyclerView saleList(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.saleList);
    }
}
