/*
 * Tests the orders screen of a registered user against the ShopStandIn server that the app's API
 * calls reach. orders() logs in directly through the API, writes the resulting session into the
 * app's preferences, starts the app and opens the orders list from the drawer. Each test builds on
 * that entry point. The first checks the status text and drawables on every row. The second opens
 * the top order's detail, checks its cost breakdown, cancels it and follows a product from it. The
 * third lets a cancel reply arrive only after the detail screen has been left. The tests share the
 * server's order state, so a cancel in one test is seen by later ones.
 */
package com.example.ikea.vamdodoma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentProduct;
import com.example.ikea.vamdodoma.fragment.order.FragmentOrder;
import com.example.ikea.vamdodoma.fragment.order.FragmentOrderDetail;
import com.example.ikea.vamdodoma.object.User;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static com.example.ikea.vamdodoma.BasketTest.textOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The registered user's orders (seeded 501..509), their status marks, detail and cancel. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the marks are read before an order is cancelled
public class OrdersTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    /**
     * Starts as the registered user who logged in on an earlier run (the session and the saved
     * login that MainActivity reads at start), then opens "Мои заказы" from the drawer.
     */
    static MainActivity orders() throws Exception {
        // The token comes from the token-and-version call with city "msk". The same token is later
        // checked against the login and stored, so the session the app starts with is this one.
        String token = new JSONObject(api(ApiConfig.GetTokenAndVersionApi("", "msk"))).getString("token");
        // The server gives a per-user salt for the phone in its digits-only form. The password
        // sent is derived from that salt, not from the plain password.
        String salt = new JSONObject(api(ApiConfig.UserGetSalt("79001234567"))).getString("salt");
        // The MD5 digest of salt + password is written as lowercase hex. BigInteger(1, …) reads
        // the bytes as a positive number. %032x pads with zeros: a digest whose first byte is 0x0a
        // prints as "a…" in 31 digits, and the padding restores the leading "0" so the hash is
        // always 32 characters.
        String pass = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((salt + "secret1").getBytes(StandardCharsets.UTF_8))));
        // Logs in with the phone in the display format and the hashed password under the fetched
        // token. The reply must carry the seeded user's name, or the stored session below would
        // not be a logged-in one.
        assertTrue(api(ApiConfig.UserCheckAuth("+7 (900) 123-45-67", pass, token, "", "msk")).contains("Иван Петров"));
        // Writes the session where MainActivity reads it at start. commit() writes synchronously,
        // so the values are on disk before BasketTest.start() launches the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("user_tokenV2", token).putBoolean("user_auth", true)
                .putString("user_phone", "+7 (900) 123-45-67").commit();
        MainActivity main = BasketTest.start();
        drawerItem(main, R.id.nav_orders);
        // Waits until the orders fragment is current and at least one row is laid out. An empty
        // child count means the list reply has not been bound yet.
        assertTrue(settle(() -> current(main) instanceof FragmentOrder && list(main).getChildCount() > 0, 20000));
        pause(200);
        return main;
    }

    /**
     * Looked up anew on each call, so after a cancel returns to the list it finds the RecyclerView
     * of whichever orders fragment is current.
     */
    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.OrderList);
    }

    @Test
    public void listMarksEveryStatus() throws Exception {
        MainActivity main = orders();
        int wait = R.drawable.ic_order_wait, waitPay = R.drawable.ic_order_wait_pay, done = R.drawable.ic_order_complite,
                closed = R.drawable.ic_order_close, confirm = R.drawable.ic_order_pay_confirm;
        // newest first; seeded statuses 1, 86, 70, 58, 2, 3, 3, 17, 87: number, text, circle, badge
        Object[][] marks = {
                {"100109", "Ожидает оплаты", waitPay, R.drawable.order_status_wait_pay},
                {"100108", "Принят", wait, R.drawable.order_status_wait},
                {"100105", "Проверка оплаты", confirm, R.drawable.order_status_confirm},
                {"100104", "Прибыл", done, R.drawable.order_status_complite},
                {"100103", "Принят", wait, R.drawable.order_status_wait},
                {"100102", "Выполнен", done, R.drawable.order_status_complite},
                {"100101", "Выполнен", done, R.drawable.order_status_complite},
                {"100106", "Отменен", closed, R.drawable.order_status_close},
                {"100107", "Отменен", closed, R.drawable.order_status_close}};
        // The adapter count, not the child count, is compared, since rows beyond the screen are
        // not laid out as children.
        assertEquals(marks.length, list(main).getAdapter().getItemCount());
        assertEquals("от 2019-04-25", textOf(list(main).getChildAt(0), R.id.orderDate));
        // Each row is scrolled into view first. findViewHolderForAdapterPosition returns null for
        // a position that has no bound holder, so the settle waits until the row exists before
        // reading it. The copy into at keeps the lambda's capture effectively final.
        for (int i = 0; i < marks.length; i++) {
            int at = i;
            list(main).scrollToPosition(at);
            assertTrue(settle(() -> list(main).findViewHolderForAdapterPosition(at) != null, 5000));
            View row = list(main).findViewHolderForAdapterPosition(at).itemView;
            assertEquals("Заказ № " + marks[i][0], textOf(row, R.id.orderTile));
            assertEquals(marks[i][1], textOf(row, R.id.orderRemainderText));
            // getCreatedFromResId tells which drawable resource a background was inflated from, so
            // the colours are checked by resource id rather than by pixels.
            assertEquals(marks[i][2], shadowOf(row.findViewById(R.id.oderCircle).getBackground()).getCreatedFromResId());
            assertEquals(marks[i][3], shadowOf(row.findViewById(R.id.orderRemainderText).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void orderShowsItsProductsAndCostsOpensAProductAndCancels() throws Exception {
        MainActivity main = orders();
        // Row 0 is the newest order, 100109, the one still awaiting payment.
        touch(list(main).getChildAt(0));
        // The detail is ready once both of its product rows are bound.
        assertTrue(settle(() -> current(main) instanceof FragmentOrderDetail && products(main).getChildCount() == 2, 20000));
        View root = main.findViewById(R.id.flContent);
        assertEquals("Заказ № 100109", field(root, R.id.DETAILSORDER_name));
        assertEquals("от 2019-04-25", field(root, R.id.DETAILSORDER_date));
        assertEquals("Принят, ожидает оплаты", field(root, R.id.DETAILSORDER_status));
        // 2 x 8 999 + 1 499 = 19 497; delivery 15% = 2 925; promo WELCOME10 = 1 950; order 20 472
        assertEquals("19497", field(root, R.id.DETAILSORDER_product_cost));
        assertEquals("Доставка (15%)", field(root, R.id.deliveryParcent));
        assertEquals("2925", field(root, R.id.DETAILSORDER_delivery_cost));
        assertEquals("Скидка по промокоду (10%)", field(root, R.id.percent_promo));
        assertEquals("-1950", field(root, R.id.discount_promo));
        assertEquals("20472", field(root, R.id.DETAILSORDER_order_cost));
        assertEquals("20472", field(root, R.id.DETAILSORDER_remainder_cost));
        // The home-cost block stays hidden for this order.
        assertFalse(root.findViewById(R.id.layoutHomeCost).isShown());
        View chair = products(main).getChildAt(0);
        assertEquals("ПОЭНГ кресло", textOf(chair, R.id.BASKETPRODUCTName));
        assertEquals("2 шт", textOf(chair, R.id.BASKETPRODUCTCountText));
        // The row sum is count times unit price: 2 × 8999 = 17998.
        assertEquals("17998 ₽", textOf(chair, R.id.BASKETPRODUCTSumText));

        // Cancel asks for confirmation first. Only the dialog's positive button sends the cancel,
        // after which the app returns to the list.
        root.findViewById(R.id.orderCancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentOrder && list(main).getChildCount() > 0, 20000));
        assertEquals("Заказ отменен", ShadowToast.getTextOfLatestToast());
        // After the cancel the top row, still 100109, reads cancelled; the same order is reopened
        // below.
        assertEquals("Отменен", textOf(list(main).getChildAt(0), R.id.orderRemainderText));

        touch(list(main).getChildAt(0));
        assertTrue(settle(() -> current(main) instanceof FragmentOrderDetail && products(main).getChildCount() == 2, 20000));
        // A cancelled order no longer offers the cancel button.
        assertFalse(main.findViewById(R.id.orderCancel).isShown());
        // Tapping a product row of the order opens that product's page. The article number shows
        // which product came up.
        touch(products(main).getChildAt(0));
        assertTrue(settle(() -> current(main) instanceof FragmentProduct
                && "70263851".equals(((TextView) main.findViewById(R.id.detailProductArt)).getText().toString()), 20000));
    }

    @Test
    public void quietWhenTheCancelIsAnsweredAfterTheDetailIsLeft() throws Exception {
        MainActivity main = orders();
        // Row 1 is chosen so the cancel targets an order that still allows it.
        touch(list(main).getChildAt(1)); // 100108, still cancellable
        assertTrue(settle(() -> current(main) instanceof FragmentOrderDetail && products(main).getChildCount() > 0, 20000));
        // The app's tasks run one at a time: the cancel is held until the detail has gone.
        CountDownLatch hold = holdTasks();
        main.findViewById(R.id.orderCancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back is pressed while the held cancel has not yet run. The later reply then lands with
        // the detail fragment gone.
        pressBack(main);
        pause(1500);
        // Releases the held tasks. The cancel request goes out only now.
        hold.countDown();
        // The server log proves the cancel reached the server with the session token and the order
        // number, even though its screen was left first.
        assertTrue(settle(() -> {
            try {
                return ShopStandIn.log().contains("user.removeOrder?token=" + User.token + "&order=100108");
            } catch (IOException e) {
                // The log read can throw IOException, which a settle lambda cannot declare, so it
                // is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }, 20000));
        // Gives the reply time to be handled. The app must still show the orders list, so the late
        // answer neither navigates nor fails.
        pause(1000);
        assertTrue(current(main) instanceof FragmentOrder);
    }

    static RecyclerView products(MainActivity main) {
        return main.findViewById(R.id.recyclerOrderProductList);
    }

    /**
     * Reads a TextView's text under root by id. It is used for the detail screen's fields.
     */
    static String field(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
