package com.example.ikea.vamdodoma;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.example.ikea.vamdodoma.fragment.catalog.FragmentProduct;
import com.example.ikea.vamdodoma.fragment.main.FragmentMain;
import com.example.ikea.vamdodoma.fragment.search.FragmentSearchResult;
import com.ikea.searchview.SearchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SearchTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    /** Opens the search bar from the toolbar, types the query and presses the keyboard's search key. */
    static void search(MainActivity main, String query) {
        // The bar is built GONE, so it shows only once the menu item has been handled.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        SearchView bar = (SearchView) main.findViewById(R.id.searchView);
        assertTrue(bar.isShown());
        EditText field = views(bar, EditText.class).get(0);
        field.setText(query);
        // EditText.onEditorAction reaches the bar's OnEditorActionListener, which hands the text
        // to onQueryTextSubmit for IME_ACTION_SEARCH.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The queries the stand-in received, decoded. */
    static List<String> queries() throws Exception {
        List<String> out = new ArrayList<>();
        for (String line : ShopStandIn.log().split("\n"))
            if (line.startsWith("GET /api/catalog.find?query="))
                out.add(URLDecoder.decode(line.substring(28, line.indexOf("&city=")), "UTF-8"));
        return out;
    }

    static RecyclerView results(MainActivity main) {
        return (RecyclerView) current(main).getView().findViewById(R.id.saleList);
    }

    @Test
    public void searchFindsEveryVendorsProductsAndOpensOne() throws Exception {
        MainActivity main = startApp();
        search(main, "ель");
        assertTrue(settle(() -> current(main) instanceof FragmentSearchResult && current(main).getView() != null
                && results(main).getAdapter().getItemCount() > 0, 30000));
        pause(500);
        assertEquals("ель", queries().get(0));
        View root = current(main).getView();
        assertEquals(5, results(main).getAdapter().getItemCount());
        assertNotNull(textIs(root, "ЛУКТЯСМИН"));
        assertNotNull(textIs(root, "ПОСТЕЛЬНОЕ БЕЛЬЁ ИЗ ЛЬНА"));
        assertNotNull(textIs(root, "Дрель ударная BOSCH PSB 500 RE"));
        assertNotNull(textIs(root, "4990 ₽"));

        touch(textIs(root, "Дрель ударная BOSCH PSB 500 RE"));
        assertTrue(settle(() -> current(main) instanceof FragmentProduct && current(main).getView() != null
                && textIs(current(main).getView(), "5012345") != null, 30000));
        // Opening the product made a product request for article 5012345, the number the product
        // screen shows.
        assertTrue(ShopStandIn.log().contains("GET /api/catalog.getProductOBI?art=5012345&city=msk"));
    }

    @Test
    public void shortLongAndUnmatchedQueries() throws Exception {
        MainActivity main = startApp();
        // Counts from here on are relative, since earlier tests in the JVM may have logged
        // queries.
        int before = queries().size();
        search(main, "ди");
        pause(1000);
        assertTrue(current(main) instanceof FragmentMain);
        // A two-letter query sends nothing and leaves the main screen in place.
        assertEquals(before, queries().size());

        search(main, "жираф");
        assertTrue(settle(() -> current(main) instanceof FragmentSearchResult && current(main).getView() != null
                && current(main).getView().findViewById(R.id.textNOResult).isShown(), 30000));
        assertNotNull(textIs(current(main).getView(), "Ничего не найдено"));
        assertEquals(0, results(main).getAdapter().getItemCount());

        String longQuery = "кресло с подголовником и подставкой для ног";
        search(main, longQuery);
        assertTrue(settle(() -> { try { return queries().size() == before + 2; } catch (Exception e) { return false; } }, 30000));
        assertEquals(longQuery.substring(0, 40), queries().get(before + 1));
    }
}
