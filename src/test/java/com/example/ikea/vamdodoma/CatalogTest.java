/*
 * Robolectric tests that walk MainActivity from the vendor choice through the category tree to the
 * product grid, the product page and the IKEA filter form, against the ShopStandIn server. Each
 * test presets a city with start, waits for the main screen, then moves on by tapping rows found
 * by their text, polling with settle until the expected fragment and text appear. Every test
 * shares one server log, so request counts are taken before an action and compared after it. The
 * filter tests check both the cards that names reads from the grid and the decoded request lines
 * that productRequests pulls from that log.
 */
package com.example.ikea.vamdodoma;

import android.app.Fragment;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalog;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentCatalogItem;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentFilter;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentProduct;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentSelectionCatalog;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentSubCategory;
import com.example.ikea.vamdodoma.fragment.main.FragmentMain;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Catalog tree, product grids, main categories and the IKEA filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class CatalogTest {
    /**
     * Toast text the app shows for a category with no products; the empty-category test compares
     * the latest toast against it.
     */
    static final String NO_PRODUCTS = "В данной категории на данный момент товары отсутствуют";

    /**
     * Starts ShopStandIn once for the class, so every test here reads the same growing log.
     */
    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    /**
     * Returns null when there is no current fragment or its view is not made yet, so settle
     * predicates can poll it without throwing.
     */
    static View screen(MainActivity main) {
        Fragment f = current(main);
        return f == null ? null : f.getView();
    }

    /**
     * Looks for the text only inside the current fragment's view, using textIs; null when nothing
     * matches or there is no screen yet.
     */
    static TextView shown(MainActivity main, String s) {
        View v = screen(main);
        return v == null ? null : textIs(v, s);
    }

    /**
     * The obi and zara flags decide which vendor buttons the city offers: "almaty" with false and
     * true hides OBI and shows Zara. Waits up to 30 s for FragmentMain before handing back the
     * activity.
     */
    static MainActivity start(String key, String name, boolean obi, boolean zara) {
        presetCity(key, name, obi, zara);
        MainActivity main = launch(null).get();
        assertTrue(settle(() -> current(main) instanceof FragmentMain, 30000));
        return main;
    }

    /** Taps the row with this text and waits for the next screen of the given kind to show text. */
    static void tapTo(MainActivity main, String row, Class<?> next, String expect) {
        // The row text is passed as the assertion message, so a timeout names the tap that led
        // nowhere.
        touch(shown(main, row));
        assertTrue(row, settle(() -> next.isInstance(current(main)) && shown(main, expect) != null, 30000));
    }

    /** The product card (a row of the grid) that holds this view. */
    static View card(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // Climbs parents until the view is a direct child of the RecyclerView, which is the whole
        // card, so its labels and price layout can be checked together.
        return v;
    }

    /**
     * The catalog grid uses the same saleList id as the sales grid.
     */
    static RecyclerView grid(MainActivity main) {
        return (RecyclerView) screen(main).findViewById(R.id.saleList);
    }

    /** The names on the grid's laid-out cards, in grid order. */
    static List<String> names(MainActivity main) {
        // Only laid-out children are read, so a grid longer than the screen gives just its visible
        // names.
        RecyclerView list = grid(main);
        // Keyed by adapter position, so the result follows grid order even if the child views are
        // not in that order; after the gray 25000–40000 filter it reads ["ТРУФАСТ", "ФРИХЕТЭН",
        // "ЭКТОРП"].
        TreeMap<Integer, String> byPosition = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++)
            byPosition.put(list.getChildAdapterPosition(list.getChildAt(i)),
                    ((TextView) list.getChildAt(i).findViewById(R.id.card_view_name)).getText().toString());
        return new ArrayList<>(byPosition.values());
    }

    /**
     * Waits for "Диваны" on the main screen, then taps it; seeing ГРЁНЛИД means the sofa grid has
     * loaded. The fragment is returned so the filter test can check that the same instance is
     * kept.
     */
    static FragmentCatalogItem openSofas(MainActivity main) {
        assertTrue(settle(() -> shown(main, "Диваны") != null, 30000));
        tapTo(main, "Диваны", FragmentCatalogItem.class, "ГРЁНЛИД");
        return (FragmentCatalogItem) current(main);
    }

    static void openFilter(MainActivity main) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The filter item is checked for before clicking, since the toolbar may not hold it yet.
        assertTrue(settle(() -> toolbar.getMenu().findItem(R.id.menu_filter) != null, 5000));
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        // The form counts as ready only once the colour spinner holds more than one entry.
        assertTrue(settle(() -> current(main) instanceof FragmentFilter
                && ((Spinner) main.findViewById(R.id.filterColor)).getCount() > 1, 30000));
    }

    static void select(Spinner spinner, String item) {
        // If the item is absent, nothing is selected and the assertion below fails with the wanted
        // and actual values.
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        assertEquals(item, spinner.getSelectedItem());
    }

    /** Fills the filter form as a user does, applies it, and waits for the grid to load again. */
    static void applyFilter(MainActivity main, String min, String max, String sorting, String color) throws Exception {
        openFilter(main);
        ((EditText) main.findViewById(R.id.filterPriceMin)).setText(min);
        ((EditText) main.findViewById(R.id.filterPriceMax)).setText(max);
        select((Spinner) main.findViewById(R.id.filterSorting), sorting);
        select((Spinner) main.findViewById(R.id.filterColor), color);
        // The count before Apply lets the wait below tell a new request from the ones already
        // logged.
        int requests = productRequests().size();
        main.findViewById(R.id.filterApply).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentCatalogItem, 10000));
        // This wait is not asserted; a grid that never reloads shows up in the test's own checks.
        settle(() -> productRequests().size() > requests
                && screen(main).findViewById(R.id.saleProgressBar).getVisibility() == View.GONE, 30000);
        // Gives the reloaded grid time to lay out its cards before names reads them.
        pause(300);
    }

    /** The stand-in's log lines of IKEA product list requests. */
    static List<String> productRequests() {
        List<String> out = new ArrayList<>();
        try {
            for (String line : ShopStandIn.log().split("\n"))
                if (line.startsWith("GET /api/catalog.getProductsikea?")) out.add(URLDecoder.decode(line, "UTF-8"));
        } catch (Exception e) {
            // The decoder declares a checked exception; wrapping it lets the method be called
            // inside settle lambdas.
            throw new IllegalStateException(e);
        }
        return out;
    }

    static String lastProductRequest() {
        List<String> r = productRequests();
        // Throws IndexOutOfBoundsException if no product list request has been logged yet.
        return r.get(r.size() - 1);
    }

    @Test
    public void catalogGoesFromVendorsDownToProduct() throws Exception {
        // Moscow with both flags on, so the OBI and Zara buttons must show next to IKEA.
        MainActivity main = start("msk", "Москва", true, true);
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_catalog));
        assertTrue(settle(() -> current(main) instanceof FragmentSelectionCatalog && screen(main) != null, 10000));
        assertTrue(main.findViewById(R.id.selectionCatalogObi).isShown());
        assertTrue(main.findViewById(R.id.selectionCatalogZara).isShown());
        main.findViewById(R.id.selectionCatalogIkea).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentCatalog && shown(main, "Мебель") != null, 30000));
        tapTo(main, "Мебель", FragmentSubCategory.class, "Диваны и кресла");
        // Waiting for "Кресла" confirms that the subcategory list under "Диваны и кресла" has
        // loaded before "Диваны" is tapped.
        tapTo(main, "Диваны и кресла", FragmentSubCategory.class, "Кресла");
        tapTo(main, "Диваны", FragmentCatalogItem.class, "ГРЁНЛИД");
        // Lets the grid bind its cards before their labels and backgrounds are checked.
        pause(1000);

        // ЭКТОРП is the plain card, with no new label, no family label and no price background;
        // each card checked after it shows one of those markers.
        View ektorp = card(shown(main, "ЭКТОРП"));
        assertNotNull(textIs(ektorp, "3-местный диван"));
        assertNotNull(textIs(ektorp, "34999 ₽"));
        assertFalse(ektorp.findViewById(R.id.newProductTextView).isShown());
        assertFalse(ektorp.findViewById(R.id.card_view_label_family).isShown());
        assertNull(ektorp.findViewById(R.id.price_layout).getBackground());
        assertTrue(card(shown(main, "ГРЁНЛИД")).findViewById(R.id.newProductTextView).isShown());
        assertTrue(card(shown(main, "КИВИК")).findViewById(R.id.card_view_label_family).isShown());
        assertNotNull(card(shown(main, "ФРИХЕТЭН")).findViewById(R.id.price_layout).getBackground());

        tapTo(main, "ГРЁНЛИД", FragmentProduct.class, "3-местный диван");
        // The product page shows the new label and the price in a single text.
        assertNotNull(shown(main, "Новинка\n59999 ₽"));
    }

    @Test
    public void cityHasItsVendorsAndAnEmptyCategorySaysSo() throws Exception {
        // Almaty is set up without OBI and with Zara.
        MainActivity main = start("almaty", "Алматы", false, true);
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_catalog));
        assertTrue(settle(() -> current(main) instanceof FragmentSelectionCatalog && screen(main) != null, 10000));
        assertTrue(main.findViewById(R.id.selectionCatalogIkea).isShown());
        assertFalse(main.findViewById(R.id.selectionCatalogObi).isShown());
        main.findViewById(R.id.selectionCatalogZara).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentCatalog && shown(main, "Спальня") != null, 30000));
        tapTo(main, "Спальня", FragmentSubCategory.class, "Шторы");
        touch(shown(main, "Шторы"));
        // An empty category still opens the grid fragment, with a toast and zero items.
        assertTrue(settle(() -> NO_PRODUCTS.equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertTrue(current(main) instanceof FragmentCatalogItem);
        assertEquals(0, grid(main).getAdapter().getItemCount());

        pressBack(main);
        assertTrue(settle(() -> shown(main, "Пледы") != null, 10000));

        // Left before its products come (the gate holds the app's background tasks), the grid says
        // nothing more.
        CountDownLatch gate = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so this blocked task holds back every
        // task the app queues after it until the gate opens.
        AsyncTask.execute(() -> { try { gate.await(); } catch (InterruptedException ignored) { } });
        // Split gives one more piece than there are matches; only the change in this count
        // matters.
        int requests = ShopStandIn.log().split("getProductsZara\\?parent=3030").length;
        touch(shown(main, "Шторы"));
        assertTrue(current(main) instanceof FragmentCatalogItem);
        pressBack(main);
        // Toasts counted after leaving the empty category, so any toast from its late answer would
        // raise the count.
        int toasts = ShadowToast.shownToastCount();
        gate.countDown();
        // Waits for the held request to reach the server once the gate opens, proving the answer
        // did come.
        assertTrue(settle(() -> { try { return ShopStandIn.log().split("getProductsZara\\?parent=3030").length > requests; } catch (Exception e) { return false; } }, 30000));
        pause(1000);
        // The answer arrived after the screen was left and raised no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        tapTo(main, "Пледы", FragmentCatalogItem.class, "ВЯЗАНЫЙ ПЛЕД");
        // The Zara grid has no filter item in the toolbar.
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_filter));
        tapTo(main, "ВЯЗАНЫЙ ПЛЕД", FragmentProduct.class, "130x170 см");
        // A Zara product page asks for the product by its article and the session's city.
        assertTrue(ShopStandIn.log().contains("GET /api/catalog.getProductZara?art=4100000003&city=almaty"));
    }

    @Test
    public void mainCategoryOpensItsProductGrid() {
        MainActivity main = start("msk", "Москва", true, true);
        openSofas(main);
        // The trailing "&" rules out a longer parent id such as 1110.
        assertTrue(lastProductRequest().contains("parent=111&city=msk&"));
        assertNotNull(shown(main, "ЭКТОРП"));
    }

    @Test
    public void filterNarrowsAndOrdersTheSameGrid() throws Exception {
        MainActivity main = start("msk", "Москва", true, true);
        FragmentCatalogItem sofas = openSofas(main);
        // Fourteen sofas before any filter.
        assertEquals(14, grid(main).getAdapter().getItemCount());

        // Prices from 25000 to 40000, gray, sorted by price, leave three sofas in ascending price,
        // the cheapest at 25199 ₽.
        applyFilter(main, "25000", "40000", "по цене", "серый");
        // The filter reloads the existing grid fragment, not a new one.
        assertSame(sofas, current(main));
        assertEquals(Arrays.asList("ТРУФАСТ", "ФРИХЕТЭН", "ЭКТОРП"), names(main));
        assertNotNull(shown(main, "25199 ₽"));

        // The form comes back as it was left; "не выбрана" and empty prices lift the limits.
        openFilter(main);
        assertEquals("25000", ((EditText) main.findViewById(R.id.filterPriceMin)).getText().toString());
        assertEquals("серый", ((Spinner) main.findViewById(R.id.filterColor)).getSelectedItem());
        // Applying the unchanged form closes it, so applyFilter can open it afresh and clear it.
        main.findViewById(R.id.filterApply).performClick();
        applyFilter(main, "", "", "по популярности", "не выбрана");
        assertEquals(14, grid(main).getAdapter().getItemCount());
        // Sorting by popularity puts ЭКТОРП first, as before the filter.
        assertEquals("ЭКТОРП", names(main).get(0));
    }

    @Test
    public void filterChoicesMapToTheRequest() throws Exception {
        MainActivity main = start("msk", "Москва", true, true);
        openSofas(main);
        // With no filter applied, the request carries empty prices, sorting "none" and an empty
        // colour.
        assertTrue(lastProductRequest().endsWith("&pricemin=&pricemax=&sorting=none&color="));
        // Each row holds the spinner label, the sorting value it must send and the name expected
        // first in the grid.
        String[][] sortings = {{"по названию", "name", "БЕКВЭМ"}, {"по цене", "price", "ХЕМНЭС"},
                {"по новинкам", "newest", "ВИМЛЕ"}, {"по популярности", "none", "ЭКТОРП"}};
        for (String[] s : sortings) {
            applyFilter(main, "", "", s[0], "не выбрана");
            assertTrue(lastProductRequest(), lastProductRequest().endsWith("&pricemin=&pricemax=&sorting=" + s[1] + "&color="));
            assertEquals(s[0], s[2], names(main).get(0));
        }
        applyFilter(main, "30000", "", "по популярности", "белый");
        // A lone minimum price leaves the maximum empty; white sofas from 30000 up leave only
        // ЭКТОРП.
        assertTrue(lastProductRequest().endsWith("&pricemin=30000&pricemax=&sorting=none&color=белый"));
        assertEquals(Arrays.asList("ЭКТОРП"), names(main));
    }
}
