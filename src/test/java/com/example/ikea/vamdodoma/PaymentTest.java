package com.example.ikea.vamdodoma;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ikea.vamdodoma.fragment.order.FragmentOrder;
import com.example.ikea.vamdodoma.fragment.order.FragmentOrderDetail;
import com.example.ikea.vamdodoma.fragment.pay.FragmentCashPayment;
import com.example.ikea.vamdodoma.fragment.pay.FragmentDirectTranslation;
import com.example.ikea.vamdodoma.fragment.pay.FragmentPayConfirm;
import com.example.ikea.vamdodoma.fragment.pay.FragmentPayConfirmSend;
import com.example.ikea.vamdodoma.fragment.pay.FragmentPaymentOrder;
import com.example.ikea.vamdodoma.object.Order;
import com.example.ikea.vamdodoma.object.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import ru.yandex.money.android.PaymentActivity;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying for an order, from the start: login on the profile screen, "Мои заказы" from the
 * drawer, an order, "pay". 100109 (status 1) is paid by transfer; the other tests use 100108 (86).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The opening of the cash instructions. The cash screen's info text is checked to start with
     * it.
     */
    static final String TEXT = "Оплатите заказ наличными";
    /**
     * The office address that the cash option shows.
     */
    static final String ADDRESS = "Москва, ул. Профсоюзная, 140";

    @BeforeClass
    public static void server() throws Exception {
        // Starts the server that answers every API call the payment flow makes.
        ShopStandIn.start();
    }

    @Test
    public void payShowsTheOrderSumsWaysAndCopiesACardNumber() {
        // Online payment costs more than the base total, and both sums must be positive.
        MainActivity main = openPayment(100108);
        Order o = order(100108);
        View root = root(main);
        assertNotNull(text(root, "Ваш заказ № 100108"));
        assertNotNull(text(root, "внести оплату в размере " + o.total_cost + " ₽"));
        assertTrue(o.online_cost > o.total_cost && o.total_cost > 0);
        assertEquals("К оплате за заказ : " + o.total_cost, shown(root, R.id.costOne));
        assertEquals("К оплате за заказ : " + o.online_cost, shown(root, R.id.costTwo));
        for (String way : new String[]{"Перевод на банковскую карту", "Онлайн-оплата картой", "Оплата наличными в офисе"})
            assertNotNull(way, text(root, way));
        // No transfer details are shown until the transfer option is picked.
        assertNull(text(root, "Сбербанк"));

        // Picking the transfer card opens its bank details, including a card number that can be
        // tapped.
        root.findViewById(R.id.cardViewOne).performClick();
        assertNotNull(text(root, "Тинькофф"));
        // Tapping the card number copies it to the system clipboard and confirms with a toast.
        // Both are checked.
        text(root, "4276 3800 1234 5678").performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4276 3800 1234 5678", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Номер карты Сбербанк скопирован в буфер обмена", ShadowToast.getTextOfLatestToast());

        // Choosing the third option hides the transfer details and clears the first radio button,
        // so only one way is selected at a time. The cash text and address take their place.
        root.findViewById(R.id.radioBoxThree).performClick();
        assertNull(text(root, "Сбербанк"));
        assertFalse(((RadioButton) root.findViewById(R.id.radioBoxOne)).isChecked());
        assertNotNull(text(root, TEXT));
        assertNotNull(text(root, ADDRESS));
    }

    @Test
    public void cashShowsTotalAndTextAndGoesBackToTheOrders() throws Exception {
        MainActivity main = openPayment(100108);
        int total = order(100108).total_cost;
        // The option's card is picked first, then its own pay button moves on to the cash screen.
        root(main).findViewById(R.id.cardViewThree).performClick();
        root(main).findViewById(R.id.pay3).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentCashPayment, 5000));
        assertEquals(total + " ₽", shown(root(main), R.id.lblSumma));
        assertTrue(shown(root(main), R.id.lblInfo).startsWith(TEXT));
        // Confirming cash returns to the orders list, where the same order is still listed.
        root(main).findViewById(R.id.buttonConfirmation).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentOrder
                && text(root(main), "Заказ № 100108") != null, 10000));
    }

    @Test
    public void transferIsConfirmedRecordedAndListedAsPaid() throws Exception {
        MainActivity main = openPayment(100109);
        int total = order(100109).total_cost;
        root(main).findViewById(R.id.cardViewOne).performClick();
        root(main).findViewById(R.id.pay1).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentDirectTranslation, 5000));
        assertEquals(total + " ₽", shown(root(main), R.id.lblSumma));
        // The transfer screen fills its bank details after opening, so the test waits for them.
        assertTrue(settle(() -> text(root(main), "Альфа-Банк") != null, 5000));
        assertNotNull(text(root(main), "5536 9137 8765 4321"));

        root(main).findViewById(R.id.buttonPay).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentPayConfirm, 5000));
        View root = root(main);
        assertEquals("Заказ № 100109", shown(root, R.id.payConfirmOrder));
        assertEquals(Integer.toString(total), shown(root, R.id.payConfirmSum));
        // With the name left empty the form shows an error on the name field. It sends nothing,
        // since the log has no savePayOrder call, and stays on the form. The pause leaves time for
        // any request to start.
        root.findViewById(R.id.payConfirmButton).performClick();
        pause(500);
        assertEquals("Введите ФИО", ((TextInputLayout) root.findViewById(R.id.payConfirmLayoutFio)).getError().toString());
        assertFalse(ShopStandIn.log().contains("user.savePayOrder"));
        assertTrue(current(main) instanceof FragmentPayConfirm);

        ((EditText) root.findViewById(R.id.payConfirmFio)).setText("Иванов Иван");
        ((EditText) root.findViewById(R.id.payConfirmSum)).setText("0");
        // A sum of 0 yields a wrong-sum toast and keeps the form open. The wait is long enough for
        // a server round trip.
        root.findViewById(R.id.payConfirmButton).performClick();
        assertTrue(settle(() -> "Неверная сумма".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(current(main) instanceof FragmentPayConfirm);

        ((Spinner) root.findViewById(R.id.payConfirmBank)).setSelection(1);
        ((EditText) root.findViewById(R.id.payConfirmSum)).setText(Integer.toString(total));
        root.findViewById(R.id.payConfirmButton).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentPayConfirmSend, 15000));
        assertTrue(ShopStandIn.log().contains("order_num=100109&bank=tinkoff&sum=" + total + "&fio="));
        assertNotNull(text(root(main), "Информация об оплате отправлена"));
        // After the sent screen the orders list shows 100109 with the payment-check status.
        root(main).findViewById(R.id.payConfirmSendButton).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentOrder && text(root(main), "Заказ № 100109") != null, 15000));
        assertEquals("Проверка оплаты", statusOf(main, "Заказ № 100109"));
    }

    @Test
    public void onlinePaymentAnswersUnpaidAndTheOrderStaysUnpaid() throws Exception {
        MainActivity main = openPayment(100108);
        Order o = order(100108);
        root(main).findViewById(R.id.cardViewTwo).performClick();
        root(main).findViewById(R.id.pay2).performClick();
        // Online payment starts the payment library's activity for a result. Its extras carry a
        // HashMap whose sum is the online cost, as a string, and the order number.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), request.getComponent().getClassName());
        HashMap<?, ?> params = (HashMap<?, ?>) request.getSerializableExtra(PaymentActivity.EXTRA_PAYMENT_PARAMS);
        assertEquals(Integer.toString(o.online_cost), params.get("sum"));
        assertEquals("100108", params.get("orderNumber"));

        // Building that activity from the same intent shows it finishing at once here.
        // deliverResult then hands its result back to MainActivity, and that result is not a
        // payment.
        Activity pay = Robolectric.buildActivity(PaymentActivity.class, request).setup().get();
        assertTrue(pay.isFinishing());
        deliverResult(main, request, pay);
        assertTrue(settle(() -> current(main) instanceof FragmentPaymentOrder, 5000));

        // The order remains in its accepted status and no payment for it was logged, so an unpaid
        // online answer changes nothing on the server.
        drawerItem(main, R.id.nav_orders);
        assertTrue(settle(() -> text(root(main), "Заказ № 100108") != null, 15000));
        assertEquals("Принят", statusOf(main, "Заказ № 100108"));
        assertFalse(ShopStandIn.log().contains("order_num=100108"));
    }

    @Test
    public void payInformationLeftEarlyOrUnreachableClosesItsDialog() throws Exception {
        MainActivity main = openPayment(100108);
        // Back from the payment screen leaves the order detail, whose pay button is used below.
        pressBack(main);
        // The app's calls wait for the client's connection pool: holding it keeps the reply back
        // until the payment screen has gone.
        Object calls = Proxy.getInvocationHandler(MyApplication.getApi());
        Field retrofit = calls.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        OkHttpClient client = (OkHttpClient) ((Retrofit) retrofit.get(calls)).callFactory();
        // The public ConnectionPool wraps an inner pool object. Its monitor is held in the
        // synchronized block below, so the app's request waits while the block runs.
        Field delegate = ConnectionPool.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        synchronized (delegate.get(client.connectionPool())) {
            // executePendingTransactions makes the payment fragment current at once. Back and the
            // pause then happen before the held reply can return.
            main.findViewById(R.id.orderPay).performClick();
            main.getFragmentManager().executePendingTransactions();
            assertTrue(current(main) instanceof FragmentPaymentOrder);
            pressBack(main);
            pause(1500);
        }
        // Once released, the late reply must leave the loading dialog closed rather than showing
        // it over a screen that is gone.
        assertTrue(settle(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));

        client.connectionPool().evictAll(); // so that the next call goes through the proxy set now
        // The toast count taken before the click lets the settle wait for a new toast, not an
        // older one.
        int toasts = ShadowToast.shownToastCount();
        // With the network cut, the payment screen still opens, an "Упс!" toast reports the
        // failure and no loading dialog stays up.
        offline(() -> {
            main.findViewById(R.id.orderPay).performClick();
            assertTrue(settle(() -> ShadowToast.shownToastCount() > toasts, 20000));
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Упс!"));
        assertTrue(current(main) instanceof FragmentPaymentOrder);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A reply without a body (an error status) is told the same way.
        pressBack(main);
        int shown = ShadowToast.shownToastCount();
        // The server answers the pay-information call with status 500 until reset. The finally
        // block restores normal answers so later tests are unaffected.
        answer("getPayInformation", 500);
        try {
            main.findViewById(R.id.orderPay).performClick();
            assertTrue(settle(() -> ShadowToast.shownToastCount() > shown, 20000));
        } finally {
            answer(null, 0);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Упс!"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Logs in as a new user would (profile screen), opens "Мои заказы", the order, then "pay". */
    static MainActivity openPayment(int number) {
        // Clears the previous login. banks is set to null so the wait at the end sees the bank
        // list this run loads, not one left from an earlier test.
        User.UserExit();
        User.banks = null;
        MainActivity main = startApp();
        drawerItem(main, R.id.nav_profile);
        login(main, "9001234567", "secret1");
        // The login counts only once the app marks the user authorised and the profile screen
        // shows.
        assertTrue(settle(() -> User.auth && profileShown(main), 30000));
        drawerItem(main, R.id.nav_orders);
        String title = "Заказ № " + number;
        assertTrue(settle(() -> text(root(main), title) != null, 30000));
        touch(text(root(main), title));
        // The detail is usable only once the pay button is visible. It is shown only for orders
        // that can be paid.
        assertTrue(settle(() -> current(main) instanceof FragmentOrderDetail && main.findViewById(R.id.orderPay).isShown(), 10000));
        main.findViewById(R.id.orderPay).performClick();
        // The payment screen is ready when it is current and the bank list has arrived.
        assertTrue(settle(() -> current(main) instanceof FragmentPaymentOrder && User.banks != null, 30000));
        return main;
    }

    /**
     * Searches the orders the app loaded for the given number. An unknown number fails the test
     * with an AssertionError.
     */
    static Order order(int number) {
        for (Order o : User.Orders) if (o.number == number) return o;
        throw new AssertionError("no order " + number);
    }

    /**
     * flContent holds the current fragment's view, so lookups under it stay within the screen in
     * front.
     */
    static View root(Activity main) {
        return main.findViewById(R.id.flContent);
    }

    /**
     * Fails if the view is not visible on screen, then returns its text.
     */
    static String shown(View root, int id) {
        TextView t = (TextView) root.findViewById(id);
        assertTrue(t.isShown());
        return t.getText().toString();
    }

    /**
     * Finds the row holding the given title text by climbing parents until the parent is the
     * RecyclerView. It then reads that row's status text.
     */
    static String statusOf(MainActivity main, String title) {
        View row = text(root(main), title);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.orderRemainderText)).getText().toString();
    }
}
