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

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.example.ikea.vamdodoma.AppRunner.*;
import static com.example.ikea.vamdodoma.BasketTest.textOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the registered user's orders (seeded 501..509), their status marks, detail and cancel. */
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
        String token = new JSONObject(api(ApiConfig.GetTokenAndVersionApi("", "msk"))).getString("token");
        String salt = new JSONObject(api(ApiConfig.UserGetSalt("79001234567"))).getString("salt");
        String pass = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((salt + "secret1").getBytes(StandardCharsets.UTF_8))));
        assertTrue(api(ApiConfig.UserCheckAuth("+7 (900) 123-45-67", pass, token, "", "msk")).contains("Иван Петров"));
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("user_tokenV2", token).putBoolean("user_auth", true)
                .putString("user_phone", "+7 (900) 123-45-67").commit();
        MainActivity main = BasketTest.start();
        drawer(main, R.id.nav_orders);
        assertTrue(settle(() -> current(main) instanceof FragmentOrder && list(main).getChildCount() > 0, 20000));
        pause(200);
        return main;
    }

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.OrderList);
    }

    @Test
    public void listMarksEveryStatus() throws Exception {
        MainActivity main = orders();
        // number -> list text, circle, badge (newest first: seeded statuses 1, 86, 70, 58, 2, 3, 3, 17, 87)
        Map<String, Object[]> marks = new LinkedHashMap<>();
        marks.put("100109", new Object[]{"Ожидает оплаты", R.drawable.ic_order_wait_pay, R.drawable.order_status_wait_pay});
        marks.put("100108", new Object[]{"Принят", R.drawable.ic_order_wait, R.drawable.order_status_wait});
        marks.put("100105", new Object[]{"Проверка оплаты", R.drawable.ic_order_pay_confirm, R.drawable.order_status_confirm});
        marks.put("100104", new Object[]{"Прибыл", R.drawable.ic_order_complite, R.drawable.order_status_complite});
        marks.put("100103", new Object[]{"Принят", R.drawable.ic_order_wait, R.drawable.order_status_wait});
        marks.put("100102", new Object[]{"Выполнен", R.drawable.ic_order_complite, R.drawable.order_status_complite});
        marks.put("100101", new Object[]{"Выполнен", R.drawable.ic_order_complite, R.drawable.order_status_complite});
        marks.put("100106", new Object[]{"Отменен", R.drawable.ic_order_close, R.drawable.order_status_close});
        marks.put("100107", new Object[]{"Отменен", R.drawable.ic_order_close, R.drawable.order_status_close});
        assertEquals(marks.size(), list(main).getAdapter().getItemCount());
        assertEquals("от 2019-04-25", textOf(list(main).getChildAt(0), R.id.orderDate));
        int i = 0;
        for (Map.Entry<String, Object[]> e : marks.entrySet()) {
            int at = i++;
            list(main).scrollToPosition(at);
            assertTrue(settle(() -> list(main).findViewHolderForAdapterPosition(at) != null, 5000));
            View row = list(main).findViewHolderForAdapterPosition(at).itemView;
            assertEquals("Заказ № " + e.getKey(), textOf(row, R.id.orderTile));
            assertEquals(e.getKey(), e.getValue()[0], textOf(row, R.id.orderRemainderText));
            assertEquals(e.getKey(), e.getValue()[1], shadowOf(row.findViewById(R.id.oderCircle).getBackground()).getCreatedFromResId());
            assertEquals(e.getKey(), e.getValue()[2], shadowOf(row.findViewById(R.id.orderRemainderText).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void orderShowsItsProductsAndCostsOpensAProductAndCancels() throws Exception {
        MainActivity main = orders();
        touchRow(list(main).getChildAt(0));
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
        assertFalse(root.findViewById(R.id.layoutHomeCost).isShown());
        View chair = products(main).getChildAt(0);
        assertEquals("ПОЭНГ кресло", textOf(chair, R.id.BASKETPRODUCTName));
        assertEquals("2 шт", textOf(chair, R.id.BASKETPRODUCTCountText));
        assertEquals("17998 ₽", textOf(chair, R.id.BASKETPRODUCTSumText));

        root.findViewById(R.id.orderCancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentOrder && list(main).getChildCount() > 0, 20000));
        assertEquals("Заказ отменен", ShadowToast.getTextOfLatestToast());
        assertEquals("Отменен", textOf(list(main).getChildAt(0), R.id.orderRemainderText));

        touchRow(list(main).getChildAt(0));
        assertTrue(settle(() -> current(main) instanceof FragmentOrderDetail && products(main).getChildCount() == 2, 20000));
        assertEquals("Отменен", field(main.findViewById(R.id.flContent), R.id.DETAILSORDER_status));
        assertFalse(main.findViewById(R.id.orderCancel).isShown());
        touchRow(products(main).getChildAt(0));
        assertTrue(settle(() -> current(main) instanceof FragmentProduct
                && "70263851".equals(((TextView) main.findViewById(R.id.detailProductArt)).getText().toString()), 20000));
    }

    static RecyclerView products(MainActivity main) {
        return main.findViewById(R.id.recyclerOrderProductList);
    }

    static String field(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
