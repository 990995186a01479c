/*
 * Robolectric test of the first launch with no city. MainActivity starts Intro for a result; the
 * test builds Intro from that intent, picks Москва and hands Intro's result back with
 * deliverResult. The main screen must then show the session text, with the city, token, timer and
 * main categories all set.
 */
package com.example.ikea.vamdodoma;

import android.content.Intent;

import com.example.ikea.vamdodoma.fragment.main.FragmentMain;
import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.appinfo.Intro;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    @Test
    public void firstRunChoosesCityAndShowsMainScreen() {
        // No city is preset, so the launch asks Intro for one.
        MainActivity main = launch(null).get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intro.class.getName(), request.getComponent().getClassName());

        Intro intro = Robolectric.buildActivity(Intro.class, request).setup().get();
        assertTrue(settle(() -> text(intro.getWindow().getDecorView(), "Москва") != null, 20000));
        // Back without a city leaves the app but keeps the list.
        intro.onBackPressed();
        // Back on the city list without a choice does not finish Intro.
        assertFalse(intro.isFinishing());
        tapRow(text(intro.getWindow().getDecorView(), "Москва"));
        assertTrue(intro.isFinishing());
        // Passes Intro's result to MainActivity as its activity result.
        deliverResult(main, request, intro);

        assertTrue(settle(() -> current(main) instanceof FragmentMain && User.PLACE != null
                && !User.mainCategory.isEmpty(), 30000));
        assertEquals("msk", User.city.key);
        assertTrue(User.isToken());
        // A positive timer shows the session start was recorded.
        assertTrue(User.timerMils > 0);
        assertNotNull(text(main.findViewById(R.id.flContent), User.PLACE));
    }
}
