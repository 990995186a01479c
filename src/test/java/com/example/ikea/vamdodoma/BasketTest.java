/*
 * Tests the basket through MainActivity's screens against the shop server. start gives each test a
 * guest session with a place set; some tests add lines straight through the shop API with that
 * session's token before opening the basket, so the screen loads them from the server. Rows are
 * read by child index of the basket RecyclerView, so index 0 is the first shown line. Dialogs are
 * reached through Robolectric's latest dialog: dialog waits for a new one to show, and save taps
 * its positive button.
 */
package com.example.ikea.vamdodoma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.example.ikea.vamdodoma.api.ApiConfig;
import com.example.ikea.vamdodoma.fragment.basket.FragmentBasket;
import com.example.ikea.vamdodoma.fragment.catalog.FragmentProduct;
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

/** The basket: adding from a product page, and the basket's lines. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    @BeforeClass
    public static void server() throws Exception {
        ShopStandIn.start();
    }

    /** A guest in Moscow with a session, on the main screen. */
    static MainActivity start() {
        // startApp waits only for the main screen and a token; User.PLACE may still be null.
        MainActivity main = startApp();
        assertTrue(settle(() -> User.PLACE != null, 30000));
        return main;
    }

    @Test
    public void addOnProductPageShowsBadgeAndOpensBasket() throws Exception {
        MainActivity main = start();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The sale list sits under the second tab, so both tabs must exist before it can be
        // selected.
        assertTrue(settle(() -> tabs.getTabCount() == 2, 30000));
        tabs.getTabAt(1).select();
        assertTrue(settle(() -> main.findViewById(R.id.saleList) != null
                && ((RecyclerView) main.findViewById(R.id.saleList)).getChildCount() > 0, 30000));
        // touch gives the row's centre to the list as a down and an up, then waits out the
        // double-tap timeout so a single tap is confirmed.
        touch(((RecyclerView) main.findViewById(R.id.saleList)).getChildAt(0));
        assertTrue(settle(() -> current(main) instanceof FragmentProduct, 10000));
        TextView art = main.findViewById(R.id.detailProductArt);
        // A non-empty article marks the product's details as loaded, and the article is compared
        // with the basket line later.
        assertTrue(settle(() -> art.getText().length() > 0, 20000));
        Button add = main.findViewById(R.id.detailProductBtnSetBasket);

        add.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker count = d.findViewById(R.id.dialogBasketNumberPicker);
        assertEquals(1, count.getMinValue());
        // The quantity picker allows 1 to 100.
        assertEquals(100, count.getMaxValue());
        count.setValue(3);
        d.findViewById(R.id.dialogBasketbuttonSave).performClick();
        // The button's text changing is the sign that the add finished.
        assertTrue(settle(() -> add.getText().toString().equals("Перейти в корзину"), 20000));
        // The badge counts lines, not pieces: three pieces of one product give "1".
        assertEquals("1", badge(main));

        add.performClick();
        // The same button now opens the basket, which must hold exactly the one line.
        assertTrue(settle(() -> current(main) instanceof FragmentBasket && rows(main).getChildCount() == 1, 20000));
        View row = rows(main).getChildAt(0);
        assertEquals("Артикул: " + art.getText(), textOf(row, R.id.BASKETPRODUCTArticle));
        assertEquals("3 шт", textOf(row, R.id.BASKETPRODUCTCountText));
    }

    @Test
    public void basketLinesEditCommentCountDeleteAndOpenProduct() throws Exception {
        MainActivity main = start();
        // Two lines go in through the API before the basket is opened: one piece of the first
        // article and two of the second.
        api(ApiConfig.UserAddBasket(User.token, "40263850", "1", ""));
        api(ApiConfig.UserAddBasket(User.token, "00263850", "2", ""));
        shadowOf(main).clickMenuItem(R.id.menu_basket);
        assertTrue(settle(() -> current(main) instanceof FragmentBasket && rows(main).getChildCount() == 2, 20000));
        View sofa = rows(main).getChildAt(0);
        assertEquals("ЭКТОРП", textOf(sofa, R.id.BASKETPRODUCTName));
        assertEquals("Артикул: 40263850", textOf(sofa, R.id.BASKETPRODUCTArticle));
        assertEquals("1 шт", textOf(sofa, R.id.BASKETPRODUCTCountText));
        // Worked numbers: 34 999 for the first line plus 2 × 4 999 = 9 998 for the second gives
        // the total 44 997.
        assertEquals("34 999 ₽", textOf(sofa, R.id.BASKETPRODUCTSumText));
        assertEquals(R.drawable.basket_avial_high, shadowOf(sofa.findViewById(R.id.BASKETPRODUCTAvailabilityView)
                .getBackground()).getCreatedFromResId());
        assertEquals("Итого   44 997 ₽", ((TextView) main.findViewById(R.id.BASKET_sumProduct)).getText().toString());
        // Two lines give "2", though three pieces were added.
        assertEquals("2", badge(main));

        // A comment in Cyrillic with a space comes back as typed.
        String comment = "Позвонить заранее";
        // A line without a comment offers the add title in its menu; once one is saved, the menu
        // offers the show title instead.
        EditText edit = commentDialog(main, 0, "Добавить комментарий");
        assertEquals("", edit.getText().toString());
        edit.setText(comment);
        save();
        // The wait ends only once User.basket holds the saved comment on the first line.
        assertTrue(settle(() -> User.basket != null && User.basket.productsList.size() == 2
                && !User.basket.productsList.get(0).comment.isEmpty(), 20000));
        assertEquals(comment, commentDialog(main, 0, "Показать комментарий").getText().toString());
        // Dismissing it makes the count dialog opened next the newest one, which dialog waits for.
        ShadowDialog.getLatestDialog().dismiss();

        ((NumberPicker) dialog(() -> rows(main).getChildAt(0).findViewById(R.id.BASKETPRODUCTBtnLayoutCount).performClick())
                .findViewById(R.id.dialogCountPicker)).setValue(3);
        // Saves the picker's 3 for the first line.
        save();
        assertTrue(settle(() -> rows(main).getChildCount() == 2
                && "3 шт".equals(textOf(rows(main).getChildAt(0), R.id.BASKETPRODUCTCountText)), 20000));
        // 3 × 34 999 = 104 997, and 104 997 + 9 998 = 114 995 for the total.
        assertEquals("104 997 ₽", textOf(rows(main).getChildAt(0), R.id.BASKETPRODUCTSumText));
        assertEquals("Итого   114 995 ₽", ((TextView) main.findViewById(R.id.BASKET_sumProduct)).getText().toString());

        // A typed 0 reaches the basket as 0, which sends nothing and keeps the line.
        EditText field = views(dialog(() -> rows(main).getChildAt(0).findViewById(R.id.BASKETPRODUCTBtnLayoutCount).performClick())
                .findViewById(R.id.dialogCountPicker), EditText.class).get(0);
        // The picker's own text field is cleared and given 0, which is below the picker's range.
        field.getText().clear();
        type(field, "0");
        // Splitting the server log on the method name gives one part more than its matches, so
        // equal counts before and after mean no update request was sent.
        int updates = ShopStandIn.log().split("user.updateToBasket").length;
        save();
        // Three seconds give any request time to be sent and logged before the count is compared.
        pause(3000);
        assertEquals(updates, ShopStandIn.log().split("user.updateToBasket").length);
        assertEquals("3 шт", textOf(rows(main).getChildAt(0), R.id.BASKETPRODUCTCountText));

        rows(main).getChildAt(1).findViewById(R.id.BASKETPRODUCTMoreMenu).performClick();
        // Deleting the second line leaves one line, and the badge follows.
        popupItem("Удалить");
        assertTrue(settle(() -> User.basket != null && rows(main).getChildCount() == 1, 20000));
        assertEquals("1", badge(main));

        // A tap on the line's body opens its product, checked by the article shown there.
        rows(main).getChildAt(0).findViewById(R.id.layoutBodyText).performClick();
        assertTrue(settle(() -> current(main) instanceof FragmentProduct, 10000));
        assertTrue(settle(() -> "40263850".equals(((TextView) main.findViewById(R.id.detailProductArt)).getText().toString()), 20000));

        shadowOf(main).clickMenuItem(R.id.menu_basket);
        assertTrue(settle(() -> current(main) instanceof FragmentBasket && rows(main).getChildCount() == 1, 20000));
        rows(main).getChildAt(0).findViewById(R.id.BASKETPRODUCTMoreMenu).performClick();
        popupItem("Удалить");
        // With the last line removed, the empty-basket text shows and the button area hides.
        assertTrue(settle(() -> main.findViewById(R.id.BASKET_textNOResult).isShown(), 20000));
        assertFalse(main.findViewById(R.id.BASKET_layoutButton).isShown());
        // badge gives "" when the badge draws nothing.
        assertEquals("", badge(main));
    }

    @Test
    public void basketCorrectedAfterCityChangeWarnsAndDropsLines() throws Exception {
        MainActivity main = start();
        api(ApiConfig.UserAddBasket(User.token, "5012345", "1", ""));
        api(ApiConfig.UserAddBasket(User.token, "40263850", "1", ""));
        // Tula has no OBI catalog: the server drops the drill and says the basket was corrected.
        api("https://shop.example/api/user.setCityToken?token=" + User.token + "&city=tula");
        // The basket is opened only now, after the server has changed the city for this token.
        drawerItem(main, R.id.nav_basket);
        assertTrue(settle(() -> current(main) instanceof FragmentBasket && User.basket != null
                && rows(main).getChildCount() == 1, 20000));
        assertEquals("ЭКТОРП", textOf(rows(main).getChildAt(0), R.id.BASKETPRODUCTName));
        // The warning toast is checked by its start only.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Корзина была обновлена"));
        assertEquals("1", badge(main));
    }

    /**
     * The basket's list of lines on the current screen.
     */
    static RecyclerView rows(MainActivity main) {
        return main.findViewById(R.id.recyclerBasketProductList);
    }

    static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the comment dialog of a line through its menu item with this title. */
    static EditText commentDialog(MainActivity main, int line, String title) {
        return dialog(() -> {
            rows(main).getChildAt(line).findViewById(R.id.BASKETPRODUCTMoreMenu).performClick();
            popupItem(title);
        }).findViewById(R.id.dialogCommentText);
    }

    /** Runs what opens a dialog and returns the dialog once it shows. */
    static Dialog dialog(Runnable open) {
        // The earlier latest dialog is noted so a still-open old dialog cannot end the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        open.run();
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the positive button of the latest dialog, which must be an AlertDialog.
     */
    static void save() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
