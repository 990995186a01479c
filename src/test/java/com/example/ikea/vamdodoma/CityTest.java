/*
 * Robolectric test of choosing a city from the drawer. It starts the app, opens the city list,
 * taps Алматы, then checks the session text, the drawer title and header, and the main screen's
 * currency. A new MainActivity launched with User.city cleared must restore the city from what the
 * app saved.
 */
package com.example.ikea.vamdodoma;

import android.support.v4.view.GravityCompat;
import android.widget.TextView;

import com.example.ikea.vamdodoma.fragment.main.FragmentMain;
import com.example.ikea.vamdodoma.object.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;

/** Changing the city from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CityTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    /**
     * Reads a text from the drawer's first header view.
     */
    static String header(MainActivity main, int id) {
        return ((TextView) main.navigationView.getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void aChosenCityIsSentSavedShownAndKeptAfterARestart() throws Exception {
        MainActivity main = startApp();
        // The session text must be set before the city can be changed.
        assertTrue(settle(() -> User.PLACE != null, 30000));
        drawerItem(main, R.id.nav_change_city);
        // The city list has loaded once Алматы is shown; the current city heads it.
        assertTrue(settle(() -> text(current(main).getView(), "Алматы") != null, 30000));
        assertNotNull(text(current(main).getView(), "Ваш город: Москва"));
        assertNotNull(text(current(main).getView(), "Тула"));
        assertNotNull(text(current(main).getView(), "Москва"));

        tapRow(text(current(main).getView(), "Алматы"));
        // The delivery texts come from the server for the session's city.
        assertTrue(settle(() -> User.PLACE.contains("Алматы"), 30000));
        assertNotNull(text(current(main).getView(), "Ваш город: Алматы"));
        assertEquals("Алматы", main.navigationView.getMenu().findItem(R.id.nav_change_city).getTitle().toString());
        main.drawer.openDrawer(GravityCompat.START, false);
        assertEquals("Доставка в Алматы", header(main, R.id.labelDeliveryCity));
        assertEquals("Пункт выдачи: Алматы, пр. Абая, 52", header(main, R.id.navHeader_mag));
        // The main screen's categories come again, priced in the new city's currency.
        drawerItem(main, R.id.nav_main);
        // Kazakh cities are priced in tenge, so no rouble price may be left on the screen.
        assertTrue(settle(() -> current(main) instanceof FragmentMain && text(current(main).getView(), " ₸") != null, 30000));
        assertNull(text(current(main).getView(), " ₽"));

        // A restart: a new MainActivity that knows the city only from what the app saved.
        User.city = null;
        MainActivity again = launch(null).get();
        assertTrue(settle(() -> current(again) instanceof FragmentMain && find(again, R.id.labelDeliveryCity) != null, 30000));
        // The saved key is "almaty", the key the city list sent.
        assertEquals("almaty", User.city.key);
        assertEquals("Алматы", again.navigationView.getMenu().findItem(R.id.nav_change_city).getTitle().toString());
        assertEquals("Доставка в Алматы", ((TextView) find(again, R.id.labelDeliveryCity)).getText().toString());
    }
}
