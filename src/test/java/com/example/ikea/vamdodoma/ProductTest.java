/*
 * Tests the product page reached from the catalog or from a VIEW link. It covers the page's
 * details, its image slider and full-screen gallery, sharing, a basket comment's trip to the
 * server, app bar listener cleanup and failed detail replies. follow() checks that the manifest
 * routes a link to MainActivity before launching with it. screen() and shows() search only the
 * current fragment's view. appBarListeners() reads the shared app bar's private listener list to
 * count what each product page adds. All tests run under a tall screen qualifier.
 */
package com.example.ikea.vamdodoma;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.example.ikea.vamdodoma.fragment.catalog.FragmentDetailImages;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentProduct;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentSelectionCatalog;
import com.example.ikea.vamdodoma.util.slider.LoopViewPager;
import com.example.ikea.vamdodoma.util.slider.LoopViewPagerAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The product page, its gallery and share, and product links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ProductTest {

    @BeforeClass
    public static void server() throws Exception {
        // Starts the server that serves the catalog, product details and basket calls.
        ShopStandIn.start();
    }

    /**
     * Null when no fragment is current or its view is not created yet, so settle conditions built
     * on it do not throw mid-transition.
     */
    static View screen(MainActivity main) {
        return current(main) == null ? null : current(main).getView();
    }

    static boolean shows(MainActivity main, String s) {
        return screen(main) != null && text(screen(main), s) != null;
    }

    /** Starts the app from a link, as the system does for a VIEW intent that the app's filter takes. */
    static MainActivity follow(String link) {
        // Resolving the intent first proves the app's intent filter claims the link and routes it
        // to MainActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        // Sets Москва as the city before the launch, as the catalog tests do.
        presetCity("msk", "Москва", true, true);
        return launch(view).get();
    }

    /** The offset listeners that the shared app bar holds. */
    static int appBarListeners() throws Exception {
        // The listeners list is private, so it is read by reflection. A null list, before any
        // listener was added, counts as 0.
        Field f = android.support.design.widget.AppBarLayout.class.getDeclaredField("listeners");
        f.setAccessible(true);
        List<?> l = (List<?>) f.get(MainActivity.appBarLayout);
        return l == null ? 0 : l.size();
    }

    /**
     * The looping pager's current item includes its wrap-around pages. getRealPosition maps it to
     * a 0-based image index: with 3 images, one step forward from the start gives 1.
     */
    static int image(LoopViewPager pager) {
        return ((LoopViewPagerAdapter) pager.getAdapter()).getRealPosition(pager.getCurrentItem());
    }

    @Test
    public void productPageShowsTheDetailsGalleryAndShare() throws Exception {
        MainActivity main = CatalogTest.start("msk", "Москва", true, true);
        CatalogTest.openSofas(main);
        touch(CatalogTest.shown(main, "ЭКТОРП"));
        assertTrue(settle(() -> current(main) instanceof FragmentProduct && shows(main, "Чехол легко снимается"), 30000));
        // A short pause lets the page finish filling its sections after the description text
        // appears.
        pause(500);
        for (String s : new String[]{"ЭКТОРП", "3-местный диван", "40263850", "белый", "Ширина: 218 см\nГлубина: 88 см",
                "Упаковок: 3, общий вес 62 кг", "Гарантия 10 лет", "Чехол: 100% хлопок\nКаркас: фанера, ДСП"})
            assertTrue(s, shows(main, s));
        // textIs is used for the price, which must match exactly.
        assertNotNull(textIs(screen(main), "34999 ₽"));

        // The slider holds the three GALLERY images with a dot each; a tap opens them full screen at
        // the same image, and back returns to the slider at the image last seen there.
        LoopViewPager slider = (LoopViewPager) main.findViewById(R.id.viewpager);
        assertEquals(3, ((LoopViewPagerAdapter) slider.getAdapter()).getRealCount());
        assertTrue(main.findViewById(R.id.indicator).isShown());
        // Moving one image without animation makes the tap open the gallery at image 1. Moving the
        // gallery on to image 2 must carry back to the slider.
        slider.setCurrentItem(slider.getCurrentItem() + 1, false);
        touch(slider);
        assertTrue(settle(() -> current(main) instanceof FragmentDetailImages && screen(main) != null, 10000));
        LoopViewPager gallery = (LoopViewPager) main.findViewById(R.id.IMAGEDETAILviewpager);
        assertEquals(1, image(gallery));
        gallery.setCurrentItem(gallery.getCurrentItem() + 1, false);
        pause(300);
        pressBack(main);
        assertTrue(settle(() -> current(main) instanceof FragmentProduct && screen(main) != null, 10000));
        assertEquals(2, image((LoopViewPager) main.findViewById(R.id.viewpager)));

        // Share sends a chooser that wraps a SEND intent. Its text is the product's web address
        // built from the article number.
        main.findViewById(R.id.detailProductShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://shop.example/catalog/product/40263850/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksOpenTheProductOrTheCatalogChoice() throws Exception {
        // The filter takes product links only: a homepage address is not the app's.
        for (String home : new String[]{"https://www.ikea.com/ru/ru/", "https://vamdodoma.ru/"})
            assertTrue(home, RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(home)), 0).isEmpty());
        // A site product link names the article at its end. This one opens the ЭКТОРП page.
        MainActivity main = follow("https://vamdodoma.ru/catalog/divany/40263850.html");
        assertTrue(settle(() -> current(main) instanceof FragmentProduct && shows(main, "Чехол легко снимается"), 30000));
        assertTrue(shows(main, "ЭКТОРП"));

        // An article the server does not know gives a not-found toast and lands on the catalog
        // choice as the root screen, with an empty back stack.
        MainActivity other = follow("https://www.ikea.com/ru/ru/catalog/products/99999999/");
        assertTrue(settle(() -> "Товар не найден".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertTrue(settle(() -> current(other) instanceof FragmentSelectionCatalog, 10000));
        assertEquals(0, other.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void basketCommentReachesTheServerAsTyped() throws Exception {
        // Opens the БИЛЛИ product by its article through a link.
        MainActivity main = follow("https://www.ikea.com/ru/ru/catalog/products/00263850/");
        assertTrue(settle(() -> current(main) instanceof FragmentProduct && shows(main, "БИЛЛИ"), 30000));
        main.findViewById(R.id.detailProductBtnSetBasket).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.dialogBasketNumberPicker)).setValue(2);
        // The comment has spaces, an ampersand and Cyrillic text. An unencoded & would split the
        // query and cut the comment short.
        String comment = "Без сборки, 3 этаж & лифт";
        ((EditText) dialog.findViewById(R.id.dialogBasketEditComm)).setText(comment);
        dialog.findViewById(R.id.dialogBasketbuttonSave).performClick();
        assertTrue(settle(() -> "Товар добавлен в корзину".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals("Перейти в корзину", ((Button) main.findViewById(R.id.detailProductBtnSetBasket)).getText().toString());
        String line = null;
        // The last addToBasket request in the server log is taken, in case earlier ones exist.
        for (String l : ShopStandIn.log().split("\n")) if (l.startsWith("GET /api/user.addToBasket?")) line = l;
        assertTrue(line, line.contains("&art=00263850&count=2&comment="));
        // Decodes from just after "&comment=" (9 characters) to the line end, so the comment must
        // be the request's last parameter. The decoded text must equal what was typed.
        assertEquals(comment, URLDecoder.decode(line.substring(line.indexOf("&comment=") + 9), "UTF-8"));
    }

    @Test
    public void productPagesLeaveNoListenerOnTheAppBar() throws Exception {
        MainActivity main = CatalogTest.start("msk", "Москва", true, true);
        CatalogTest.openSofas(main);
        // Each open product page adds one app bar listener and leaving it must remove that one.
        // Two rounds show they do not pile up.
        int before = appBarListeners();
        for (int i = 0; i < 2; i++) {
            touch(CatalogTest.shown(main, "ЭКТОРП"));
            assertTrue(settle(() -> current(main) instanceof FragmentProduct && shows(main, "Чехол легко снимается"), 30000));
            assertEquals(before + 1, appBarListeners());
            pressBack(main);
            assertTrue(settle(() -> CatalogTest.shown(main, "ЭКТОРП") != null, 10000));
        }
        assertEquals(before, appBarListeners());
    }

    @Test
    public void detailsThatDoNotComeShowTheErrorAndStopTheSpinner() throws Exception {
        try {
            for (int status : new int[]{500, 0}) {
                answer("getProductIkea", status);
                int toasts = ShadowToast.shownToastCount();
                MainActivity main = follow("https://www.ikea.com/ru/ru/catalog/products/00263850/");
                assertTrue(settle(() -> current(main) instanceof FragmentProduct && ShadowToast.shownToastCount() > toasts, 30000));
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Упс! Что-то пошло не так!"));
                assertFalse(main.findViewById(R.id.detailProductDescProgressBar).isShown());
            }
        } finally {
            answer(null, 0);
        }
    }
}
