package com.example.ikea.vamdodoma;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.ImageButton;

import com.example.ikea.vamdodoma.fragment.main.FragmentMain;
import com.example.ikea.vamdodoma.object.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;

/** MainActivity's own navigation: the toolbar icon, Back with the drawer open, and Back twice to exit. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    /** Waits for the drawer to end open or closed; runs its slide as a device's draw passes do (the host draws no frames). */
    static boolean drawerEnds(DrawerLayout drawer, boolean open) {
        return settle(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START) == open && drawer.isDrawerVisible(Gravity.START) == open;
        }, 5000);
    }

    @Test
    public void drawerAndBackFollowTheShellsRules() {
        MainActivity main = startApp();
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (ImageButton b : views(toolbar, ImageButton.class))
            if (toolbar.getNavigationContentDescription().equals(b.getContentDescription())) b.performClick();
        assertTrue(drawerEnds(drawer, true));

        main.onBackPressed();
        assertTrue(drawerEnds(drawer, false));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertEquals("Для выхода нажмите ещё раз", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The new-version dialog does not come once the activity is gone (on a device its window is dead). */
    @Test
    public void noVersionDialogAfterTheActivityIsGone() {
        presetCity("msk", "Москва", true, true);
        ActivityController<MainActivity> c = launch(null);
        MainActivity main = c.get();
        assertTrue(settle(() -> current(main) instanceof FragmentMain && !User.mainCategory.isEmpty(), 30000));
        String version = User.version;
        User.version = "7.0.7";
        try {
            // The main screen anew (its version request starts), then the activity goes before the reply.
            main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_main));
            main.getFragmentManager().executePendingTransactions();
            current(main).getChildFragmentManager().executePendingTransactions();
            c.pause().stop().destroy();
            pause(5000);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            User.version = version;
        }
    }
}
