/*
 * Tests login, logout and the phone field's formatting by driving MainActivity under Robolectric
 * with AppRunner's helpers. Each test gets a fresh MainActivity from startApp, which waits for the
 * main screen and a session token, and then opens the profile from the drawer. Network loss comes
 * from offline, which points the HTTPS proxy port at a closed port only while its block runs.
 * User's static fields (auth, token, loadDetailInfo) are read across screens, so each test starts
 * with loadDetailInfo false.
 */
package com.example.ikea.vamdodoma;

import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ikea.vamdodoma.object.User;
import com.example.ikea.vamdodoma.util.myPhoneNumberFormattingTextWatcher;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;

/** Login and logout from the profile, and the rules they rest on (phone format, field checks). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The shop server starts once for the whole class, before any test's startApp call needs it.
     */
    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    @Before
    public void loggedOut() {
        User.loadDetailInfo = false;
    }

    /**
     * After login, both the profile fields and the drawer items shown only to a logged-in user are
     * checked.
     */
    @Test
    public void loginShowsProfileAndTheDrawerItems() throws Exception {
        MainActivity main = startApp();
        drawerItem(main, R.id.nav_profile);
        login(main, "9001234567", "secret1");
        // settle polls the main looper every 25 ms for up to 30 s while the login request is
        // answered.
        assertTrue(settle(() -> profileShown(main), 30000));
        View profile = current(main).getView();
        assertEquals("Иван Петров", ((TextView) profile.findViewById(R.id.text_profile_name)).getText().toString());
        assertEquals("+7 (900) 123-45-67", ((TextView) profile.findViewById(R.id.text_profile_phone)).getText().toString());
        assertEquals("ivan.petrov@example.com", ((TextView) profile.findViewById(R.id.text_profile_email)).getText().toString());
        main.drawer.openDrawer(GravityCompat.START, false);
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_orders).isVisible());
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_reviews).isVisible());

        // The profile's data can't be fetched: the loading dialog goes with the error toast.
        User.loadDetailInfo = false;
        // The toast count is taken first so that only a toast shown after this point ends the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        offline(() -> {
            drawerItem(main, R.id.nav_profile);
            assertTrue(settle(() -> ShadowToast.shownToastCount() > toasts, 30000));
        });
        // The latest dialog is the loading dialog opened for the failed request; it must be closed
        // once the error toast appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
        MainActivity main = startApp();
        drawerItem(main, R.id.nav_profile);
        type(find(main, R.id.editText_profile_login), "900123");
        find(main, R.id.profile_button).performClick();
        // A six-digit phone and an empty password give both field errors at once.
        assertEquals("Введите телефон", error(main, R.id.editText_profile_Layoutlogin));
        assertEquals("Введите пароль", error(main, R.id.editText_profile_Layoutpassword));

        // type inserts at the cursor, so "4567" completes "900123" to ten digits; with password
        // "wrong1" the server refuses.
        type(find(main, R.id.editText_profile_login), "4567");
        type(find(main, R.id.editText_profile_password), "wrong1");
        find(main, R.id.profile_button).performClick();
        // The refusal text is split across the two fields' errors, so both are checked once the
        // answer arrives.
        assertTrue(settle(() -> "Неправильный телефон".equals(error(main, R.id.editText_profile_Layoutlogin)), 30000));
        assertEquals("или пароль", error(main, R.id.editText_profile_Layoutpassword));
        assertEquals("Неверный телефон или пароль", ShadowToast.getTextOfLatestToast());
        assertFalse(User.auth);

        // No network: the loading dialog goes with the error toast.
        int toasts = ShadowToast.shownToastCount();
        // The fields still hold the refused phone and password, so this click sends a request,
        // which fails offline.
        offline(() -> {
            find(main, R.id.profile_button).performClick();
            assertTrue(settle(() -> ShadowToast.shownToastCount() > toasts, 30000));
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(User.auth);
    }

    @Test
    public void logoutShowsTheLoginFormWithANewGuestSession() throws Exception {
        MainActivity main = startApp();
        drawerItem(main, R.id.nav_profile);
        login(main, "9001234567", "secret1");
        assertTrue(settle(() -> profileShown(main), 30000));
        // The logged-in token is kept so that the wait below can tell it from the new guest token.
        String userToken = User.token;

        find(main, R.id.profile_exit_button).performClick();
        // Logout is done only when a token exists again and differs from the user's.
        assertTrue(settle(() -> User.isToken() && !User.token.equals(userToken), 30000));
        assertTrue(find(main, R.id.LayoutAuth).isShown());
        assertFalse(find(main, R.id.LayoutProfile).isShown());
        assertFalse(User.auth);
        // The new guest token must match the one saved in the activity's preferences.
        assertEquals(User.token, main.getPreferences(0).getString("user_tokenV2", ""));
        main.drawer.openDrawer(GravityCompat.START, false);
        assertFalse(main.navigationView.getMenu().findItem(R.id.nav_reviews).isVisible());
    }

    @Test
    public void phoneWatcherKeepsThePlusSevenForm() {
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        e.addTextChangedListener(new myPhoneNumberFormattingTextWatcher(e));
        // The field is seeded with the prefix and the cursor placed at 4, its end, so typed digits
        // follow it.
        e.setText("+7 (");
        assertEquals("+7 (", e.getText().toString());
        e.setSelection(4);
        // Twelve digits are typed but only ten fit: 9161234567 fills the mask and the trailing 8
        // and 9 are dropped.
        type(e, "916123456789");
        assertEquals("+7 (916) 123-45-67", e.getText().toString());
        // Deleting the "-" in front of the last pair deletes the digit before it.
        e.getText().delete(15, 16);
        // The digits 916123467 remain, 5 being removed, and are regrouped as 123-46-7.
        assertEquals("+7 (916) 123-46-7", e.getText().toString());
        // An eleven-digit number starting with 8 comes out in the same +7 form as the typed one.
        e.setText("89161234567");
        assertEquals("+7 (916) 123-45-67", e.getText().toString());
    }
}
