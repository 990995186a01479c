package com.example.ikea.vamdodoma;

import android.widget.EditText;
import android.widget.TextView;

import com.example.ikea.vamdodoma.fragment.profile.FragmentProfile;
import com.example.ikea.vamdodoma.object.User;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;

/** Registration and password reset, from the profile's buttons, with the codes the stand-in "sends". */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    /**
     * Resets the static User.loadDetailInfo flag before each test, so every test starts from the
     * same value whatever an earlier test left.
     */
    @Before
    public void loggedOut() {
        User.loadDetailInfo = false;
    }

    static String text(MainActivity main, int id) {
        return ((TextView) find(main, id)).getText().toString();
    }

    /**
     * Empties the field first, so that afterwards it holds only s.
     */
    static void retype(MainActivity main, int id, String s) {
        ((EditText) find(main, id)).setText("");
        type(find(main, id), s);
    }

    static MainActivity openFromProfile(int button) {
        MainActivity main = startApp();
        drawerItem(main, R.id.nav_profile);
        find(main, button).performClick();
        // The wait ends once the profile fragment is no longer current, that is, once the button
        // has opened another screen.
        assertTrue(settle(() -> !(current(main) instanceof FragmentProfile), 5000));
        return main;
    }

    @Test
    public void registrationWithTheRightCodeLogsTheNewUserIn() throws Exception {
        MainActivity main = openFromProfile(R.id.profile_reg_button);
        type(find(main, R.id.registrationsName), "Анна Смирнова");
        type(find(main, R.id.registrationsPhone), "9005550011");
        type(find(main, R.id.registrationsMail), "anna@example.com");
        find(main, R.id.registrationsBtnF1).performClick();
        assertTrue(settle(() -> find(main, R.id.registrationsForm2).isShown(), 30000));
        String code = ShopStandIn.lastSms("79005550011");

        // Picks a code that surely differs from the sent one: 654321 if the real code is 123456,
        // and 123456 otherwise.
        type(find(main, R.id.registrationsSmsCode), code.equals("123456") ? "654321" : "123456");
        find(main, R.id.registrationsBtnF2).performClick();
        assertTrue(settle(() -> "Неправильный код".equals(error(main, R.id.registrationsLayoutSmsCode)), 30000));

        retype(main, R.id.registrationsSmsCode, code);
        find(main, R.id.registrationsBtnF2).performClick();
        assertTrue(settle(() -> profileShown(main), 30000));
        assertEquals("Анна Смирнова", text(main, R.id.text_profile_name));
        assertEquals("+7 (900) 555-00-11", text(main, R.id.text_profile_phone));
        assertEquals("anna@example.com", text(main, R.id.text_profile_email));
        assertTrue(User.auth);
    }

    @Test
    public void registrationChecksTheFieldsAndRefusesARegisteredPhone() throws Exception {
        MainActivity main = openFromProfile(R.id.profile_reg_button);
        find(main, R.id.registrationsBtnF1).performClick();
        // Asserted right after the click, so these three errors come from the form's own checks
        // before any request.
        assertEquals("Введите ФИО", error(main, R.id.registrationsLayoutName));
        assertEquals("Введите телефон", error(main, R.id.registrationsLayoutPhone));
        assertEquals("Некорректный email", error(main, R.id.registrationsLayoutMail));

        type(find(main, R.id.registrationsName), "Иван");
        type(find(main, R.id.registrationsPhone), "9001234567");
        type(find(main, R.id.registrationsMail), "ivan@example.com");
        find(main, R.id.registrationsBtnF1).performClick();
        assertTrue(settle(() -> "Телефон уже зарегистрирован".equals(error(main, R.id.registrationsLayoutPhone)), 30000));
        // The earlier name error is gone once the name is valid.
        assertNull(error(main, R.id.registrationsLayoutName));
        assertFalse(find(main, R.id.registrationsForm2).isShown());

        // No network: the loading dialog goes with the error toast.
        int toasts = ShadowToast.shownToastCount();
        offline(() -> {
            find(main, R.id.registrationsBtnF1).performClick();
            assertTrue(settle(() -> ShadowToast.shownToastCount() > toasts, 30000));
        });
        // Robolectric's latest dialog is the loading dialog, which must be closed after the
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(find(main, R.id.registrationsForm2).isShown());
    }

    @Test
    public void passwordResetLogsInAndTheNewPasswordWorksNextTime() throws Exception {
        MainActivity main = openFromProfile(R.id.profile_rebutPass_button);
        type(find(main, R.id.registrationsPhone), "9001234567");
        find(main, R.id.registrationsBtnF1).performClick();
        assertTrue(settle(() -> find(main, R.id.rebutPass_f2).isShown(), 30000));
        type(find(main, R.id.registrationsSMSCode), ShopStandIn.lastSms("79001234567"));
        // Space, "+" and "@" must reach the server once encoded; its salted hash begins with "00".
        type(find(main, R.id.registrationsNewPassword), "new pass+83@");
        find(main, R.id.registrationsBtnF2).performClick();
        assertTrue(settle(() -> profileShown(main), 30000));
        assertEquals("Иван Петров", text(main, R.id.text_profile_name));

        find(main, R.id.profile_exit_button).performClick();
        // Logging out is complete when a token remains but auth is false.
        assertTrue(settle(() -> User.isToken() && !User.auth, 30000));
        drawerItem(main, R.id.nav_profile);
        login(main, "9001234567", "new pass+83@");
        assertTrue(settle(() -> profileShown(main), 30000));
        assertEquals("+7 (900) 123-45-67", text(main, R.id.text_profile_phone));
    }

    @Test
    public void resetChecksThePhoneTheCodeAndThePassword() throws Exception {
        MainActivity main = openFromProfile(R.id.profile_rebutPass_button);
        type(find(main, R.id.registrationsPhone), "90012");
        find(main, R.id.registrationsBtnF1).performClick();
        // The form itself rejects five digits, with the same message as for an empty phone.
        assertEquals("Введите телефон", error(main, R.id.registrationsLayoutPhone));

        retype(main, R.id.registrationsPhone, "9009999999");
        find(main, R.id.registrationsBtnF1).performClick();
        assertTrue(settle(() -> "Телефон не зарегистрирован".equals(error(main, R.id.registrationsLayoutPhone)), 30000));

        retype(main, R.id.registrationsPhone, "9001234567");
        find(main, R.id.registrationsBtnF1).performClick();
        assertTrue(settle(() -> find(main, R.id.rebutPass_f2).isShown(), 30000));
        type(find(main, R.id.registrationsNewPassword), "12345");
        find(main, R.id.registrationsBtnF2).performClick();
        assertEquals("Введите СМС-код", error(main, R.id.registrationsLayoutSMSCode));
        // Both form errors show at once: there is no SMS code, and 12345 has only five characters.
        assertEquals("Пароль должен содержать больше 5 символов", error(main, R.id.registrationsLayoutNewPassword));

        String code = ShopStandIn.lastSms("79001234567");
        type(find(main, R.id.registrationsSMSCode), code.equals("123456") ? "654321" : "123456");
        type(find(main, R.id.registrationsNewPassword), "6");
        find(main, R.id.registrationsBtnF2).performClick();
        // Only the SMS-code refusal is awaited; the typed code differs from the sent one, as in
        // the registration test.
        assertTrue(settle(() -> "Неправильный СМС-код".equals(error(main, R.id.registrationsLayoutSMSCode)), 30000));
        // A refused reset must not log the user in.
        assertFalse(User.auth);
    }
}
