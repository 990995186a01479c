/*
 * Robolectric tests of the basket's second form, FragmentBasketForm2: the delivery choice, floor
 * delivery, the offer checkbox, promo codes and the sums, plus ordering as a guest. form fills the
 * basket through direct API calls, opens the basket and steps onto the form, and each test then
 * drives spinners, checkboxes and buttons. After each change, waitText polls until the reply
 * redraws a shown sum, then checks it. Checks read the form's texts, toasts, dialogs and the
 * ShopStandIn log, so the sums below follow from 34 999 + 2 × 4 999 = 44 997.
 */
package com.example.ikea.vamdodoma;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.basket.FragmentBasket;
import com.example.ikea.vamdodoma.fragment.basket.FragmentBasketForm2;
import com.example.ikea.vamdodoma.fragment.order.FragmentOrder;
import com.example.ikea.vamdodoma.fragment.profile.FragmentProfile;
import com.example.ikea.vamdodoma.object.Basket;
import com.example.ikea.vamdodoma.object.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The order form and the rules of its sums, and ordering while logged out. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @BeforeClass
    public static void server() throws Exception {
        // A spinner tells its listener of a new selection once, at layout, as on a device (by
        // default Robolectric also calls it from setSelection, which the form's guard counts on not).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShopStandIn.start();
    }

    /** A guest with a sofa (34 999) and two shelves (4 999 each) in the basket, on the order form. */
    static MainActivity form(boolean shelves) throws Exception {
        // The basket items are added on the server for User.token, so the app only sees them when
        // it loads the basket.
        MainActivity main = BasketTest.start();
        api(ApiConfig.UserAddBasket(User.token, "40263850", "1", ""));
        if (shelves) api(ApiConfig.UserAddBasket(User.token, "00263850", "2", ""));
        // Opens the basket from the menu, which loads it from the server.
        shadowOf(main).clickMenuItem(R.id.menu_basket);
        // The basket's loading dialog has gone, as a user waits for it.
        assertTrue(settle(() -> current(main) instanceof FragmentBasket && User.basket != null
                && main.findViewById(R.id.BASKET_f1_button).isShown(), 20000));
        main.findViewById(R.id.BASKET_f1_button).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentBasketForm2, 10000));
        // Lets the spinner deliver its layout-time selection before a test changes it.
        pause(200);
        return main;
    }

    @Test
    public void formShowsTheSumsOfTheChosenDeliveryAndAsksForTheAddress() throws Exception {
        MainActivity main = form(true);
        assertEquals("Самовывоз", ((TextView) delivery(main).getSelectedView().findViewById(R.id.spiner_Name)).getText().toString());
        assertFalse(main.findViewById(R.id.basket2_conteinDeliver).isShown());
        assertText(main, R.id.basket2_sumProduct, "44 997 ₽");
        assertText(main, R.id.basket2_labelParcent, "Доставка (15%)");
        // 15% of 44 997 is 6 749.55, shown as 6 750; 44 997 + 6 750 = 51 747.
        assertText(main, R.id.basket2_sumDelivery, "6 750 ₽");
        assertText(main, R.id.basket2_sumTotal, "51 747 ₽");

        delivery(main).setSelection(1);
        // Position 1 adds a 700 ₽ charge: 51 747 + 700 = 52 447.
        waitText(main, R.id.basket2_sumTotal, "52 447 ₽");
        assertTrue(main.findViewById(R.id.basket2_conteinDeliver).isShown());
        assertText(main, R.id.basket2_sumDeliveryADD, "700 ₽");

        ((EditText) main.findViewById(R.id.basket2_editDeliveryADD)).setText("ул.");
        // A bare "ул." is refused with a toast, the form stays open and no createOrder request is
        // sent.
        main.findViewById(R.id.basket2_f1_button).performClick();
        assertEquals("Введите адрес доставки", ShadowToast.getTextOfLatestToast());
        pause(300);
        assertTrue(current(main) instanceof FragmentBasketForm2);
        assertFalse(ShopStandIn.log().contains("user.createOrder?token=" + User.token));
    }

    @Test
    public void floorOfferPromoAndDeliveryChangeTheSums() throws Exception {
        MainActivity main = form(true);
        delivery(main).setSelection(1);
        waitText(main, R.id.basket2_sumTotal, "52 447 ₽");

        main.findViewById(R.id.basket2_checkBoxElivator).performClick();
        assertTrue(settle(() -> main.findViewById(R.id.basket2_conteinLifts).isShown(), 20000));
        EditText floor = main.findViewById(R.id.basket2_editElevator);
        // Floor 5 is typed into the field; its editor action then asks for the floor charge.
        type(floor, "5");
        // The keyboard's action key, as the field's IME settings give it.
        floor.onEditorAction(floor.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        waitText(main, R.id.basket2_sumDeliveryElivator, "1 000 ₽"); // no lift: 200 a floor
        // 52 447 + 1 000 = 53 447.
        assertText(main, R.id.basket2_sumTotal, "53 447 ₽");
        ((Spinner) main.findViewById(R.id.basket2_spiner_elivator)).setSelection(2);
        waitText(main, R.id.basket2_sumDeliveryElivator, "200 ₽"); // cargo lift: 40 a floor
        assertText(main, R.id.basket2_sumTotal, "52 647 ₽");

        main.findViewById(R.id.basket2_checkBoxUTP).performClick();
        // Taking the offer lowers delivery to 10%: 4 499.7 shown as 4 500, so 44 997 + 4 500 + 700
        // + 200 = 50 397.
        waitText(main, R.id.basket2_labelParcent, "Доставка (10%)");
        assertText(main, R.id.basket2_sumDelivery, "4 500 ₽");
        assertText(main, R.id.basket2_sumTotal, "50 397 ₽");

        EditText promo = main.findViewById(R.id.promo_text_view);
        // Apply with an empty field only toasts.
        main.findViewById(R.id.buttonApply).performClick();
        assertEquals("Введите промокод", ShadowToast.getTextOfLatestToast());
        promo.setText("ЗИМА5");
        main.findViewById(R.id.buttonApply).performClick();
        // An unknown code leaves the promo entry view shown.
        assertTrue(settle(() -> "Промокод не найден".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(main.findViewById(R.id.promo_view).isShown());
        promo.setText("дом5");
        main.findViewById(R.id.buttonApply).performClick();
        // A valid code hides the entry view and shows a 5% discount: 5% of 44 997 is 2 249.85,
        // shown as 2 250, so 50 397 − 2 250 = 48 147.
        waitText(main, R.id.percent_promo, "Скидка по промокоду (5%)");
        assertEquals("Промокод успешно применен", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.promo_view).isShown());
        assertText(main, R.id.discount_promo, "-2 250 ₽");
        assertText(main, R.id.basket2_sumTotal, "48 147 ₽");

        // Dropping the 700 and 200 charges gives 48 147 − 900 = 47 247.
        delivery(main).setSelection(0); // pickup: no address, no floor delivery
        waitText(main, R.id.basket2_sumTotal, "47 247 ₽");
        assertFalse(main.findViewById(R.id.basket2_conteinDeliveryADD).isShown());
        assertFalse(main.findViewById(R.id.basket2_conteinDeliveryElivator).isShown());
    }

    @Test
    public void orderWhileLoggedOutLogsInComesBackAndGoesThrough() throws Exception {
        // Only the sofa, in a guest session.
        MainActivity main = form(false);
        delivery(main).setSelection(1);
        assertTrue(settle(() -> main.findViewById(R.id.basket2_conteinDeliver).isShown(), 20000));
        String address = "Москва, ул. Ленина, 1, кв. 5";
        ((EditText) main.findViewById(R.id.basket2_editDeliveryADD)).setText(address);
        main.findViewById(R.id.basket2_f1_button).performClick();
        // Ordering as a guest sends the user to the profile screen with a toast asking them to log
        // in.
        assertTrue(settle(() -> current(main) instanceof FragmentProfile, 10000));
        assertEquals("Для оформления заказа войдите в Ваш аккаунт", ShadowToast.getTextOfLatestToast());

        login(main, "9001234567", "secret1");
        // After the login the app returns to the form on its own.
        assertTrue(settle(() -> current(main) instanceof FragmentBasketForm2
                && main.findViewById(R.id.basket2_conteinDeliver) != null, 20000));
        pause(200);
        // The chosen delivery survives the round trip, since its address block is shown again.
        assertTrue(main.findViewById(R.id.basket2_conteinDeliver).isShown());
        ((EditText) main.findViewById(R.id.basket2_editDeliveryADD)).setText(address);
        main.findViewById(R.id.basket2_f1_button).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentOrder
                && ((RecyclerView) main.findViewById(R.id.OrderList)).getChildCount() > 0, 20000));
        View newest = ((RecyclerView) main.findViewById(R.id.OrderList)).getChildAt(0);
        assertEquals("Заказ № 100110", BasketTest.textOf(newest, R.id.orderTile));
        assertEquals("Ожидает оплаты", BasketTest.textOf(newest, R.id.orderRemainderText));
        assertEquals("Заказ создан", ShadowToast.getTextOfLatestToast());
        // Ordering empties the basket, both in the badge and on the server.
        assertEquals("", badge(main));
        assertFalse(api(ApiConfig.UserGetBasket(User.token)).contains("PRODUCTS"));
        // The address travels URI-encoded in the order request.
        assertTrue(ShopStandIn.log().contains("user.createOrder?token=" + User.token + "&addr=" + Uri.encode(address)));
    }

    @Test
    public void redrawWithTheOfferTakenElsewhereSendsNoOfferChange() throws Exception {
        MainActivity main = form(false);
        // The offer is turned on through the API, behind the form's back.
        api(ApiConfig.UserChangeUTP(User.token, "Y"));
        // Split count of changeUTP requests; it must not grow while the form redraws.
        int sent = ShopStandIn.log().split("user.changeUTP").length;
        delivery(main).setSelection(1);
        waitText(main, R.id.basket2_labelParcent, "Доставка (10%)");
        pause(1000);
        // The redraw picks up the server's offer state and checks the box without asking to change
        // it again.
        assertTrue(((CheckBox) main.findViewById(R.id.basket2_checkBoxUTP)).isChecked());
        assertEquals(sent, ShopStandIn.log().split("user.changeUTP").length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changeWithoutConnectionClosesItsDialog() throws Exception {
        // Within offline, ticking the offer must fail with a toast, and its loading dialog must
        // close.
        MainActivity main = form(false);
        int toasts = ShadowToast.shownToastCount();
        offline(() -> {
            main.findViewById(R.id.basket2_checkBoxUTP).performClick();
            assertTrue(settle(() -> ShadowToast.shownToastCount() > toasts, 20000));
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Упс!"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void formWithNoDeliveriesGoesBackToTheBasket() throws Exception {
        MainActivity main = form(false);
        // Back on the basket screen with its button shown.
        pressBack(main);
        assertTrue(settle(() -> User.basket != null && main.findViewById(R.id.BASKET_f1_button).isShown(), 20000));
        // An empty Basket replaces the loaded one before the button is pressed.
        User.basket = new Basket(); // as an order or a logout leaves it
        main.findViewById(R.id.BASKET_f1_button).performClick();
        // The form does not stay: the basket is current again and the back stack is empty.
        assertTrue(settle(() -> current(main) instanceof FragmentBasket
                && main.getFragmentManager().getBackStackEntryCount() == 0, 10000));
    }

    static Spinner delivery(MainActivity main) {
        return main.findViewById(R.id.basket2_spiner);
    }

    static void assertText(MainActivity main, int id, String expected) {
        assertEquals(expected, ((TextView) main.findViewById(id)).getText().toString());
    }

    /** Waits for the server's reply to show this text, then lets the redrawn form settle. */
    static void waitText(MainActivity main, int id, String expected) {
        // The wait itself is not asserted; the check below reports the text actually shown.
        settle(() -> expected.equals(((TextView) main.findViewById(id)).getText().toString()), 20000);
        assertText(main, id, expected);
        // Gives listeners fired by the redraw time to finish before the next step.
        pause(200);
    }
}
