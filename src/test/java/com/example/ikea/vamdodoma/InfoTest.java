/*
 * Robolectric test of the information pages. For each title in a table it opens the info list from
 * the drawer, taps the title and waits for FragmentInfoItem to show the server's text. The body
 * must start with the page title and contain a known phrase from it.
 */
package com.example.ikea.vamdodoma;

import android.widget.TextView;

import com.example.ikea.vamdodoma.fragment.info.FragmentInfo;
import com.example.ikea.vamdodoma.fragment.info.FragmentInfoItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;

/** The information pages from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    @Test
    public void eachInformationPageOpensItsTextFromTheServer() throws Exception {
        MainActivity main = startApp();
        // Each row holds a page title and a phrase its body must contain.
        String[][] pages = {{"Доставка", "Мы выкупаем товары"}, {"Оплата", "комиссия 2%"},
                {"О компании", "доставляет товары IKEA"}, {"Контакты", "8 800 000-00-00"}};
        for (String[] page : pages) {
            // Robolectric's back only finishes the activity, so each page is opened from the drawer.
            drawerItem(main, R.id.nav_info);
            assertTrue(settle(() -> current(main) instanceof FragmentInfo && text(current(main).getView(), page[0]) != null, 30000));
            tapRow(text(current(main).getView(), page[0]));
            assertTrue(page[0], settle(() -> current(main) instanceof FragmentInfoItem
                    && ((TextView) find(main, R.id.fragmentInfobody)).getText().toString().contains(page[1]), 30000));
            // The body starts with the page's own title.
            assertTrue(((TextView) find(main, R.id.fragmentInfobody)).getText().toString().startsWith(page[0]));
        }
    }
}
